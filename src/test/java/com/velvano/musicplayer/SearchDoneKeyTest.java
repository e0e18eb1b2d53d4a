/*
 * Types into search and checks two things: the first search matches titles, and once Search Full
 * Path has been chosen, later typing searches full paths.
 */
package com.velvano.musicplayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchDoneKeyTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void doneSearchesByTitleThenInTheLastModeChosen() throws Exception {
		AppStart.boot(BrowserSteps.music(music, 16000, "Album/song.mp3", "Album/other.mp3"));
		AppStart.step("tap:Search");
		// "song" matches song.mp3 by its title and leaves out other.mp3.
		AppStart.step("type:song");
		String screen = AppStart.screenWith("| song.mp3");
		assertTrue(screen, screen.contains("middle: song | Search Title | Search Full Path | song.mp3\n"));
		AppStart.step("tap:Search Full Path");
		AppStart.screenWith("/sdcard/Album/song.mp3");
		// "Album/o" can match only part of a path, so finding other.mp3 shows that full-path mode
		// stayed on.
		AppStart.step("type:Album/o");
		screen = AppStart.screenWith("other.mp3");
		assertTrue(screen, screen.contains("middle: Album/o | Search Title | Search Full Path | /sdcard/Album/other.mp3\n"));
	}
}
