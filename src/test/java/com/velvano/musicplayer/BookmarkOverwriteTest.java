/*
 * Checks that Overwrite replaces the bookmark's stored position with the current one. The bookmark
 * is saved at about 3 s and overwritten after 5 s more play. The label and the stored ms must then
 * both show about 8 s.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;


import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BookmarkOverwriteTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void overwriteMovesTheBookmarkToTheCurrentPosition() throws Exception {
		BrowserSteps.saveFirstBookmark(music);
		AppStart.step("wait:5000");
		AppStart.step("tap:first [Current]");
		AppStart.step("tap:Overwrite");
		// The label's progress begins with 8, which matches the database value checked below.
		String screen = AppStart.screenWith("Progress: 8.");
		assertTrue(screen, screen.contains("| first [Current] [a.mp3] Progress: 8."));
		long ms = (Long) DbManager.openDatabase().queryAll("select ms from music_bookmark").get(0).get("ms");
		assertTrue("ms " + ms, ms >= 8000 && ms < 9000);
	}
}
