package com.dortalix.androidruntime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The start example (README): starts SlamActivity and plays the engine's part for a few calls.
@RunWith(RobolectricTestRunner.class)
public class SlamExample
{
    @Test
    public void run() throws Exception
    {
        SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);
        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        System.out.println("SlamActivity started: " + activity.getPackageName());

        FileOutputStream sound = activity.openFileOutput("hello.wav", 0);
        sound.write("RIFF a small sound".getBytes("US-ASCII"));
        sound.close();
        activity.mAudio.haveADownloadedAudioFile("hello.wav", false);
        Object dictionary = ReflectionHelpers.callInstanceMethod(activity.mAudio, "create_dictionary");
        int soundID = ReflectionHelpers.callInstanceMethod(dictionary, "load_audio_data_sfx",
                ClassParameter.from(String.class, "hello.wav"), ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 18L));
        int soundHandle = ReflectionHelpers.callInstanceMethod(dictionary, "play_sfx",
                ClassParameter.from(int.class, soundID), ClassParameter.from(boolean.class, false),
                ClassParameter.from(float.class, 1.0f), ClassParameter.from(int.class, 255));
        System.out.println("sound loaded: id " + soundID + ", played: handle " + soundHandle);

        boolean saved = ReflectionHelpers.callInstanceMethod(activity.mAutoSave, "save_data", ClassParameter.from(byte[].class, new byte[] { 1, 2, 3 }));
        byte[] loaded = ReflectionHelpers.callInstanceMethod(activity.mAutoSave, "load_data", ClassParameter.from(int.class, 3));
        System.out.println("autosave saved: " + saved + ", loaded: " + java.util.Arrays.toString(loaded));

        System.out.println("billing supported: " + activity.mAmazonInAppBilling.isBillingSupported());
        System.out.println("purchase requested: " + activity.mAmazonInAppBilling.requestPurchase("level_pack"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; (i < 100) && (activity.mAmazonInAppBilling.getPurchaseState("level_pack") == -1); i++)
        {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("purchase state: " + activity.mAmazonInAppBilling.getPurchaseState("level_pack") + " (0: not purchased)");
    }
}
