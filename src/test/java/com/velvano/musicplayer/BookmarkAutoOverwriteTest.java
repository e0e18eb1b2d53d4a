/*
 * Checks that turning Auto Overwrite on makes the saved bookmark follow the playing position, and
 * that turning it off freezes the position. The single row of music_bookmark is read straight from
 * the database after each change.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.LinkedHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BookmarkAutoOverwriteTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void autoOverwriteFollowsThePlayUntilTurnedOff() throws Exception {
		BrowserSteps.saveFirstBookmark(music);
		AppStart.step("tap:first [Current]");
		AppStart.step("tap:Auto Overwrite OFF");
		assertTrue(AppStart.screenWith("Auto Overwrite ON").contains("| Auto Overwrite ON |"));
		// The flag is stored as a number, 1 for on and 0 for off.
		assertEquals(1L, bookmark().get("auto_overwrite"));
		long saved = (Long) bookmark().get("ms");
		// Polls in half-second steps, 40 at most (20 s), until the stored ms is at least 2000 past
		// its value when the option was turned on.
		for (int i = 0; i < 40 && (Long) bookmark().get("ms") < saved + 2000; i++) AppStart.step("wait:500");
		assertTrue(bookmark().toString(), (Long) bookmark().get("ms") >= saved + 2000);
		AppStart.step("tap:Auto Overwrite ON");
		assertTrue(AppStart.screenWith("Auto Overwrite OFF").contains("| Auto Overwrite OFF |"));
		assertEquals(0L, bookmark().get("auto_overwrite"));
		saved = (Long) bookmark().get("ms");
		// Three seconds pass, and the stored ms must not change while the option is off.
		for (int i = 0; i < 6; i++) AppStart.step("wait:500");
		assertEquals(saved, bookmark().get("ms"));
	}

	/**
	 * Only one bookmark is ever saved here, so row 0 is that bookmark. Number columns come back as
	 * Long, which is why callers cast.
	 */
	private static LinkedHashMap bookmark() throws Exception {
		return DbManager.openDatabase().queryAll("select * from music_bookmark").get(0);
	}
}
