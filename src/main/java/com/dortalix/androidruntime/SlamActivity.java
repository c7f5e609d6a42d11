/*
 * Loads the native library when the class is first used. On creation it opens an optional
 * expansion zip, builds the audio, autosave, busy-indicator and billing parts, and links the first
 * three to the native side. Lifecycle callbacks forward start, stop and destroy to billing, and
 * resume, pause and destroy to audio. Commands sent from any thread are posted to the main looper,
 * and a volatile flag decides whether back presses are swallowed.
 */
package com.dortalix.androidruntime;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;

public class SlamActivity extends Activity
{
    /**
     * If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
     * fails to initialize, so no activity is created.
     */
    static
    {
        // The game's native engine
        System.loadLibrary("slam");
    }

    /**
     * These public parts stay null until onCreate; the tests reach into them directly.
     */
    public Audio mAudio = null;
    public AutoSave mAutoSave = null;
    public MyBusyIndicator mBusyIndicator = null;
    public AmazonInAppBilling mAmazonInAppBilling = null;
    /**
     * Stays null when no expansion file exists for the current version code or when the file could
     * not be opened.
     */
    public ZipResourceFile mExpansionFile = null;

    /**
     * Bound to the main looper in onCreate, so SendCommandMessage must not be called before then.
     */
    private Handler mCommandHandler = null;
    /**
     * Volatile so that a change made on another thread is seen by onBackPressed on the main
     * thread.
     */
    private volatile boolean mTrapBackButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCommandHandler = new Handler(Looper.getMainLooper());

        // Runs before the other parts are built, so mExpansionFile is already set, or left null,
        // when they are constructed.
        openExpansionFile();

        mAudio = new Audio(this);
        mAudio.LinkWithNDK();

        mAutoSave = new AutoSave(this);
        mAutoSave.LinkWithNDK();

        mBusyIndicator = new MyBusyIndicator(this);
        mBusyIndicator.LinkWithNDK();

        mAmazonInAppBilling = new AmazonInAppBilling(this);
    }

    // The APK expansion file: <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb
    private void openExpansionFile()
    {
        // Any failure leaves mExpansionFile null and is only logged, so the activity still starts
        // without the expansion file.
        try
        {
            String packageName = getPackageName();
            int versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
            // With version code 1 this is main.1.<package>.obb, the name the expansion test
            // writes.
            File obbFile = new File(obbFolder, "main." + versionCode + "." + packageName + ".obb");

            // A missing file is not an error: nothing is opened and nothing is logged.
            if (obbFile.exists())
            {
                mExpansionFile = new ZipResourceFile(obbFile.getPath());
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.i("slam.runtime.java", "SlamActivity: no package info");
        }
        catch (IOException e)
        {
            Log.i("slam.runtime.java", "SlamActivity: cannot open the expansion file");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mAmazonInAppBilling.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mAudio.AppResumed();
    }

    @Override
    protected void onPause()
    {
        // Audio is paused before the superclass call; the audio test expects a playing stream to
        // pause here and restart on resume, while a stream the engine paused stays paused.
        mAudio.AppPaused();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        mAmazonInAppBilling.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mAmazonInAppBilling.onDestroy();
        mAudio.Shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // While trapped, the press is swallowed and the activity does not finish; otherwise the
        // default handling finishes it.
        if (!mTrapBackButton)
        {
            super.onBackPressed();
        }
    }

    public void trapSystemBackButton(boolean bTrapIt)
    {
        mTrapBackButton = bTrapIt;
    }

    public void SendCommandMessage(String command)
    {
        // Forwards with a null parameter, which is all HIDE_BUSY needs.
        SendCommandMessage(command, null);
    }

    // May be called from any thread: the command runs on the main looper
    public void SendCommandMessage(final String command, final String param)
    {
        // The runnable captures command and param. command must be non-null because equals is
        // called on it, and any other command is silently dropped.
        mCommandHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (command.equals("SHOW_BUSY"))
                {
                    mBusyIndicator.show(true, param);
                }
                else if (command.equals("HIDE_BUSY"))
                {
                    mBusyIndicator.show(false, null);
                }
            }
        });
    }
}
