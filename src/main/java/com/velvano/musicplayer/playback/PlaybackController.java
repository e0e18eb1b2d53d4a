/*
 * Drives one Android MediaPlayer for the current source file and turns its activity into
 * MusicEventBus events. play opens the file, either reusing the existing player through reset and
 * prepare or creating a new one, then seeks, starts, and attaches a completion listener. Creating
 * a player also starts a background poller that posts a TickUpdate whenever the position or
 * duration changes. Each state change is posted with the stored state; setSource must be called
 * before play, pause or notifyEvent.
 */
package com.velvano.musicplayer.playback;

import android.media.MediaPlayer;
import android.net.Uri;

import com.sybelix.util.Log;
import com.sybelix.util.BackgroundTask;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.util.ErrorReporter;
import com.velvano.util.FileErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class PlaybackController {

	/**
	 * Incremented for each newly created player; a poller exits once the count moves past the
	 * value it started with, so only the latest player's poller keeps running.
	 */
	static int instanceCount = 0;

	MediaPlayer mediaPlayer;

	FileWithIndex source;

	PlayerState state = PlayerState.Stopped;

	boolean keepPlaying = true;

	File pendingFile = null;

	int errorCount = 0;

	StringBuilder log = new StringBuilder();

	int stopCount = 0;

	int playCount = 0;


	
	
	/**
	 * Reuses a player for a new file: removes the old completion listener, resets to idle, then
	 * sets the source and prepares synchronously, so the player is ready when this returns.
	 */
	private void prepareSource(MediaPlayer mp, Uri uri) throws IOException {
		mp.setOnCompletionListener(null);
		mp.reset();
		String path = uri.getPath();
		new File(path).isDirectory();
		
		mp.setDataSource(MusicActivity.createdInstance, uri);
		mp.prepare();
	}
	
	/**
	 * Clears the field first, so the poller and other callers see no player from here on; any
	 * error is logged, not thrown.
	 */
	private void releasePlayer() {
		try {
			MediaPlayer instance = mediaPlayer;
			mediaPlayer = null;
			if (instance != null) {
				try {
					instance.stop();
					instance.reset();
				} finally {
					// Frees the codec even when a failed prepare left the player unable to stop.
					// Under the player's lock, so the poller sees the cleared field, not a freed player.
					synchronized (instance) {
						instance.release();
					}
				}
			}
		} catch (Throwable e) {
			ErrorReporter.logError(e);
		}
	}

	public MediaPlayer getPlayer() {
		return mediaPlayer;
	}

    /**
     * Returns a prepared player for the file, or stops and releases the player and throws
     * PlaybackException when opening fails.
     */
    public synchronized MediaPlayer openFile(final File file) throws PlaybackException {
    	try {
			// A file Uri of the canonical path, so characters such as spaces or '#' do not split
			// the URI.
			Uri uri = Uri.fromFile(file.getCanonicalFile());
			if (mediaPlayer != null) {
		        synchronized (mediaPlayer) {
		        	try {
						prepareSource(mediaPlayer, uri);
					} catch (Throwable e) {
						ErrorReporter.logError(e);
						// One retry after a 100 ms pause; a second failure goes to the outer
						// catch, which releases the player.
						Log.sleep(100); // retry
						prepareSource(mediaPlayer, uri); // will throw error
					}
				}
			} else {
				instanceCount++;
				mediaPlayer = MediaPlayer.create(MusicActivity.createdInstance, uri);
				if (mediaPlayer == null) {
					throw new PlaybackException(file);
				}
		        final PlaybackController controller = this;
				// polls the player and posts a tick whenever position or duration changed
				new BackgroundTask(){
		        	@Override
		        	public void execute() {
		        		final int threadId = instanceCount;
		        		int duration_last = -1;
		        		int position_last = -1;
		        		while (true) {
		        			MediaPlayer mediaPlayerSync = mediaPlayer;
							// Exits when a newer player has been created or the player was
							// released.
							if ((threadId != instanceCount) || (mediaPlayer == null)) {
			        			return;
			        		}
		        			synchronized (mediaPlayerSync) {
								if (mediaPlayer == null) {
				        			return;
				        		}
			        			try {
				        			int duration = mediaPlayerSync.getDuration();
									int position = mediaPlayerSync.getCurrentPosition();
									// Example: position 10000 followed by 10077 on the next pass
									// posts a tick; a paused player whose values do not change
									// posts none.
									if ((position != position_last) || (duration != duration_last)) {
										controller.notifyEvent(StateChangeReason.Default, MediaPlayerEvent.TickUpdate);
									}
									duration_last = duration;
									position_last = position;
								} catch (Throwable e) {
									com.sybelix.util.ErrorReporter.report(e);
								}		        				
							}
		        			Log.sleep(77);
		        		}
		        	}
		        }.start();				
			}
    	} catch (PlaybackException ex) {
    		stop();
    		releasePlayer();
    		throw ex;
    	} catch (Throwable e) {
    		stop();
    		releasePlayer();
    		ErrorReporter.logError(e);
			throw new PlaybackException(file);
		}
		return mediaPlayer;
    }

    public void setSource(FileWithIndex source) {
		this.source = source;
    }
    
	public void setState(PlayerState newState, File file) {
		setStateAndFile(StateChangeReason.Default, newState, file);
	}

	public void setStateWithReason(StateChangeReason reason, PlayerState newState) {
		setStateAndFile(reason, newState, null);
	}

    public void setStateAndFile(StateChangeReason reason, PlayerState newState, File file) {
		state = newState;
		postEvent(reason, MediaPlayerEvent.StateChange, file);
	}

    /**
     * Used by the poller for ticks; needs a source, since it reads source.getFile().
     */
    public void notifyEvent(StateChangeReason reason, MediaPlayerEvent event) {
		postEvent(reason, event, source.getFile());
	}

	public void postEvent(StateChangeReason reason, MediaPlayerEvent event, File file) {
		MusicEvent musicEvent = new MusicEvent(reason, event, state);
		musicEvent.setFile(file);
		MusicEventBus.post(musicEvent);
	}

	public void stop() {
		stopCount++;
		MediaPlayer player = mediaPlayer;
        if(player == null){
            return;
        }
        try {
            player.stop();
        } catch (IllegalStateException e) {
            // A player left idle or in error by a failed prepare cannot stop; it is still marked Stopped.
            ErrorReporter.logError(e);
        }
		setState(PlayerState.Stopped, source.getFile());
	}


	public PlayerState getState() {
		return state;
	}




	private static LinkedList<Integer> pendingIds = new LinkedList<Integer>();

    public static int tickIntervalMs = 4500;

	/**
	 * Throws only when no source is set; any failure while opening or starting is caught, the
	 * player is stopped if one exists, and the error is logged against the file.
	 */
	public void play() throws Exception {
		playCount++;
    	if (source == null) {
    		throw new Exception("call setFile()");
    	}
        try {
	        final MediaPlayer player = openFile(source.getFile());

	        player.setOnCompletionListener(null);
	        player.setLooping(false);

			if (source.getIndex() != 0) {
				player.seekTo(source.getIndex());
	        }

			player.start();
			setState(PlayerState.Playing, source.getFile());

	        // Attached only after start succeeds; the listener from an earlier file was removed
	        // when this one was opened.
	        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                        @Override
	                        public void onCompletion(MediaPlayer mpt) {
	                        	try {
	                        		StateChangeReason reason = StateChangeReason.SongEnded;
	                        		// More than one second left means playback ended early:
	                        		// duration 200000 and position 150000 leave 50000 ms, giving
	                        		// SongEnded_Abrupt.
	                        		if (mpt.getDuration() - mpt.getCurrentPosition() > 1000) {
	                        			reason = StateChangeReason.SongEnded_Abrupt;
									}
	                        		// stop posts Stopped with the source file and the Default
	                        		// reason; the next line posts Stopped again with the end
	                        		// reason and no file.
	                        		stop();
		    						setStateWithReason(reason, PlayerState.Stopped);
								} catch (Exception e) {
									com.sybelix.util.ErrorReporter.report(e);
								}
	                        }
	                }
	        );
        } catch (Throwable ex) {
			stop();
			FileErrorLogger.logFileError(source.getFile(), ex);
        }
	}

	/**
	 * Works only from Paused; any other state logs an error and changes nothing.
	 */
	public void resume() {
    	if (state != PlayerState.Paused) {
    		Log.error("Not paused");
    		return;
    	}
        mediaPlayer.start();
		setStateWithReason(StateChangeReason.Resumed, PlayerState.Playing);
	}


	public void pause() {
    	if (state != PlayerState.Playing) {
    		Log.error("Not playing");
    		return;
    	}
    	mediaPlayer.pause();
		setState(PlayerState.Paused, source.getFile());
	}

}
