/*
 * Contract for objects that are handed the activity they should work with.
 */
package com.jalleza.ipconfig;

import android.app.Activity;

interface SetActivityDelegate {
    public void setActivity(Activity activity);
}
