/*
 * Starts the activity under Robolectric and checks how it is wired. Every part must be created and
 * the busy indicator initialized. A busy dialog requested from another thread must show only once
 * the main looper runs. Back presses must finish the activity only when not trapped, and a sound
 * stored in an expansion zip must be found and read at its offset.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SlamActivityTest
{
    @Test
    public void startsWithEveryPartCreatedAndLinked()
    {
        SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);

        // The package name also fixes the expansion file path used below.
        assertEquals("com.fenlator.nakedgun", activity.getPackageName());
        assertNotNull(activity.mAudio);
        assertNotNull(activity.mAutoSave);
        assertNotNull(activity.mAmazonInAppBilling);
        assertTrue((Boolean)ReflectionHelpers.getField(activity.mBusyIndicator, "bInitialized"));
    }

    @Test
    public void busyDialogShowsFromAnotherThreadAndGoes() throws Exception
    {
        final SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);

        // showBusy runs on a plain thread, and join ensures the call has returned before the
        // looper runs.
        Thread engine = new Thread(() -> activity.mBusyIndicator.showBusy("Loading level"));
        engine.start();
        engine.join();
        // The dialog appears only after this idle, so showing it is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
        ShadowProgressDialog shadow = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("PLEASE WAIT", shadow.getTitle().toString());
        assertEquals("Loading level", shadow.getMessage().toString());

        activity.mBusyIndicator.hideBusy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backFinishesOnlyWhenNotTrapped()
    {
        SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);

        // The trap is set through the busy indicator, yet the activity's back handling must obey
        // it.
        Engine.call(activity.mBusyIndicator, "trapSystemBackButton", true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        Engine.call(activity.mBusyIndicator, "trapSystemBackButton", false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expansionFileServesASound() throws Exception
    {
        byte[] sound = "RIFF-expansion-sound".getBytes("US-ASCII");
        // The name uses version code 1, the version the app reports under test.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.fenlator.nakedgun/main.1.com.fenlator.nakedgun.obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        // STORED keeps entries uncompressed, so a sound's bytes lie in the file unchanged and can
        // be read at an offset.
        zip.setMethod(ZipOutputStream.STORED);
        // The first entry pushes the sound's data away from the start of the file, so its offset
        // cannot be zero.
        storeEntry(zip, "readme.txt", "first entry".getBytes("US-ASCII"));
        storeEntry(zip, "sfx/boom.wav", sound);
        zip.close();

        // The activity is built only after the file exists, because onCreate opens it once.
        SlamActivity activity = Robolectric.setupActivity(SlamActivity.class);
        assertNotNull(activity.mExpansionFile);

        Object dictionary = Engine.call(activity.mAudio, "create_dictionary");
        int soundID = Engine.call(dictionary, "load_audio_data_sfx", "sfx/boom.wav", 0L, (long)sound.length);
        assertNotEquals(-1, soundID);

        Audio.GFDResult found = activity.mAudio.getFileDescriptor("sfx/boom.wav");
        ByteBuffer read = ByteBuffer.allocate(sound.length);
        new FileInputStream(found.fd).getChannel().read(read, found.startDataOffset);
        assertArrayEquals(sound, read.array());
        obb.delete();
    }

    private static void storeEntry(ZipOutputStream zip, String name, byte[] data) throws Exception
    {
        ZipEntry entry = new ZipEntry(name);
        // STORED entries need their size and CRC-32 set before putNextEntry, or ZipOutputStream
        // throws a ZipException.
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
