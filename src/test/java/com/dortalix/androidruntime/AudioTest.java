/*
 * Exercises the audio part the way the native engine does, calling the methods of its dictionary
 * object by reflection. Sound effects go through a SoundPool whose volume is scaled by the music
 * stream volume. Streams get MediaPlayer handles 1 to 8, which can be seeked, paused, resumed,
 * stopped and reused, and a finished stream keeps reporting playing for a short delay. Each test
 * starts from a fresh activity with music volume 10 and one registered 3000 ms media source.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
    /**
     * The length registered for the click stream's source; the end-delay test idles just past it.
     */
    private static final int LENGTH_MS = 3000;

    private ActivityController<SlamActivity> controller;
    private SlamActivity activity;
    /**
     * The object that create_dictionary returns; every sound call goes through it.
     */
    private Object dictionary;
    private long clickOffset;

    @Before
    public void start() throws Exception
    {
        controller = Robolectric.buildActivity(SlamActivity.class).setup();
        activity = controller.get();
        AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        dictionary = Engine.call(activity.mAudio, "create_dictionary");

        // A media source is known by its offset in the file; click.wav's stream data starts 8 bytes into the asset
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        // clickOffset is where the asset starts inside its packaged file. For example, at 1000 the
        // player's source reads "at 1008", and that source gets the 3000 ms info.
        clickOffset = activity.getAssets().openFd("click.wav").getStartOffset();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("at " + (clickOffset + 8)), new MediaInfo(LENGTH_MS, 0));
    }

    private int playClick()
    {
        // The stream data is 40 bytes starting 8 bytes into the 76-byte asset. The call returns
        // the new handle, or -1.
        int streamID = Engine.call(dictionary, "load_audio_data_stream", "click.wav", 8L, 40L);
        return Engine.call(dictionary, "play_stream", streamID, false, 1.0f, 255);
    }

    private boolean isPlaying(int handle, float elapsed)
    {
        // elapsed is whatever value the engine passes on each check; the end-delay test passes 0.1
        // per call.
        return Engine.call(dictionary, "is_playing_stream", handle, elapsed);
    }

    private MediaPlayer player(int handle)
    {
        // Handles are 1-based: handle n lives at index n - 1, and a freed handle's slot reads
        // null.
        return ((MediaPlayer[])ReflectionHelpers.getField(activity.mAudio, "mMediaPlayers"))[handle - 1];
    }

    private static byte[] readAt(Audio.GFDResult found, int length) throws Exception
    {
        ByteBuffer read = ByteBuffer.allocate(length);
        // A positional read from startDataOffset, so it returns the bytes that the descriptor
        // exposes for the sound, not the file's first bytes.
        new FileInputStream(found.fd).getChannel().read(read, found.startDataOffset);
        return read.array();
    }

    @Test
    public void soundEffectsLoadFromAssetsAndPlayScaledBySystemVolume() throws Exception
    {
        int soundID = Engine.call(dictionary, "load_audio_data_sfx", "click.wav", 0L, 76L);
        assertTrue(soundID != -1);
        InputStream asset = activity.getAssets().open("click.wav");
        // The descriptor and offset found for the name must expose exactly the asset's 76 bytes.
        assertArrayEquals(asset.readAllBytes(), readAt(activity.mAudio.getFileDescriptor("click.wav"), 76));

        // Looping is expected to reach SoundPool as loop -1, and volume 255 as a left volume of
        // 10/15, the music volume ratio.
        Engine.call(dictionary, "play_sfx", soundID, true, 1.0f, 255);
        SoundPool soundPool = ReflectionHelpers.getField(dictionary, "mSoundPool");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(soundPool), "playedSounds");
        assertEquals(10.0f / 15.0f, played.get(0).leftVolume, 0.0001f);
        assertEquals(-1, played.get(0).loop);

        // A name found nowhere gives -1 instead of an exception.
        assertEquals(-1, (int)Engine.call(dictionary, "load_audio_data_sfx", "missing.wav", 0L, 10L));
    }

    @Test
    public void downloadedAudioIsReadFromTheFilesFolderOrExternalStorage() throws Exception
    {
        FileOutputStream local = activity.openFileOutput("voice.ogg", 0);
        local.write("local".getBytes("US-ASCII"));
        local.close();
        // The two copies hold different text so the test can tell which folder a read came from.
        File externalFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenlator.nakedgun/files");
        externalFolder.mkdirs();
        FileOutputStream external = new FileOutputStream(new File(externalFolder, "voice.ogg"));
        external.write("external".getBytes("US-ASCII"));
        external.close();

        // false resolves the name in the app's files folder, whose 5 bytes read "local".
        activity.mAudio.haveADownloadedAudioFile("voice.ogg", false);
        assertTrue((int)Engine.call(dictionary, "load_audio_data_sfx", "voice.ogg", 0L, 5L) != -1);
        assertArrayEquals("local".getBytes("US-ASCII"), readAt(activity.mAudio.getFileDescriptor("voice.ogg"), 5));

        // true switches the same name to external storage, which now reads the 8 bytes "external".
        activity.mAudio.haveADownloadedAudioFile("voice.ogg", true);
        assertArrayEquals("external".getBytes("US-ASCII"), readAt(activity.mAudio.getFileDescriptor("voice.ogg"), 8));
    }

    @Test
    public void streamPlaysAndIsControlled()
    {
        assertEquals(1, playClick());
        assertTrue(isPlaying(1, 0.0f));
        assertEquals(LENGTH_MS, (int)Engine.call(dictionary, "get_length", 1));

        Engine.call(dictionary, "set_play_position", 1, 1200);
        // The seek position is only reported after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, (int)Engine.call(dictionary, "get_play_position", 1));

        Engine.call(dictionary, "set_volume_stream", 1, 51);
        // Stream volume 51 maps to 51 / 255 = 0.2 on the player.
        assertEquals(0.2f, shadowOf(player(1)).getLeftVolume(), 0.0001f);
        Engine.call(dictionary, "pause_stream", 1);
        assertFalse(isPlaying(1, 0.0f));
        assertEquals(State.PAUSED, shadowOf(player(1)).getState());
        Engine.call(dictionary, "resume_stream", 1);
        assertTrue(isPlaying(1, 0.0f));

        // The app paused and resumed: a stream paused by the engine stays paused
        assertEquals(2, playClick());
        Engine.call(dictionary, "pause_stream", 2);
        // Pausing the activity pauses stream 1. On resume only stream 1 restarts, because the
        // engine had paused stream 2.
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(player(1)).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(player(1)).getState());
        assertEquals(State.PAUSED, shadowOf(player(2)).getState());

        Engine.call(dictionary, "stop_stream", 1);
        assertFalse(isPlaying(1, 0.0f));
        // Stopping frees handle 1, so the next play gets it back.
        assertEquals(1, playClick());
    }

    @Test
    public void streamHandlesRunOutAndMissingFilesGetNone()
    {
        // Whatever id loading a missing file returns, playing it must give -1.
        int missing = Engine.call(dictionary, "load_audio_data_stream", "missing.ogg", 0L, 10L);
        assertEquals(-1, (int)Engine.call(dictionary, "play_stream", missing, false, 1.0f, 255));

        // Eight handles are handed out in order, and a ninth request gets -1.
        for (int handle = 1; handle <= 8; handle++)
            assertEquals(handle, playClick());
        assertEquals(-1, playClick());
    }

    @Test
    public void endedStreamReportsPlayingForTheEndDelayThenFreesItsHandle()
    {
        assertEquals(1, playClick());
        // Idling 100 ms past the 3000 ms length lets the player reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 100));
        assertFalse(player(1).isPlaying());

        // Four calls of 0.1 still report playing after the player has stopped. The fifth reports
        // stopped, clears the slot and frees handle 1.
        assertTrue(isPlaying(1, 0.1f));
        for (int i = 0; i < 3; i++)
            assertTrue(isPlaying(1, 0.1f));
        assertFalse(isPlaying(1, 0.1f));
        assertNull(player(1));
        assertEquals(1, playClick());
    }

    @Test
    public void destroyShutsAudioDown()
    {
        assertEquals(1, playClick());
        MediaPlayer player = player(1);

        controller.pause().stop().destroy();

        // END means the player was released by the destroy chain.
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(isPlaying(1, 0.0f));
        assertNull(ReflectionHelpers.getField(dictionary, "mSoundPool"));
    }
}
