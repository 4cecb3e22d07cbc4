/*
 * Holds app-wide Android helpers in one lazily created shared instance reached through
 * getInstance. The Activity passed to setActivity is the context the helpers use for permission
 * checks, string-resource lookup, Toasts, keyboard hiding, storage paths, screen metrics and media
 * scanning. With no activity set, most of those helpers do nothing or return the input text, null,
 * false or zero. Toasts requested off the main thread are posted to it through the activity. A
 * running count of activities, kept by incNumActivities and decNumActivities, drives the optional
 * AppStateDelegate. setActivity and appCleanup forward to their own optional delegates.
 */
package com.jalleza.ipconfig;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidUtils {

    /**
     * Starts empty, with no name, activity, delegates or cached metrics and an activity count of
     * zero.
     */
    AndroidUtils()
    {
        appName   = null;
        dm        = null;
        resID = 0;
        msg       = null;
        activity  = null;
        numActivities  = 0;
        setActivityDelegate = null;
        appStateDelegate    = null;
        exitAppDelegate     = null;
        parentActivityClass = null;

    }


    //----------------------------------------------------------------------------------------------
    // Routines for dealing with app name.
    //----------------------------------------------------------------------------------------------
    void setAppName( String name )
    {
        appName = name;
    }

    String getAppName()
    {
        return appName;
    }

    //----------------------------------------------------------------------------------------------
    // Routines for dealing with activities.
    //----------------------------------------------------------------------------------------------
    synchronized void setActivity( Activity a )
    {
        // Clearing dm makes pixelsToMm reload display metrics from the new activity instead of
        // reusing the old one's. The delegate, if set, hears of every change, including a change
        // to null.
        activity = a;
        dm = null;
        if (setActivityDelegate != null)
            setActivityDelegate.setActivity( a );
    }


    synchronized Activity getActivity()
    {
        return activity;
    }


    synchronized void setParentActivityClass( Class<?> parentClass )
    {
        parentActivityClass = parentClass;
    }

    synchronized Class<?> getParentActivityClass()
    {
        return parentActivityClass;
    }


    void requestPermission( String permName )
    {
        // Asks the system only when the permission is not yet granted, using the fixed request
        // code 1 for the activity's permission result. With no activity nothing happens.
        if ((activity != null) && (ContextCompat.checkSelfPermission( activity, permName ) != PackageManager.PERMISSION_GRANTED))
        {     // We do not have the permission.
            ActivityCompat.requestPermissions( activity, new String[] {permName}, 1 );
        }
    }

    boolean hasPermission( String permName )
    {
        // With no activity this returns false, so that case looks the same as a denied permission.
        if (activity != null)
        {
            return ContextCompat.checkSelfPermission( activity, permName ) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return false;
    }

    //----------------------------------------------------------------------------------------------


    boolean onUIThread()
    {
        // True only when the calling thread is the main looper's thread, the UI thread.
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    String translateString( String text )
    {
        String newText = null;

        if ((text != null) && (activity != null))
        {
            try {
                // Maps display text to a resource name: it is lowercased, spaces, hyphens and
                // slashes become underscores, and & becomes n. So "Wi-Fi/LAN" looks up wi_fi_lan
                // and "R&D" looks up rnd.
                String resName = text.toLowerCase().replace( ' ', '_' ).replace( '-', '_' ).replace( '/', '_' ).replace( '&', 'n' );  // Convert to form of a string resource name.
                int nIndex = activity.getResources().getIdentifier( resName, "string", activity.getPackageName() );
                // getIdentifier gives 0 when no string resource has that name. Then newText stays
                // null and the original text is returned unchanged, as it is for null text or no
                // activity.
                if (nIndex != 0)
                    newText = activity.getString( nIndex );
            }
            catch (Exception ex) {}  // Just in case getString() throws.
        }

        if (newText == null)
            return text;
        else
            return newText;
    }


    boolean UIisLTR()
    {
        // True when the default locale lays text out left to right; right-to-left locales give
        // false.
        return (TextUtilsCompat.getLayoutDirectionFromLocale( Locale.getDefault() ) == ViewCompat.LAYOUT_DIRECTION_LTR);
    }


    protected void setButtonEnabled(Button button, boolean isEnabled)
    {
        button.setEnabled( isEnabled );
        // Disabled buttons also get grey text so the state shows, and enabling restores black.
        button.setTextColor( (isEnabled ? Color.BLACK : Color.GRAY ) );
    }


    protected void hideKeyboard()
    {
        if (activity != null)
        {
            // The focused view supplies the window token the input manager needs; with nothing
            // focused the keyboard is left alone.
            View view = activity.getCurrentFocus();

            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Toast display routines.
    //----------------------------------------------------------------------------------------------

    private int resID = 0;
    /**
     * Translated text of the latest string alert, which the Runnable posted from a background
     * thread reads when it runs.
     */
    private String msg = null;


    /**
     * isShort picks LENGTH_SHORT or LENGTH_LONG. On the UI thread the Toast shows at once;
     * otherwise the id goes into resID and a Runnable posted with runOnUiThread reads it there.
     */
    protected synchronized void displayAlertMsg( int msgID, boolean isShort )
    {
        if (activity != null)
        {
            if (isShort)
            {
                if (onUIThread())
                    Toast.makeText( activity, msgID, Toast.LENGTH_SHORT ).show();
                else
                {
                    resID = msgID;
                    activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( activity, resID, Toast.LENGTH_SHORT ).show();
                        }
                    } );
                }
            }
            else
            {
                if (onUIThread())
                    Toast.makeText( activity, msgID, Toast.LENGTH_LONG ).show();
                else
                {
                    resID = msgID;
                    activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( activity, resID, Toast.LENGTH_LONG ).show();
                        }
                    } );
                }
            }
        }
    }


    synchronized void displayAlertMsg(String msg,  boolean isShort)
    {
        // A null message or a missing activity shows nothing.
        if ((activity != null) && (msg != null))
        {
            // Text passes through translateString first, so text with a matching string resource
            // shows that resource's value. The result is kept in the msg field that the posted
            // Runnables read.
            this.msg = translateString( msg );

            if (isShort)
            {
                if (onUIThread())
                    Toast.makeText( activity, this.msg, Toast.LENGTH_SHORT ).show();
                else
                {
                    activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( activity, AndroidUtils.this.msg, Toast.LENGTH_SHORT ).show();
                        }
                    } );
                }
            }
            else
            {
                if (onUIThread())
                    Toast.makeText( activity, this.msg, Toast.LENGTH_LONG ).show();
                else
                {
                    activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( activity, AndroidUtils.this.msg, Toast.LENGTH_LONG ).show();
                        }
                    } );
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------
    // File name routines.
    //----------------------------------------------------------------------------------------------
    File getDataDir()
    {
        File dir = null;

        try
        {
            // First choice is the app-specific external folder named data, created if missing. Any
            // failure in this block, a null result included, leaves dir null so the fallback below
            // runs.
            dir = activity.getExternalFilesDir( "data" );

            if ((dir == null) || ((dir != null) && !dir.exists()))
            {
                if (!dir.mkdirs())
                    dir = null;
            }

        }
        catch (Exception ex)
        {
            dir = null;
        }


        // If above fails, use our own method to get a directory.
        //
        if (dir == null)
        {
            try
            {
                // Fallback builds a path by hand under the external storage root:
                // Android/data/<package>/data.
                dir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + activity.getPackageName() + "/data" );
            }
            catch (Exception ex)
            {
                return null;
            }

            // Check if directory exists.
            //
            try
            {
                if ((dir != null) && !dir.exists())
                {
                    if (!dir.mkdirs())
                        return null;
                }
            }
            catch (Exception ex)
            {
                return null;
            }
        }

        // Returns a path that already existed or was just created by mkdirs, or null if every
        // attempt failed.
        return dir;
    }




    String getDataFilePath( String fileExt )
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("yyyyMMddHHmmss");
        // The name is the current local time as yyyyMMddHHmmss, so names sort by creation time and
        // two calls in the same second give the same name.
        String fileName = dateFormat.format( new Date() );

        StringBuffer fullFileName = new StringBuffer( fileName );

        if ((fileExt != null) && !fileExt.isEmpty())
        {
            // A dot is added only when missing, so "png" and ".png" both end in ".png"; a null or
            // empty extension adds nothing.
            if (fileExt.charAt( 0 ) != '.')
                fullFileName.append( '.' );

            fullFileName.append( fileExt );
        }

        // If getDataDir returns null, new File(null, name) is just the bare name, so the absolute
        // path lands under the process working directory.
        return (new File( getDataDir(), fullFileName.toString() )).getAbsolutePath();
    }


    String getDataDirPath( String fileName )
    {
        String path = null;
        File   file = null;

        // A null name gives a null path; otherwise the name is placed under getDataDir, with the
        // same null-directory behaviour as getDataFilePath.
        if (fileName != null)
            file = new File( getDataDir(), fileName );

        if (file != null)
            path = file.getAbsolutePath();

        return path;
    }


    synchronized int getScreenWidthInPixels()
    {
        if (activity != null)
        {
            // Metrics of the default display are read again on each call; without an activity the
            // width is 0.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics( metrics );

            return metrics.widthPixels;
        }
        else return 0;
    }



    /**
     * Display metrics cached by pixelsToMm and cleared by setActivity so the next call reloads
     * them.
     */
    private DisplayMetrics dm = null;

    // Convert pixels to mm.
    //
    public float pixelsToMm( float pixels )
    {
        if (activity != null)
        {
            if (dm == null)
                dm = activity.getResources().getDisplayMetrics();
            // applyDimension with 1 mm gives pixels per millimetre, and dividing by it converts.
            // At xdpi 254, 1 mm is 10 px, so 50 px gives 5 mm.
            return pixels / TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_MM, 1, dm );
        }
        else return 0.0f;
    }


    // Convert mm to pixels.
    //
    public float mmToPixels( float mm )
    {
        if (activity != null)
        {
            if (dm == null)
                dm = activity.getResources().getDisplayMetrics();
            // Multiplies mm by pixels per millimetre from the activity's current metrics: 5 mm at
            // xdpi 254 gives 50 px. Without an activity it returns 0.
            return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_MM, mm, activity.getResources().getDisplayMetrics() );
        }
        else return 0.0f;
    }


    // Saves the current screen display to local storage.
    //
    boolean saveScreenshot( View v, String fullFileName)
    {
        try
        {
            // The bitmap is made from the view's drawing cache while caching is on, and caching is
            // then turned off again.
            v.setDrawingCacheEnabled( true );

            Bitmap bitmap = Bitmap.createBitmap( v.getDrawingCache() );

            v.setDrawingCacheEnabled( false );

            File filePath =  new File( fullFileName );
            FileOutputStream fileOutputStream = new FileOutputStream( filePath );

            // PNG is lossless, so the quality value 0 does not lower image quality.
            bitmap.compress( Bitmap.CompressFormat.PNG, 0, fileOutputStream );
            fileOutputStream.flush();
            fileOutputStream.close();

            // Asks the media scanner to index the new file; this step is skipped without an
            // activity.
            if (activity != null)
                MediaScannerConnection.scanFile( activity, new String[]{filePath.toString()},null,null );

            return true;
        }
        catch (Exception ex)
        {
            // Any failure along the way, such as an unwritable path, is reported as false.
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    // Singleton and app lifetime control.
    //----------------------------------------------------------------------------------------------
    static AndroidUtils singleInstance = null;


    /**
     * Creates the shared instance on the first call; static synchronization keeps concurrent first
     * calls from making two.
     */
    protected static synchronized AndroidUtils getInstance()
    {
        if (singleInstance == null)
            singleInstance = new AndroidUtils();

        return singleInstance;
    }


    void appCleanup()
    {
        // Forwards to the exit delegate when one is set; otherwise nothing happens.
        if (exitAppDelegate != null)
            exitAppDelegate.appCleanup();
    }


    void incNumActivities()
    {
        // Only the step from 0 to 1 fires appResume: when two activities start, only the first
        // call triggers it.
        if (numActivities == 0)
        {
            // App is now active.
            //
            if (appStateDelegate != null)
                appStateDelegate.appResume();
        }
        numActivities++;
    }


    void decNumActivities()
    {
        numActivities--;

        // Only the drop to 0 fires appSuspend: with two active activities, the first decrement is
        // silent and the second suspends. Each call needs an earlier matching incNumActivities to
        // keep the count right.
        if (numActivities == 0)
        {
            // App is now suspended.
            //
            if (appStateDelegate != null)
                appStateDelegate.appSuspend();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Private data members.
    //----------------------------------------------------------------------------------------------
    String                appName;
    /**
     * These callbacks stay null unless set from package code and are called by setActivity,
     * appCleanup and the activity count.
     */
    SetActivityDelegate   setActivityDelegate;
    ExitAppDelegate       exitAppDelegate;
    AppStateDelegate      appStateDelegate;
    private Activity      activity;
    /**
     * Number of active activities; appResume and appSuspend fire when it crosses zero.
     */
    private int           numActivities;
    private Class<?>      parentActivityClass;
    //----------------------------------------------------------------------------------------------
}
