/*
 * Puts Album/ in the search box directly and taps Search Full Path. Every file under Album must be
 * listed by its full path, notes.txt included, while Other/tune.mp3 is left out.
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
public class SearchFullPathTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void searchFullPathMatchesThePathOfEveryFile() throws Exception {
		BrowserSteps.music(music, 16000, "Album/song.mp3");
		BrowserSteps.music(music, 100, "Album/notes.txt");
		AppStart.boot(BrowserSteps.music(music, 16000, "Other/tune.mp3"));
		AppStart.step("tap:Search");
		AppStart.screenWith("Search Full Path");
		// The text is set on the main thread, and the button tap that follows runs the search.
		AppStart.onMain(() -> { ((TextView) ViewBuilder.findView("searchBox")).setText("Album/"); return null; });
		AppStart.step("tap:Search Full Path");
		String screen = AppStart.screenWith("song.mp3");
		// notes.txt is listed before song.mp3, and the .txt file appears because this mode matches
		// the paths of all files.
		assertTrue(screen, screen.contains("middle: Album/ | Search Title | Search Full Path | /sdcard/Album/notes.txt | /sdcard/Album/song.mp3\n"));
	}
}
