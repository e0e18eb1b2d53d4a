/*
 * Checks that the bookmark screen's Load button, and the top bar's first button after Stop, both
 * restart playback at the bookmark's saved position. The bookmark is saved at about 3 s, and each
 * load is preceded by 5 s of further play. A position back in [3000, 4000) therefore proves that
 * playback jumped back to the bookmark.
 */
package com.velvano.musicplayer;

import android.widget.TextView;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;


import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BookmarkLoadTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void loadAndTheTopBarsLoadPlayFromTheBookmark() throws Exception {
		BrowserSteps.saveFirstBookmark(music);
		// Play moves on to about 8 s, well past the saved 3 s.
		AppStart.step("wait:5000");
		AppStart.step("tap:first [Current]");
		AppStart.screenWith("Auto Overwrite OFF");
		AppStart.step("tap:Load");
		assertPlaysFromTheBookmark();
		// Leaves the player screen, so the same bookmark can be selected again.
		AppStart.step("key:BACK");
		AppStart.screenWith("bottom: Menu");
		AppStart.step("wait:5000");
		AppStart.step("tap:first [Current]");
		AppStart.step("tap:Stop");
		// Once stopped, the top bar's first button reads Load instead of its play label.
		String screen = AppStart.screenWith("top: Load | Stop");
		assertTrue(screen, screen.contains("top: Load | Stop | Prev | Next\n"));
		// The button is found by its view id and tapped directly.
		ActivityUtil.tap((TextView) ViewBuilder.getView("top_PlaybackNotifier_parent_Play", true));
		assertPlaysFromTheBookmark();
	}

	/**
	 * Waits for the player screen, then requires play within one second after the bookmark's 3 s.
	 */
	private static void assertPlaysFromTheBookmark() throws Exception {
		String screen = AppStart.screenWith("bottom: Back");
		assertTrue(screen, screen.contains("player: Playing at "));
		int at = PlayerHolder.getPosition();
		assertTrue("at " + at, at >= 3000 && at < 4000);
	}
}
