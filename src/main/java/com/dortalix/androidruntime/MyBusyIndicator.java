/*
 * Shows and hides a spinner progress dialog over the activity. show() creates or dismisses the
 * single dialog held in mBusyDialog, while showBusy and hideBusy only send SHOW_BUSY or HIDE_BUSY
 * command messages to the activity.
 */
package com.dortalix.androidruntime;

import android.app.ProgressDialog;

public class MyBusyIndicator
{
    private SlamActivity mSlamAndroid = null;
    private boolean bInitialized = false;
    private ProgressDialog 	mBusyDialog = null;

    public MyBusyIndicator(SlamActivity app)
    {
        mSlamAndroid = app;
    }

    public void LinkWithNDK()
    {
        // The flag makes initializeNDK run once per instance, however often LinkWithNDK is called.
        if (bInitialized == false)
        {
            initializeNDK(this);
            bInitialized = true;
        }
    }

    public void show(boolean bShow, String wait_message)
    {
        if (bShow == false)
        {
            if (mBusyDialog != null)
            {
                if (mBusyDialog.isShowing())
                    mBusyDialog.dismiss();
                // Clearing the field lets the next show(true) build a fresh dialog.
                mBusyDialog = null;
            }
        }
        else
        {
            // While a dialog exists, a second show(true) keeps it and ignores the new message.
            if (mBusyDialog == null)
            {
                mBusyDialog = ProgressDialog.show(this.mSlamAndroid, "PLEASE WAIT", wait_message, true);
                mBusyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }
    }

    public void showBusy(String wait_message)
    {
        mSlamAndroid.SendCommandMessage("SHOW_BUSY", wait_message);
    }

    public void hideBusy()
    {
        mSlamAndroid.SendCommandMessage("HIDE_BUSY");
    }

// JNI native call to call the initializeNDK() method
    private native void initializeNDK(MyBusyIndicator jniIndicator);

    private void trapSystemBackButton(boolean bTrapIt)
    {
        mSlamAndroid.trapSystemBackButton(bTrapIt);
    }


}
