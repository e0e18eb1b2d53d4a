/*
 * Boots the app under a German default locale and checks what startup produces. It asserts the
 * three menu rows of the text screen, then checks that the music_session table holds exactly one
 * row, with a start but no end.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartTest {

	@Test
	public void startShowsTheMenuAndRecordsASession() throws Exception {
		// A phone set to German, whose numbers take a decimal comma.
		Locale.setDefault(Locale.GERMANY);
		AppStart.boot("");
		String screen = AppStart.screen();
		// Each expected row ends in a newline, so a row carrying extra buttons after Next would
		// not match.
		assertTrue(screen, screen.contains("top: Play | Stop | Prev | Next\n"));
		assertTrue(screen, screen.contains("middle: Basic Controls | File Browser | Search | History | Bookmarks | Song Information\n"));
		assertTrue(screen, screen.contains("bottom: Exit\n"));
		// queryAll returns each row as a map keyed by column name, so with one boot exactly one
		// row is expected.
		List<LinkedHashMap> sessions = DbManager.openDatabase().queryAll("select * from music_session");
		assertEquals(1, sessions.size());
		assertNotNull(sessions.get(0).get("session_start"));
		// The session stays open while the app is still running.
		assertNull(sessions.get(0).get("session_end"));
	}
}
