/*
 * Starts a.mp3 from the file browser and searches for b. It checks that the search leaves the
 * player's file walker where it was, and that tapping the result opens Album1 in the file browser
 * and plays b.mp3.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchResultPlayTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void aResultOpensInTheFileBrowserAndPlays() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3"));
		for (String step : "tap:File Browser;tap:sdcard;tap:Album1;tap:a.mp3;wait:2000;tap:Menu;tap:Search".split(";")) AppStart.step(step);
		TrackManager tracks = (TrackManager) PlaybackNotifier.getTrackManager();
		// Recorded before the search, to be compared once the results appear.
		File playing = tracks.getFileWalker().getCurrent();
		AppStart.step("type:b");
		AppStart.screenWith("| b.mp3");
		// The search walks a copy of the navigator: the player's stays where it was.
		assertEquals(playing, tracks.getFileWalker().getCurrent());
		AppStart.step("tap:b.mp3");
		String screen = AppStart.screenWith("bottom: Back");
		// The browser lists Album1's a.mp3 and b.mp3 above the Back bar.
		assertTrue(screen, screen.contains(" | Follow | a.mp3 | b.mp3\nbottom: Back\n"));
		assertTrue(screen, screen.contains("player: Playing at "));
		assertEquals("b.mp3", tracks.currentFile.getName());
	}
}
