package com.dortalix.androidruntime;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.Vector;

public class AudioDictionary
{
    private SoundPool mSoundPool = new SoundPool( 6, AudioManager.STREAM_MUSIC, 0 );
    private AssetManager mAssetManager = null;
    private Audio mAudio = null;

    private Vector<AudioStream> mRegisteredStreams = new Vector<AudioStream>();

    public AudioDictionary(AssetManager am, Audio audio)
    {
        mAssetManager = am;
        mAudio = audio;
    }

    //---- NOTE - for loading, plays and streams, the data is stored in a file asset in an APK file
    //---- you need to get an "FileDescriptor" pointing to the file, and use SoundPool.load(fd, dataOffet, dataLength, 1) to load the file
    //---- The dataOffset and dataLength parameters provides the offset/length of the audio data within
    //---- the asset.


    private int load_audio_data_sfx(String filename, long dataOffset, long dataLength)
    {
        Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() " + filename + " dataOffset= " + String.valueOf(dataOffset) + " dataLength= " + String.valueOf(dataLength));
        int soundID = -1;

        Audio.GFDResult gfd = mAudio.getFileDescriptor(filename);
        if (gfd == null)
        {
            Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - file name found " + filename);
            return -1;
        }


        soundID = mSoundPool.load(gfd.fd, gfd.startDataOffset + dataOffset, dataLength, 1);
        Log.i("slam.runtime.java", "Audio: load_audio_data_sfx() - soundID = " + String.valueOf(soundID));

        return soundID;
    }

    private int load_audio_data_stream(String filename, long dataOffset, long dataLength)
    {
        AudioStream stream = new AudioStream(filename, dataOffset, dataLength);
        int streamID = -1;
        if (stream != null)
        {
            streamID = 0;
            if (mRegisteredStreams.add(stream) == true)
            {
                // Indexes start at 1
                streamID = mRegisteredStreams.size();
                Log.i("slam.runtime.java", "Audio: load_audio_data_stream() - streamID = " + String.valueOf(streamID));
            }
        }
        return streamID;
    }

    private int play_sfx(int soundID, boolean bLoop, float playback_rate, int volume)
    {
        Log.i("slam.runtime.java", "Audio: play_sfx - soundID = " + String.valueOf(soundID));

        float vol = mAudio.scaleSFXVolume(volume);

        int soundHandle = 0;

        if (mSoundPool == null)
            Log.i("slam.runtime.java", "Audio: play_sfx - SoundPool is NULL");

        soundHandle = mSoundPool.play(soundID, vol, vol, 0, ((bLoop) ? -1 : 0), playback_rate);
        Log.i("slam.runtime.java", "Audio: play_sfx - soundHandle is " + String.valueOf(soundHandle));

        //--- Note, a value of 0 for soundHandle indicates that the sound was not played.  Invalid soundIDs will cause the return value to be 0.
        return soundHandle;
    }

    private int play_stream(int streamID, boolean bLoop, float playback_rate, int volume)
    {
        int playHandle = -1;

        // Indexes start at 1
        int index = streamID - 1;

        if ((index >= 0) && (index < mRegisteredStreams.size()))
        {
            AudioStream stream = mRegisteredStreams.get(index);
            playHandle = mAudio.PlayStream(stream.mFilename, stream.mDataOffset, stream.mDataLength, bLoop, volume);
        }

        return playHandle;
    }

    private void stop_sfx(int soundHandle)
    {
        mSoundPool.stop(soundHandle);
    }

    private void stop_stream(int streamHandle)
    {
        mAudio.StopStream(streamHandle);
    }

    //---- range of volume is 0..255;  0 = silent; 255 = max
    private void set_volume_sfx(int soundHandle, int volume)
    {
        //---- range of volume is 0.0f to 1.0f for the mSoundPool
        float vol = (float)volume/255.0f;

        mSoundPool.setVolume(soundHandle, vol, vol);
    }

    private void set_volume_stream(int streamHandle, int volume)
    {
        //---- range of volume is 0.0f to 1.0f for the stream
        float vol = (float)volume/255.0f;

        mAudio.SetStreamVolume(streamHandle, vol);
    }

    private void pause_sfx(int soundHandle)
    {
        mSoundPool.pause(soundHandle);
    }

    private void pause_stream(int streamHandle)
    {
        float volume = 1.0f;
        mAudio.PauseStream(streamHandle, volume);
    }

    private void resume_sfx(int soundHandle)
    {
        mSoundPool.resume(soundHandle);
    }

    private void resume_stream(int streamHandle)
    {
        float volume = 1.0f;
        mAudio.ResumeStream(streamHandle, volume);
    }

    private boolean is_playing_stream(int streamHandle, float elapsedTime)
    {
        return mAudio.IsStreamPlaying(streamHandle, elapsedTime);
    }

    private int get_play_position(int streamHandle)
    {
        return mAudio.GetPlayPosition(streamHandle);
    }

    private int get_length(int streamHandle)
    {
        return mAudio.GetLength(streamHandle);
    }

    private void set_play_position(int streamHandle, int timeMilliseconds)
    {
        mAudio.SetPlayPosition(streamHandle, timeMilliseconds);
    }

    public void shutdown()
    {
        if (mSoundPool != null)
        {
            mSoundPool.release();
            mSoundPool = null;
        }

        mRegisteredStreams.removeAllElements();
    }
}
