/*
 * Package-private interface whose single method takes no arguments and returns nothing.
 */
package com.jalleza.ipconfig;

interface NetworkDelegate {
    void    onConnectionNotification();
}
