/*
 * Routes each handled error by kind. Playback errors are logged and posted as music events, and in
 * debug mode any other error shows its stack trace in a dialog. Otherwise the error is logged, and
 * a DisplayException also shows its user message in a dialog. Dialogs use the static activity.
 */
package com.velvano.util;

import android.app.Activity;

import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.PlaybackException;
import com.velvano.drag.ActivityUtil;
import com.sybelix.util.ErrorHandler;
import com.sybelix.util.Log;

public class ErrorReporter implements ErrorHandler {
	public static Activity activity;
	public static int errorCount = 0;
	public static Throwable lastError = null;

	public static void logError(Throwable t) {
		String trace = Log.formatStackTrace(t);
		Log.info(trace);
	}

	@Override
	public void handle(Throwable t) {
		try {
			synchronized (ErrorReporter.class) {
				errorCount++;
			}
			lastError = t;
			String trace = Log.formatStackTrace(t);
			if (t instanceof PlaybackException) {
				Log.info(trace);
				MusicEvent event = MusicEvent.fromError((PlaybackException) t);
				MusicEventBus.post(event);
			} else if (Log.isDebug()) {
				Log.info(Log.formatStackTrace(t));
				ActivityUtil.showDialog(activity, "DEV MODE Error", "DEV MODE\n" + trace);
			} else {
				if (t instanceof DisplayException) {
					ActivityUtil.showDialog(activity, "Error", ((DisplayException) t).getUserMessage());
				}
				Log.info(trace);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
