/*
 * Puts an uppercase S in the search box and taps Search Title, then checks that only song.mp3 is
 * found. The match ignores case, other.mp3 has no s, and notes.txt matches but is left out by
 * extension.
 */
package com.velvano.musicplayer;

import android.widget.TextView;

import com.velvano.drag.ViewBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchTitleTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void searchTitleFindsMusicFilesByNameIgnoringCase() throws Exception {
		BrowserSteps.music(music, 16000, "Album/song.mp3", "Album/other.mp3");
		// Its name matches too, but the extension filter leaves it out.
		AppStart.boot(BrowserSteps.music(music, 100, "Album/notes.txt"));
		AppStart.step("tap:Search");
		AppStart.screenWith("Search Full Path");
		// Set directly on the main thread, so the search runs from the Search Title tap.
		AppStart.onMain(() -> { ((TextView) ViewBuilder.findView("searchBox")).setText("S"); return null; });
		AppStart.step("tap:Search Title");
		String screen = AppStart.screenWith("song.mp3");
		// Only one result follows the two buttons.
		assertTrue(screen, screen.contains("middle: S | Search Title | Search Full Path | song.mp3\n"));
	}
}
