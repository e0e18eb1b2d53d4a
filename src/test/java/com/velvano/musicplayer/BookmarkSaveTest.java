/*
 * Checks that saving a bookmark needs a playing position, asks for an optional name, and stores
 * that name with the position in music_bookmark. A 100 s file is played for 3 s through the File
 * Browser before the save.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BookmarkSaveTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void saveAsksForANameAndStoresThePosition() throws Exception {
		// 1600000 bytes lasts 100 s, so the file cannot end during the test.
		AppStart.boot(BrowserSteps.music(music, 1600000, "Album1/a.mp3"));
		AppStart.step("tap:Bookmarks");
		AppStart.step("tap:Save Bookmark");
		String screen = AppStart.screenWith("dialog:");
		// Nothing has played yet, so Save Bookmark only shows a note.
		assertTrue(screen, screen.contains("dialog: Note | There is no position to save. | OK\n"));
		// Closes the note, plays a.mp3 for 3 s, and returns to Save Bookmark.
		for (String step : "tap:OK;tap:Menu;tap:File Browser;tap:sdcard;tap:Album1;tap:a.mp3;wait:3000;tap:Menu;tap:Bookmarks;tap:Save Bookmark".split(";")) {
			AppStart.step(step);
		}
		screen = AppStart.screenWith("dialog:");
		assertTrue(screen, screen.contains("dialog: (Optional) Name Bookmark | Cancel | OK\n"));
		AppStart.step("type:first");
		screen = AppStart.screenWith("first [Current]");
		// The new bookmark is marked [Current] and shows about 3 s of progress.
		assertTrue(screen, screen.contains("middle: Bookmark Search | Save Bookmark | first [Current] [a.mp3] Progress: 3."));
		List<LinkedHashMap> rows = DbManager.openDatabase().queryAll("select * from music_bookmark");
		assertEquals(1, rows.size());
		assertEquals("first", rows.get(0).get("name"));
		long ms = (Long) rows.get(0).get("ms");
		// The stored ms may run at most half a second past the 3 s played.
		assertTrue("ms " + ms, ms >= 3000 && ms < 3500);
	}
}
