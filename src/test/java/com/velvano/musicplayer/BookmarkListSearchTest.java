/*
 * Checks the Bookmarks list order and labels, and that typing filters the list by name. A second
 * bookmark with an empty name is saved after "first". The list is then matched with regular
 * expressions in which [^|]* skips the changing progress text.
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
public class BookmarkListSearchTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void theListShowsBookmarksAndSearchMatchesTheirNames() throws Exception {
		BrowserSteps.saveFirstBookmark(music);
		AppStart.step("tap:Save Bookmark");
		// An empty name is typed, so this bookmark is shown under its file's name.
		AppStart.step("type:");
		AppStart.screenWith("| a.mp3 Progress");
		AppStart.step("tap:Menu");
		AppStart.step("tap:Bookmarks");
		String screen = AppStart.screenWith("| first [Current]");
		// Newest first; a bookmark without a name shows its file's.
		assertTrue(screen, screen.matches("(?s).*\nmiddle: Bookmark Search \\| Save Bookmark \\| a\\.mp3 Progress: [^|]* \\| first \\[Current\\] \\[a\\.mp3\\] Progress: [^|]*\n.*"));
		// Typed text appears as the first row, and only bookmarks whose name matches "fir" stay
		// listed.
		AppStart.step("type:fir");
		screen = AppStart.screenWith("middle: fir |");
		assertTrue(screen, screen.matches("(?s).*\nmiddle: fir \\| Bookmark Search \\| Save Bookmark \\| first \\[Current\\] \\[a\\.mp3\\] Progress: [^|]*\n.*"));
	}
}
