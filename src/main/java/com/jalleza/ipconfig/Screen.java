/*
 * Base activity for the app's screens. Its lifecycle methods report to the shared AndroidUtils
 * singleton, which records the current activity and keeps a count of started ones. Subclasses
 * inherit Home and Back key handling, an Up target that AndroidUtils can override, and a helper
 * that appends a thin coloured divider to a layout.
 */
package com.jalleza.ipconfig;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class contains common functionality needed for individual app screen classes
 */

public class Screen extends AppCompatActivity {
    /**
     * When true, exitApp ends the whole process after finishing; when false, exitApp only finishes
     * this activity.
     */
    protected boolean callExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This also runs in onStart, so an activity that returns to the foreground becomes the
        // current one again.
        AndroidUtils.getInstance().setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidUtils.getInstance().setActivity(this);
        // Paired with the decrement in onStop, so the count covers only activities between start
        // and stop.
        AndroidUtils.getInstance().incNumActivities();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidUtils.getInstance().decNumActivities();
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent evt) {
        switch (key_code) {
            case KeyEvent.KEYCODE_HOME:
                exitApp();
                // Returning true consumes the key, so the default handling in the superclass never
                // runs for Home or Back.
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        } /*eof switch statement */

        return super.onKeyDown(key_code, evt);
    } /*eof onKeyDown method */

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent;

        // A parent class set in AndroidUtils takes precedence over the superclass's parent intent
        // for Up navigation.
        if (AndroidUtils.getInstance().getParentActivityClass() != null) {
            intent = new Intent(this, AndroidUtils.getInstance().getParentActivityClass());
        } else {
            intent = super.getSupportParentActivityIntent();
        }
        return intent;
    }

    void exitApp() {
        AndroidUtils.getInstance().appCleanup();

        finish();
        // AndroidUtils cleanup runs before finishing, and the process is killed only if a subclass
        // has set callExit.
        if (callExit)
            System.exit(0);
    }

    void createHorizontalDivider(LinearLayout layout_main, int colour) {
        ImageView view;
        LinearLayout.LayoutParams params;
        int hor_div_height, y_margin;

        // getDimension already returns pixels, so COMPLEX_UNIT_PX leaves the value unchanged and
        // the cast truncates it, e.g. 1.5 becomes 1.
        hor_div_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.hor_div_height), getResources().getDisplayMetrics());

        y_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.hor_div_y_margin), getResources().getDisplayMetrics());

        view = new ImageView(this);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hor_div_height);
        params.setMargins(0, y_margin, 0, y_margin);

        view.setLayoutParams(params);
        view.setBackgroundColor(colour);

        layout_main.addView(view);
    }
} /*eofClass Screen*/
