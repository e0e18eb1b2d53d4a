/*
 * Checks the notice dialog shown when a search finds nothing. The two cases are a blank History
 * Search before anything has been played, and a title search for notes, which matches only a text
 * file.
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
public class SearchMistakeTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void anEmptyResultSaysWhy() throws Exception {
		BrowserSteps.music(music, 16000, "Album/song.mp3");
		AppStart.boot(BrowserSteps.music(music, 100, "Album/notes.txt"));
		// Nothing typed, and nothing played yet.
		AppStart.step("tap:History");
		AppStart.step("tap:History Search");
		String screen = AppStart.screenWith("dialog:");
		// The blank search uses the singular "result", while a typed search says "results" and
		// quotes the text.
		assertTrue(screen, screen.contains("dialog: Notice | No result for blank search | OK\n"));
		AppStart.step("tap:OK");
		AppStart.step("tap:Menu");
		AppStart.step("tap:Search");
		// notes.txt matches by name but is not a music file, so the search has no results.
		AppStart.step("type:notes");
		screen = AppStart.screenWith("dialog:");
		assertTrue(screen, screen.contains("dialog: Notice | No results for search 'notes' | OK\n"));
	}
}
