package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;

import com.gallatra.countdowns.R;

import app.main.AppHelper;
import logging.Logger2;
import playlist.SoundProvider;

import java.util.concurrent.Semaphore;

/**
 * SoundManager manages playing of audio.
 * SoundManager handles adjusting of audio levels, looping and releasing of the media.
 *  
 *
 */
public class SoundManager implements OnErrorListener {
	
	int maxVolume = 0;
	int storedUserVolume = 0;
	float volume;
	boolean looping;
	public boolean showErrors = false;
	boolean manageVolume;
	boolean restoreVolume;
	public boolean playing = false;
	Context context;
	/**
	 * Static, so every SoundManager shares one player, and stop on any instance releases it for
	 * all.
	 */
	public static PerfectLoopPlayer currentPlayer;
	int fallbackResId;
	AudioManager audioManager;
	int streamType = AudioManager.STREAM_ALARM;
	int errorCount = 0;
	Semaphore lock = new Semaphore(1);
	public String soundName = "";
	
	public SoundManager(Context context) {
		this.context = context;
		Logger2.ErrorLog.log("SoundManager", "SoundManager");
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
	
	public void setVolume(float v) {
		applyVolume(v, manageVolume);
	}

	/**
	 * changes the audio level of the sound
	 * @param volume in the range 0 . . 1
	 * @param changeSystemVolume - changes the system volume setting as well
	 */ 
	public void applyVolume(final float volume, final boolean changeSystemVolume) {
			Logger2.ErrorLog.log("SoundManager", "setVolume: "+volume);
			if (currentPlayer == null)
				return;
			currentPlayer.setVolume(volume, volume);
			if (changeSystemVolume) {
				try {
					// System volume is the relative volume scaled by the stream maximum and
					// truncated. For example, 0.5 with a maximum of 7 gives 3.
					audioManager.setStreamVolume(streamType, (int)(volume*maxVolume), 0);
				} catch (SecurityException e) {
					Logger2.ErrorLog.log("SoundManager", "SecurityException setVolume "+e.getMessage());
				} catch (NullPointerException e) {
		                        Logger2.ErrorLog.logException(e);
				}
			}
	}

	/**
	 * starts playing a sound
	 * @param volume - the volume of the (relative) resource - in the range 0 to 1
	 * @param looping - start the sound in an infinite loop or once
	 * @param changeSystemVolume - changes the system volume setting and restores it on stop
	 * @param manageVolume - changes the system volume setting in setVolume
	 * @param resId - the sound resource to play, or 0 to play the uri
	 * @param uri - the sound uri, may start a default sound if play fails
	 * @param fallbackResId - the sound resource of the default sound
	 * @param streamType - the audio stream to use
	 */ 
	public void start(float volume, boolean looping,
						boolean changeSystemVolume, boolean manageVolume,
						int resId, Uri uri, int fallbackResId, int streamType, boolean showErrors) {
		try {
			// Held for the whole call. stop and applyVolume are called inside without taking it.
			lock.acquire();
			Logger2.ErrorLog.log("SoundManager", "start: entry");
			this.streamType = streamType;
			/* query the maximum volume of the stream */
			maxVolume = audioManager.getStreamMaxVolume(streamType);
			Logger2.ErrorLog.log("SoundManager", "SoundManager: maxVolume "+maxVolume);
			this.volume = volume;
			this.looping = looping;
			this.fallbackResId = fallbackResId;
			this.showErrors = showErrors;
			if (playing) {
				/* ensure that possible already playing sound is stopped when start
				   gets called twice
				*/
				stop();
				Logger2.ErrorLog.log("SoundManager", "start: need to stop");
			}
			/* save the volume params */
			restoreVolume = changeSystemVolume;
			this.manageVolume = manageVolume;
			
			errorCount = 0;
			// A player that is still set is reused as it is. resId, uri and looping take effect
			// only when a new one is built.
			if (currentPlayer == null){
				Logger2.ErrorLog.log("SoundManager", "start: creating new mediaPlayer");
				if(resId!=0) {
					currentPlayer = PerfectLoopPlayer.createFromResource(context, resId, streamType);
				} else if(uri!=null) {
					currentPlayer = PerfectLoopPlayer.createFromUri(context, uri, streamType);
				}
				if (currentPlayer == null) {
					// With showErrors the fallback is not tried: the dialog is shown and nothing
					// plays.
					if (showErrors) {
						AppHelper.showInfoDialog(context.getString(R.string.error_playing), context);
						lock.release();
						return;
					}
                                        Logger2.ErrorLog.log("SoundManager", "failed to create mediaPlayer, trying default mediaPlayer");
				        currentPlayer = PerfectLoopPlayer.createFromResource(context, fallbackResId, streamType);
				}
				if (currentPlayer == null) {
                                        Logger2.ErrorLog.log("SoundManager", "failed to create any mediaPlayer");
					lock.release();
					return;
				}
				currentPlayer.setOnErrorListener(this);
				currentPlayer.setLooping(looping);
			}
			if (restoreVolume) {
				// Read before applyVolume changes the stream, so stop can put back the user's
				// level.
				storedUserVolume = audioManager.getStreamVolume(streamType);
                                Logger2.ErrorLog.log("SoundManager", "getStreamVolume: storedUserVolume "+storedUserVolume);
			}
			applyVolume(volume, changeSystemVolume);
			Logger2.ErrorLog.log("SoundManager", "start: starting playback");
			playing = true;
			currentPlayer.start();
			Logger2.ErrorLog.log("SoundManager", "start: exit");
			lock.release();
		} catch (InterruptedException e) {
		} catch (RuntimeException e) {
			lock.release(); // the call failed while holding the lock
			throw e;
		}
	}

	/**
	 * plays the sound of the given provider, with the default sound as fallback
	 */
	public void playSound (Context context, float soundVolume, boolean loop,
			boolean changeSystemVolume,
			boolean manageVolume, SoundProvider sound, int streamType, boolean showErrors) {
		
		Logger2.ErrorLog.log("SoundManager", "startSound");

		// be prepared to play the selected sound or a default sound
		start(soundVolume, loop, changeSystemVolume,
				manageVolume,
				sound.getResourceId(context),
				sound.getUri(),
				R.raw.birds,
				streamType, showErrors);
	}

	public int stop() {
                Logger2.ErrorLog.log("SoundManager", "stop: playing "+playing);
		// Restores the user's stream volume first, then stops, resets and releases the player so
		// the next start builds a new one.
		if (playing) {
			if (restoreVolume) {
                                Logger2.ErrorLog.log("SoundManager", "stop: setStreamVolume "+storedUserVolume);
				try {
					audioManager.setStreamVolume(streamType, storedUserVolume, 0);
				} catch (SecurityException e) {
                                        Logger2.ErrorLog.log("SoundManager", "SecurityException setVolume "+e.getMessage());
				}
			}
                        Logger2.ErrorLog.log("SoundManager", "stop: stopping and releasing mediaPlayer!=null"+(currentPlayer!=null));
			// Returns -1 when a sound was marked playing but no player exists, otherwise 0.
			int ret = -1;
			if (currentPlayer != null) {
                                Logger2.ErrorLog.log("SoundManager", "stop: mediaPlayer isPlaying "+currentPlayer.isPlaying());
				if (currentPlayer.isPlaying())
					currentPlayer.stop();
				currentPlayer.reset();
				ret = 0;
			}
			if (currentPlayer != null) {
                                currentPlayer.release();
				currentPlayer = null;
			}
			playing = false;
			Logger2.ErrorLog.log("SoundManager", "stop: exit");
			return ret;
		}
                Logger2.ErrorLog.log("SoundManager", "stop: exit");
		return 0;
	}

	/*
	 * stops the current player without releasing it
	 */
	public void pause() {
		// playing stays true, so a later stop still restores the volume and releases the player.
		if (playing && currentPlayer!=null) {
			currentPlayer.stop();
		}
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any playback error ends the sound and restores the volume before the retry decision.
		stop();
		errorCount++;
		
		// With showErrors the user is told and nothing is retried. Otherwise an errorCount of 1
		// restarts with the fallback resource and no uri.
		if (showErrors) {
                    try {
			AppHelper.showInfoDialog(context.getString(R.string.error_playing), context);
                    } catch (Exception e) {
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, new Exception(""), "SoundManager onError", true);
                    }
		} else if (errorCount == 1) {
		    // try to use default sound and start all over again
		    start(volume, looping, restoreVolume, manageVolume, fallbackResId, null, fallbackResId, streamType, showErrors);
		    // start() resets the count; the fallback gets this one try only
		    errorCount = 1;
		}
		
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call the
		// completion listener.
		return false;
	}
}
