package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;

import app.main.AppHelper;
import logging.Logger2;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Replacement for a MediaPlayer.
 * Use two instances of MediaPlayer to support gap-less looping.
 * The MediaPlayer.OnCompletionListener makes sure that sound
 * is played back continuously, without hesitation between sound
 * repetitions.
 *
 */
public class PerfectLoopPlayer implements OnErrorListener {

	private static final String TAG = PerfectLoopPlayer.class.getName();
	private float volumeRight;
	private float volumeLeft;

	/**
	 * The instance initializer block runs before this body, so the assignments here override its
	 * defaults. completionListener is also set by then.
	 */
	private PerfectLoopPlayer(Context context, int resourceId, int streamType) throws IOException {
		this.streamType  = streamType;
		this.context = context;
		resId = resourceId;
		Logger2.ErrorLog.log("MediaPlayer", "PerfectLoopMediaPlayer resId: "+resourceId);
		createMediaPlayers();
	}

	private PerfectLoopPlayer(Context context, Uri uri, int streamType) throws IOException {
		Logger2.ErrorLog.log("MediaPlayer", "PerfectLoopMediaPlayer uri");
		this.streamType  = streamType;
		this.context = context;
		this.uri = uri;
		createMediaPlayers();
	}

	/**
	 * Any failure, including an IOException from prepare, is logged and becomes a null return.
	 * Callers must check for null.
	 */
	public static PerfectLoopPlayer createFromResource(Context context, int resourceId, int streamType) {
		try {
			return new PerfectLoopPlayer(context, resourceId, streamType);
		} catch (Exception e) {
			Logger2.ErrorLog.log("MediaPlayer", "Error create: "+e.getMessage());
		}

		return null;
	}

	public static PerfectLoopPlayer createFromUri(Context context, Uri uri, int streamType) {
		try {
			return new PerfectLoopPlayer(context, uri, streamType);
		} catch (Exception e) {
			Logger2.ErrorLog.log("MediaPlayer", "Error create: "+e.getMessage());
		}

		return null;
	}

	private MediaPlayer createPlayer() throws IOException {
		MediaPlayer mp = buildPlayer();
		mp.setOnErrorListener(this);
		// Players rebuilt during looping get the volume last set through setVolume, not the
		// platform default.
		if (volumeSet)
			mp.setVolume(volumeLeft, volumeRight);
		return mp;
	}

	private void createMediaPlayers() throws IOException {
	        Logger2.ErrorLog.log("MediaPlayer", "createMediaPlayers");
		playerA = createPlayer();
		try {
			playerB = createPlayer();
		} catch (IOException | RuntimeException e) {
			playerA.release(); // the factory returns null, so no one else can release it
			throw e;
		}
		currentPlayer = playerA;
		// Only the current player gets the completion listener here. playerB receives it when it
		// becomes current in the listener.
		currentPlayer.setOnCompletionListener(completionListener);
	}

	private MediaPlayer getNextPlayer() {
		if (currentPlayer == playerA)
			return playerB;
		if (currentPlayer == playerB)
			return playerA;
		// Null only if currentPlayer is neither of the two players.
		return null;
	}

	private Context context;
	private MediaPlayer playerA;
	private MediaPlayer playerB;
	private MediaPlayer currentPlayer;
	private int resId;
	private Uri uri;
	private boolean looping;
	private boolean volumeSet;
	private OnErrorListener errorListener;
	Semaphore lock;
	int streamType;
	
	/*
	 * default field values
	 */
	{
		context = null;
		resId = 0;
		uri = null;
		playerA = null;
		playerB = null;
		currentPlayer = null;
		looping = false;
		volumeSet = false;
		// One permit, so public calls and the completion callback run one at a time.
		lock = new Semaphore(1);
		streamType = AudioManager.STREAM_ALARM;
	}

	private MediaPlayer buildPlayer() throws IOException {
		MediaPlayer player = new MediaPlayer();
		try {
			// A nonzero resId takes precedence over uri. Raw resources are read through a
			// descriptor with offset and length, and the descriptor is closed once the data source
			// is set or has failed.
			if (resId != 0) {
				try (AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd(resId)) {
					player.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				}
			} else {
				player.setDataSource(context, uri);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			    // Any stream other than STREAM_MUSIC is played with alarm usage.
			    int usageValue = AudioAttributes.USAGE_ALARM;
				if (streamType == AudioManager.STREAM_MUSIC)
					usageValue = AudioAttributes.USAGE_MEDIA;
				player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(usageValue)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			} else
				player.setAudioStreamType(streamType);
		    // Synchronous prepare: the player is either ready to start, or an IOException reaches
		    // the caller.
		    player.prepare();
		} catch (IOException | RuntimeException e) {
			// a player that could not be loaded is released, not left to the garbage collector
			player.release();
			throw e;
		}

	    return player;
	}

	/**
	 * determines if currently playing
	 * @return playing or not
	 */
	public boolean isPlaying() {
		boolean ret = false;
		// If interrupted while waiting for the lock, the call is skipped silently. Other
		// exceptions are reported only when AppHelper.isCrashReportingEnabled() returns true; the same
		// holds for the methods below.
		try {
			lock.acquire();
			ret = currentPlayer.isPlaying();
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger2.ErrorLog.log("MediaPlayer", "onError "+what+"  "+extra);
		boolean ret = false;

		try {
			// With no listener set, the NullPointerException is logged and false is returned.
			// Returning false lets MediaPlayer go on to call its completion listener.
			ret = errorListener.onError(mp, what, extra);
		} catch (NullPointerException e) {
			Logger2.ErrorLog.logException(e);
		}

		return ret;
	}

	/*
	 * releases both MediaPlayers
	 */
	public void release() {
	        Logger2.ErrorLog.log("MediaPlayer", "release");
		try {
			lock.acquire();
			playerA.release();
			playerB.release();
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	/*
	 * resets both MediaPlayers
	 */
	public void reset() {
	        Logger2.ErrorLog.log("MediaPlayer", "reset");
		try {
			lock.acquire();
			playerA.reset();
			playerB.reset();
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	/*
	 * enables or disables looping
	 */
	public void setLooping(boolean looping) {
		try {
			lock.acquire();
			this.looping = looping;
			// Only playerA is chained here. Later links are made in the completion listener as
			// players are replaced.
			if (looping) {
				playerA.setNextMediaPlayer(playerB);
			} else {
				playerA.setNextMediaPlayer(null);
			}
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	/*
	 * sets the current OnErrorListener
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	/*
	 * sets the volume
	 */
	public void setVolume(float left, float right) {
	        Logger2.ErrorLog.log("MediaPlayer", "setVolume");
		try {
			lock.acquire();
			// Remembered so createPlayer can apply it to players built later.
			volumeSet = true;
			volumeLeft = left;
			volumeRight = right;
			playerA.setVolume(left, right);
			playerB.setVolume(left, right);
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	/*
	 * starts playing the sound
	 */
	public void start() {
            Logger2.ErrorLog.log("MediaPlayer", "start");
		try {
			lock.acquire();
			currentPlayer.start();
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	/*
	 * stops playing the sound
	 */
	public void stop() {
	        Logger2.ErrorLog.log("MediaPlayer", "stop");
		try {
			lock.acquire();
			currentPlayer.stop();
	        lock.release();
		} catch (InterruptedException e) { 
		} catch (Exception e) {
			lock.release(); // the call failed while holding the lock
			if (AppHelper.isCrashReportingEnabled())
				AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
		}
	}

	private OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			try {
			Logger2.ErrorLog.log("MediaPlayer", "onCompletion First:"+(mp==playerA)+" Second:"+(mp==playerB));
			    lock.acquire();
			    // The player that just finished hands over to the other one, which MediaPlayer has
			    // already started through setNextMediaPlayer.
			    if (mp == playerA) {
				    currentPlayer = playerB;
			    } else if (mp == playerB) {
				    currentPlayer = playerA;
			    } else {
				    currentPlayer = getNextPlayer();
			    }
			    if (looping) {
				    // setNextMediaPlayer needs a prepared player. The finished one is therefore
				    // released and replaced by a freshly prepared one, which becomes the next link
				    // of the chain.
				    if (currentPlayer == playerB) {
					    playerA.release();
					    playerA = createPlayer();
				    } else {
					    playerB.release();
					    playerB = createPlayer();
				    }
				    currentPlayer.setNextMediaPlayer(getNextPlayer());
				    currentPlayer.setOnCompletionListener(this);
			    }
		            lock.release();
			} catch (InterruptedException e) { 
			} catch (Exception e) {
				lock.release(); // the call failed while holding the lock
				if (AppHelper.isCrashReportingEnabled())
					AppHelper.reportCrash(context, e, "PerfectLoopMediaPlayer Crash", true);
			}
	                Logger2.ErrorLog.log("MediaPlayer", "onCompletion end");
		}
	};
}
