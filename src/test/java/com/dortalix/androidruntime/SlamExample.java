/*
 * Prints what a few engine-style calls give on a freshly started activity: a downloaded sound
 * loaded and played, an autosave round trip, and a purchase followed to its final state.
 */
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

// The start example (README): starts SlamActivity and plays the engine's part for a few calls.
@RunWith(RobolectricTestRunner.class)
public class SlamExample
{
    @Test
    public void run() throws Exception
    {
        SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);
        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // At 15, the top of the 10/15 scale seen in the audio test, sound effects play unscaled.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        System.out.println("SlamActivity started: " + activity.getPackageName());

        FileOutputStream sound = activity.openFileOutput("hello.wav", 0);
        // 18 bytes, the length passed to load_audio_data_sfx below.
        sound.write("RIFF a small sound".getBytes("US-ASCII"));
        sound.close();
        // false makes the name resolve to the app's files folder, where the sound was just
        // written.
        activity.mAudio.haveADownloadedAudioFile("hello.wav", false);
        Object dictionary = Engine.call(activity.mAudio, "create_dictionary");
        int soundID = Engine.call(dictionary, "load_audio_data_sfx", "hello.wav", 0L, 18L);
        int soundHandle = Engine.call(dictionary, "play_sfx", soundID, false, 1.0f, 255);
        System.out.println("sound loaded: id " + soundID + ", played: handle " + soundHandle);

        boolean saved = Engine.call(activity.mAutoSave, "save_data", new byte[] { 1, 2, 3 });
        byte[] loaded = Engine.call(activity.mAutoSave, "load_data", 3);
        System.out.println("autosave saved: " + saved + ", loaded: " + java.util.Arrays.toString(loaded));

        System.out.println("billing supported: " + activity.mAmazonInAppBilling.isBillingSupported());
        // PurchasingManager posts its answer to the main looper, so the idle that follows delivers
        // it.
        System.out.println("purchase requested: " + activity.mAmazonInAppBilling.requestPurchase("level_pack"));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 50 ms for up to 100 tries, about 5 s, while the state still reads -1.
        for (int i = 0; (i < 100) && (activity.mAmazonInAppBilling.getPurchaseState("level_pack") == -1); i++)
        {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // With the default FAILED answer the printed state is 0.
        System.out.println("purchase state: " + activity.mAmazonInAppBilling.getPurchaseState("level_pack") + " (0: not purchased)");
    }
}
