/*
 * Test helper that drives the GUI by polling for visible text or view ids and then tapping the
 * match. openScreen and openItem first wait up to 25 s for the text, then look up the TextView
 * again with short retries and tap it. A song selection also polls the player until the file it
 * reports changes, giving up after 5 s. Every wait sleeps between checks and throws a plain
 * Exception when it runs out of time.
 */
package com.velvano.musicplayer;

import android.widget.TextView;

import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.util.PerformanceTimer;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.sybelix.util.Log;

import java.io.File;

public class GuiTestHelper {
	static int timeoutMs = 200;

	public static void openFileBrowser() throws Exception {
		openScreen("File Browser");
	}

    private static void tapView(TextView view) throws Exception {
		ActivityUtil.tap(view);
    }

	// waits until the player no longer reports the given file as its current one
	private static void waitForCurrentFile(PlayerControls controls, File fileBeforeTap) throws Exception {
		PerformanceTimer timer = PerformanceTimer.begin();
		while (true) {
			File actualNext = controls.nextFile(true);
			if (!actualNext.equals(fileBeforeTap)) {
				break;
			}
			Log.sleep(10);
			if (timer.elapsedMillis() > 5000) {
				throw new Exception("Waited too long");
			}
		}
	}

	public static void openScreen(String name) throws Exception {
		openItem(name, null);
	}

	/**
	 * itemName is passed as the text type to both the wait and the tap lookup; openScreen passes
	 * null for it.
	 */
	public static void openItem(String screenName, String itemName) throws Exception {
		waitForText(screenName, itemName);
		tapItem(screenName, itemName, false);
	}

	private static void findAndTapView(String text, String className, String viewId, boolean isSongSelect) throws Exception {
		File fileBeforeTap = null;
		if (isSongSelect) {
			PlayerControls trackManager = PlaybackNotifier.getTrackManager();
			if (trackManager != null) {
				fileBeforeTap = trackManager.nextFile(true);
			}
		}
		// Makes up to 12 lookups with 100 ms sleeps between them, about 1.1 s in all, because the
		// throw fires only once retries has reached 11.
		int retries = 0;
		TextView availableView;
		while (true) {
			if (viewId != null) {
				availableView = (TextView) ViewBuilder.getView(viewId, true);
			}
			else {
				availableView = ViewBuilder.findTextView(text, className);
			}
			if (availableView != null) {
				break;
			}
			if (retries > 10) {
				throw new Exception("Couldn't find: " + text);
			}
			retries++;
			Log.sleep(100);
		}

		tapView(availableView);
		if (isSongSelect) {
			// wait for track to be loaded.
			waitForCurrentFile(PlaybackNotifier.getTrackManager(), fileBeforeTap);
		}
	}

	private static void tapItem(String text, String textType, boolean isSongSelect) throws Exception {
		findAndTapView(text, textType, null, isSongSelect);
	}

	/**
	 * Waits up to 25 s, checking every 100 ms, for the view with viewId when one is given and for
	 * expectedText otherwise; it either returns true or throws.
	 */
	public static boolean waitForView(String expectedText, String textType, String viewId) throws Exception {
		long startMs = System.currentTimeMillis();
		while (viewId != null ? ViewBuilder.getView(viewId, true) == null : !ViewBuilder.hasText(expectedText, textType)) {
			long elapsedMs = System.currentTimeMillis() - startMs;
			if (elapsedMs > 25000) {
				String waitingFor = textType == null ? (viewId == null ? expectedText : viewId) : textType;
				throw new Exception("Waited too long for " + waitingFor);
			}
			Log.sleep(100);
		}
		return true;
	}

	static boolean waitForText(String expectedText, String textType) throws Exception {
		return waitForView(expectedText, textType, null);
	}
}
