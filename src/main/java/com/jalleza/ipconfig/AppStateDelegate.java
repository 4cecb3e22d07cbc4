/*
 * Callbacks fired when the activity count rises from or falls to zero.
 */
package com.jalleza.ipconfig;

interface AppStateDelegate
{
    void appResume();
    void appSuspend();
}
