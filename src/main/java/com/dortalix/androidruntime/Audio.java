/*
 * Manages audio streams through a fixed pool of MediaPlayer slots. PlayStream resolves a file name
 * to a descriptor and start offset with getFileDescriptor. That lookup tries registered downloaded
 * files, then app assets, then an expansion file. PlayStream then starts a player in the first
 * free slot and returns the slot index plus one as a handle. The other stream methods convert the
 * handle back to a slot and work under one ReentrantLock, which guards the player, paused and
 * end-delay arrays. IsStreamPlaying is polled with an elapsed interval and frees a slot shortly
 * after its player finishes; AppPaused and AppResumed pause and restore all players together.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Audio {
	
	//
	// Audio Manage Class
	//		
	
	public class GFDResult
	{
		/**
		 * A descriptor holding the audio data, plus the byte offset where that data starts inside
		 * it. The offset comes from the AssetFileDescriptor for assets and is 0 for downloaded
		 * files.
		 */
		public FileDescriptor fd = null;
		public long startDataOffset = 0;
	};
	
	/**
	 * Pool size. It is declared above the arrays because their initializers read it, and moving it
	 * below them would make the arrays empty.
	 */
	private int max_streams = 8;
	
	private AssetManager mAssetManager = null;	
	private AudioManager mAudioManager = null;
	private MediaPlayer [] mMediaPlayers = new MediaPlayer[max_streams];
	/**
	 * True only for streams paused through PauseStream, so AppResumed leaves them paused.
	 */
	private boolean [] mMediaPlayersPaused = new boolean[max_streams];
	
	private Vector<AudioDictionary> mDictionaries = new Vector<AudioDictionary>();

	private boolean mInitialized = false;
	private boolean mPaused = false;
		
	private Context mContext = null;
	
	/**
	 * Per-slot countdown in seconds. -1 means the player has not yet been seen finished; a value
	 * of 0 or more is the time left during which IsStreamPlaying still reports true.
	 */
	private float [] mMediaPlayersEndDelay = new float[max_streams];
	
	private SlamActivity mSlamAndroid = null;
			
	public Audio(SlamActivity contextActivity){
		
		mSlamAndroid = contextActivity;
		
		if (!mInitialized){
			mAssetManager = contextActivity.getAssets();
			mAudioManager = (AudioManager)contextActivity.getSystemService(Context.AUDIO_SERVICE);
			
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			Log.i("slam.runtime.java", "Audio: Setup() - streamVolume = "+String.valueOf(streamVolume));
							
			//create null media players
			for (int i=0; i<max_streams; ++i){
				mMediaPlayers[i] = null;
				mMediaPlayersPaused[i] = false;
				mMediaPlayersEndDelay[i] = -1.0f;
			}
			
			mInitialized = true;
		}
	}
	
	/**
	 * Passes this instance to native code through initializeNDK.
	 */
	public void LinkWithNDK(){             
		//setup native code to job object               
		initializeNDK(this);  
	}      
	
	public void Shutdown(){
		
		//destroy all media players (stream handles are 1 based)
		for (int i=max_streams-1; i>=0; --i ){
			// Handles are the slot index plus one, so slots 7 down to 0 are stopped through
			// handles 8 down to 1.
			StopStream(i+1);
		}		
		
		//destroy all dictionaries
		for (int i=0; i<mDictionaries.size(); ++i){
			// Each tracked dictionary is shut down before the list is emptied.
			mDictionaries.get(i).shutdown();						
		}	
		mDictionaries.removeAllElements();
					
		mInitialized = false;
	}
		
	private native void initializeNDK(Audio audioObject);
	
	public void AppPaused(){
		
		// mPaused keeps a repeated pause or resume notification from acting twice.
		if (!mPaused){
			accessMediaPlayer.lock();
			//pause all media players
			for (int i=0; i<max_streams; ++i ){
				if (mMediaPlayers[i] != null){
					mMediaPlayers[i].pause();
				}
			}
			accessMediaPlayer.unlock();

			mPaused = true;
		}
	}
	
	public void AppResumed(){
		
		if (mPaused){
			accessMediaPlayer.lock();
			//resume all media players
			for (int i=0; i<max_streams; ++i ){
				if (mMediaPlayers[i] != null){
					if (!mMediaPlayersPaused[i])
						mMediaPlayers[i].start();
				}
			}	
			accessMediaPlayer.unlock();
			
			mPaused = false;			
		}
	}
	
	public float scaleSFXVolume(int volume){
		//need to scale sfx volume dependant on system volume
		int msv = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// For example, volume 255 with a music stream volume of 15 gives 1.0, and volume 128 with
		// a stream volume of 7 gives 896 / 3825, about 0.23.
		return (float)volume * msv / (255.0f * 15.0f);
	}
	
	private AudioDictionary create_dictionary(){		
		Log.i("slam.runtime.java", "Audio: create_dictionary()");						
		AudioDictionary dic = new AudioDictionary(mAssetManager, this);
		if (dic != null){
			// Created dictionaries are tracked so that Shutdown can shut them down.
			mDictionaries.add(dic);	
		}
		return dic;
	}
	
	private void destroy_dictionary(AudioDictionary dictionary){
		Log.i("slam.runtime.java", "Audio: delete_dictionary()");						
		// Only stops tracking the dictionary; its shutdown is not called here.
		mDictionaries.remove(dictionary);
	}
	
	/**
	 * Seconds for which IsStreamPlaying keeps reporting a finished stream as playing.
	 */
	final private float streamEndDelaySeconds = 0.35f;
	
	/**
	 * Guards all three per-slot arrays, and each stream method holds it while touching a slot.
	 */
	private final ReentrantLock accessMediaPlayer = new ReentrantLock();
	
	public int PlayStream(String filename, long dataOffset, long dataLength, boolean bLoop, int volume){
		//check for media players not being busy
		accessMediaPlayer.lock();		
		// The free slot is chosen under the lock. The player is then prepared outside the lock and
		// stored in the slot under the lock at the end.
		int streamHandle = -1;
		for (int  i=0; i <max_streams; ++i){
			if (mMediaPlayers[i] == null){				
				streamHandle = i;
				break;
			}
		}
		accessMediaPlayer.unlock();
		
		if (streamHandle == -1){
			Log.i("slam.runtime.java", "Audio(PlayStream): all streams players are busy, cannot play this stream");
			return -1;
		}
		
		// If the file is found nowhere, the result is null; the method returns -1 before creating
		// a player.
		GFDResult fds = getFileDescriptor(filename);
		
		if (fds == null){		
			Log.i("slam.runtime.java", "Audio: PlayStream() - File not found "+filename);						
			return -1;
		}
		
		MediaPlayer mediaPlayer = new MediaPlayer();
			
		try{
			// dataOffset is relative to the file's own data, so it is added to the descriptor's
			// base offset, and dataLength bytes are played from there.
			mediaPlayer.setDataSource(fds.fd, fds.startDataOffset + dataOffset, dataLength);
			mediaPlayer.prepare();
			mediaPlayer.setLooping(bLoop);
			mediaPlayer.start();
			
		}catch (IllegalArgumentException e){
			Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalArgumentException");	
			e.printStackTrace();
			// Each failure releases the player, leaves the slot empty and returns -1.
			mediaPlayer.release();
			return -1;
		}catch (IllegalStateException e){
			Log.i("slam.runtime.java", "Audio: PlayStream() - exception IllegalStateException");	
			e.printStackTrace();
			mediaPlayer.release();
			return -1;
		}catch (IOException e){
			Log.i("slam.runtime.java", "Audio: PlayStream() - exception IOException");
			e.printStackTrace();
			mediaPlayer.release();
			return -1;			
		}
		
		Log.i("slam.runtime.java", "Audio(PlayStream): playing a stream");
		accessMediaPlayer.lock();
		mMediaPlayers[streamHandle] = mediaPlayer;
		mMediaPlayersPaused[streamHandle] = false;
		// -1 marks the new stream as not yet finished for IsStreamPlaying.
		mMediaPlayersEndDelay[streamHandle] = -1.0f;
		accessMediaPlayer.unlock();
		
		//handler is 1 based
		return streamHandle+1;
	}
	
	/**
	 * Hashes of file names registered through haveADownloadedAudioFile, kept separately for
	 * external and internal storage.
	 */
	private ArrayList<Integer> mExternalDownloadedDictionaries = new ArrayList<Integer>();
	private ArrayList<Integer> mLocalDownloadedDictionaries = new ArrayList<Integer>();
	
	public GFDResult getFileDescriptor(String filename){
		GFDResult result = new GFDResult();
		AssetFileDescriptor assFD;
		int fileNameHash;
		// Downloaded files are matched by String.hashCode alone, and each list is searched from
		// its newest entry.
		fileNameHash = filename.hashCode();
		
		for (int i = mExternalDownloadedDictionaries.size()-1; i>=0; --i){
			if (mExternalDownloadedDictionaries.get(i) == fileNameHash){
				//it was downloaded, get it
				File externalStorage = Environment.getExternalStorageDirectory();
				// Downloaded external files live under Android/data/<package>/files on external
				// storage.
				File path = new File(externalStorage, "/Android/data/" + mSlamAndroid.getPackageName() + "/files");
				File file = new File(path, filename);	
				try{				
					FileInputStream audioStream = new FileInputStream(file);
					result.fd = audioStream.getFD();
					result.startDataOffset = 0;				
				}catch (IOException e){
					Log.i("slam.runtime.java", "Audio: getFileDescriptor() IOException");	
					result = null;
					e.printStackTrace();				
				}
				// A match returns at once, or returns null if the file cannot be opened; later
				// sources are not tried.
				return result;
			}
		}
			
		for (int i = mLocalDownloadedDictionaries.size()-1; i>=0; --i){
			if (mLocalDownloadedDictionaries.get(i) == fileNameHash){
				//it was downloaded, get it					
				File file = mSlamAndroid.getFileStreamPath(filename);
				try{				
					FileInputStream audioStream = new FileInputStream(file);
					result.fd = audioStream.getFD();
					result.startDataOffset = 0;				
				}catch (IOException e){
					Log.i("slam.runtime.java", "Audio: getFileDescriptor() IOException");	
					result = null;
					e.printStackTrace();				
				}
				return result;				
			}
		}
		
		try{
			// Falls back in order: the asset by name, then the asset with .png appended, then the
			// activity's expansion file. The result is null if none of them has the file.
			assFD = mAssetManager.openFd(filename); 
			result.fd = assFD.getFileDescriptor();
			result.startDataOffset = assFD.getStartOffset();
		}catch (IOException e){
									
			try{
				assFD = mAssetManager.openFd(filename+".png"); 
				result.fd = assFD.getFileDescriptor();
				result.startDataOffset = assFD.getStartOffset();
			}catch (IOException iee){
				if (mSlamAndroid.mExpansionFile != null){
					assFD = mSlamAndroid.mExpansionFile.getAssetFileDescriptor(filename);
					if (assFD != null){					
						result.fd = assFD.getFileDescriptor();
						result.startDataOffset = assFD.getStartOffset();	
					}else{
						result = null;
					}
				}else{
					result = null;
				}
			}
		}
						
		return result;
	}
	
	
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer player) {
				
			Log.i("slam.runtime.java audio", "MediaPlayer onCompletion called");
					
			accessMediaPlayer.lock();
			for (int i=0; i<max_streams; ++i ){
				if (mMediaPlayers[i] == player){
					player.release(); 
					mMediaPlayers[i] = null;							
					break;
				}
			}
			accessMediaPlayer.unlock();			
		}
		
	};
	
	/**
	 * Out-of-range or empty handles are ignored. Otherwise the player is stopped and released, and
	 * its slot is freed for PlayStream.
	 */
	public void StopStream(int streamHandle){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return;
		}
		accessMediaPlayer.lock();		
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return;
		}

		MediaPlayer mp = mMediaPlayers[streamHandle];
		mp.stop();
		mp.release();
		mMediaPlayers[streamHandle] = null;
		mMediaPlayersPaused[streamHandle] = false;
		mMediaPlayersEndDelay[streamHandle] = 0;				
		accessMediaPlayer.unlock();
	}
	
	/**
	 * Applies the same scalar to the left and right channels, as MediaPlayer.setVolume takes both.
	 */
	public void SetStreamVolume(int streamHandle, float volume){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return;
		}
		
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return;
		}

		MediaPlayer mp = mMediaPlayers[streamHandle];
		
		mp.setVolume(volume, volume);			
		
		accessMediaPlayer.unlock();					
	}
	
	public void PauseStream(int streamHandle, float volume){
		Log.i("slam.runtime.java", "PauseStream");
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return;
		}
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return;
		}
		
		// Pausing an already paused stream does nothing. The paused flag also makes AppResumed
		// skip the stream.
		if (mMediaPlayersPaused[streamHandle] == false){
			Log.i("slam.runtime.java", "PauseStream pausing");
			mMediaPlayersPaused[streamHandle] = true;
			MediaPlayer mp = mMediaPlayers[streamHandle];				
			mp.pause();
			accessMediaPlayer.unlock();
		}else{
			accessMediaPlayer.unlock();
			return;
		}		
	}
	
	public void ResumeStream(int streamHandle, float volume){
		Log.i("slam.runtime.java", "ResumeStream");
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return;
		}
		accessMediaPlayer.lock();
		
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return;
		}
				
		if (mMediaPlayersPaused[streamHandle] == true){
			Log.i("slam.runtime.java", "ResumeStream resuming");
			mMediaPlayersPaused[streamHandle] = false;
			// The end delay is reset so that IsStreamPlaying once more asks the player whether it
			// is still playing.
			mMediaPlayersEndDelay[streamHandle] = -1.0f;
			MediaPlayer mp = mMediaPlayers[streamHandle];	
			mp.start();
			accessMediaPlayer.unlock();					
		}else{
			accessMediaPlayer.unlock();
			return;
		}		
	}
	
	public boolean IsStreamPlaying(int streamHandle, float interval){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return false;
		}
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return false;
		}		
		
		// A paused stream reports false and leaves its delay unchanged.
		boolean resultPlaying = !mMediaPlayersPaused[streamHandle];
		MediaPlayer mp = mMediaPlayers[streamHandle];

		if (resultPlaying){
			// The first time the player is seen stopped, the delay starts at 0.35 and true is
			// returned; later calls subtract interval. With interval 0.1, the countdown gives
			// about 0.25, 0.15 and 0.05 (all true), and then about -0.05, which releases the
			// player and returns false.
			if (mMediaPlayersEndDelay[streamHandle] <= -1.0f){
				resultPlaying = mp.isPlaying();
				if (!resultPlaying){
					// keep reporting "playing" for a short delay after the end
					mMediaPlayersEndDelay[streamHandle] = streamEndDelaySeconds;
					resultPlaying = true;
				}
			}else{
				resultPlaying = true;
				mMediaPlayersEndDelay[streamHandle] -= interval;
				
				if (mMediaPlayersEndDelay[streamHandle] <= 0){
					mMediaPlayersEndDelay[streamHandle] = 0.0f;
					// Apart from StopStream, this is the only place where a finished player is
					// released and its slot freed for reuse.
					mp.release();
					mMediaPlayers[streamHandle] = null;
					resultPlaying = false;
				}
			}
		}
		
		accessMediaPlayer.unlock();		


		return resultPlaying;
	}
	
	/**
	 * Position in milliseconds as reported by MediaPlayer, or 0 for an invalid or empty handle.
	 */
	public int GetPlayPosition(int streamHandle){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return 0;
		}
		int result = 0;
		
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return 0;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];
		
		result = mp.getCurrentPosition();
	
		accessMediaPlayer.unlock();
		return result;
	}
	
	public void SetPlayPosition(int streamHandle, int time_milliseconds){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return;
		}
			
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return;
		}
		
		MediaPlayer mp = mMediaPlayers[streamHandle];			
		// Seeks in milliseconds; invalid or empty handles are ignored.
		mp.seekTo(time_milliseconds);
		accessMediaPlayer.unlock();		
	}
	
	/**
	 * Duration in milliseconds from MediaPlayer, or 0 for an invalid or empty handle.
	 */
	public int GetLength(int streamHandle){
		//offset the streamHandle so player from handle is zero based
		streamHandle -= 1;	
		if ((streamHandle < 0) || (streamHandle >= max_streams)){			
			return 0;
		}
		int result = 0;		
		
		accessMediaPlayer.lock();
		if (mMediaPlayers[streamHandle] == null){
			accessMediaPlayer.unlock();
			return 0;
		}
				
		MediaPlayer mp = mMediaPlayers[streamHandle];
		
		result = mp.getDuration();	
		
		accessMediaPlayer.unlock();		
		return result;
	}
	
	/**
	 * Registers a name so that getFileDescriptor checks app storage before assets;
	 * bInExternalStorage chooses between external and internal storage.
	 */
	public void haveADownloadedAudioFile(String fileName, boolean bInExternalStorage){
		Integer fileNameHash;
		fileNameHash = fileName.hashCode();
		if (bInExternalStorage){
			mExternalDownloadedDictionaries.add(fileNameHash);
		}else{
			mLocalDownloadedDictionaries.add(fileNameHash);
		}
	}
		
};
