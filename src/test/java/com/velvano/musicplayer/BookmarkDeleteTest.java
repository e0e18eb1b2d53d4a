/*
 * Checks that Delete asks first, that No keeps the bookmark, and that confirming removes its row
 * from music_bookmark. The open screen then marks the entry [Deleted], and reopening Bookmarks
 * lists nothing.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BookmarkDeleteTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void deleteAsksThenRemovesTheBookmarkForGood() throws Exception {
		BrowserSteps.saveFirstBookmark(music);
		AppStart.step("tap:first [Current]");
		AppStart.step("tap:Delete");
		String screen = AppStart.screenWith("dialog:");
		assertTrue(screen, screen.contains("dialog: Delete? | Do you want to delete first | No | Delete\n"));
		// The row count proves that declining changed nothing in the database.
		AppStart.step("tap:No");
		assertEquals(1, DbManager.openDatabase().queryAll("select * from music_bookmark").size());
		AppStart.step("tap:Delete");
		// The dialog is awaited first, so the next tap on Delete lands on the dialog's button and
		// not on the screen's own button.
		AppStart.screenWith("dialog:");
		AppStart.step("tap:Delete");
		// The entry stays on the current screen as [Deleted] first until the screen is left.
		screen = AppStart.screenWith("[Deleted] first");
		assertTrue(screen, screen.contains("middle: Bookmark Search | Save Bookmark | [Deleted] first\n"));
		assertEquals(0, DbManager.openDatabase().queryAll("select * from music_bookmark").size());
		AppStart.step("tap:Menu");
		AppStart.step("tap:Bookmarks");
		// A fresh Bookmarks screen shows only the search and save rows.
		screen = AppStart.screenWith("middle: Bookmark Search | Save Bookmark\n");
		assertTrue(screen, screen.contains("middle: Bookmark Search | Save Bookmark\n"));
	}
}
