/*
 * Static publish-subscribe hub for player events. post delivers each event synchronously on the
 * caller's thread to a snapshot of the registered listeners, in key order, and reports a failing
 * listener without skipping the rest. Between startQueueing and stopQueueing, events are stored
 * instead and replayed in order when queueing stops. The listener map and the queue are touched
 * only under the shared lock.
 */
package com.velvano.musicplayer.playback;

import com.sybelix.util.ErrorReporter;
import com.sybelix.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MusicEventBus {

	/**
	 * File of the last posted error event when it was a PlaybackException; each post clears it
	 * first, so it reflects only the latest event.
	 */
	private static File errorFile;

	/**
	 * Keyed by listener id; adding again with the same id replaces the earlier listener.
	 */
	private static Map<String, MusicEventListener> listeners = new TreeMap<String, MusicEventListener>();
	public static Object lock = new Object();
	private static boolean disabled = false;

	private static boolean queueing = false;

	static List<MusicEvent> queuedEvents = new ArrayList<MusicEvent>();

	public static File getErrorFile() {
		return errorFile;
	}
	
	public static void post(MusicEvent event) {
		try {
			errorFile = null;
			if (disabled) {
				return;
			}
			if (event.getEventType() == MusicEvent.EventType.Error) {
				Exception error = event.getError();
				if (error instanceof PlaybackException) {
					PlaybackException playbackEx = (PlaybackException)error;
					errorFile = playbackEx.getFile();
				}
			}
			// Copied under the lock so that listeners can add or remove listeners while they are
			// being called.
			List<MusicEventListener> listenersCopy = new ArrayList<MusicEventListener>();
			synchronized (lock) {
				for (String key : listeners.keySet()) {
					MusicEventListener listener = listeners.get(key);
					listenersCopy.add(listener);
				}				
			}
			boolean queued = false;
			synchronized (lock) {
				if (queueing) {
					// While queueing, the event is stored rather than delivered; stopQueueing replays
					// it later. Under the lock, as stopQueueing replays and clears the queue.
					queuedEvents.add(event);
					queued = true;
				}
			}
			if (!queued) {
				for (MusicEventListener listener : listenersCopy) {
					try {
						listener.onMusicEvent(event);							
					} catch (Throwable e) {
						ErrorReporter.report(e);
					}
				}
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
			return;
		}
	}

	public static void unregisterListener(String id) {
		removeListener(id, false);
	}

	public static void addListener(String id, MusicEventListener listener) {
		synchronized (lock) {
			listeners.containsKey(id);
			listeners.put(id, listener);
		}
	}
	
	public static void removeListener(String id, boolean silent) {
		synchronized (lock) {
			MusicEventListener removed = listeners.remove(id);
			if (removed == null) {
				if (!silent) {
					Log.error("None to remove: " + id);
				}
			}				
		}
	}

	public static void startQueueing() {
		queueing = true;
	}

	public static void stopQueueing() {
		// Cleared before the replay so that each replayed post delivers rather than queueing
		// again; Java locks are reentrant, so post's own synchronized blocks do not block here.
		queueing = false;
		synchronized (lock) {
			for (MusicEvent event : queuedEvents) {
				try {
					post(event);					
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
			}				
			queuedEvents.clear();
		}
	}

}
