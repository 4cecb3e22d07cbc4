/*
 * Callback that AndroidUtils.appCleanup calls when one is set.
 */
package com.jalleza.ipconfig;

interface ExitAppDelegate
{
    void appCleanup();
}
