/*
 * Checks that the main menu's Exit asks for confirmation, then ends the process with status 0 and
 * closes the session row. The exit is caught by stepThatExits, so the test can go on and read
 * music_session.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.LinkedHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExitTest {

	@Test
	public void exitEndsTheSessionAndTheProcess() throws Exception {
		AppStart.boot("");
		AppStart.step("tap:Exit");
		// The first tap only opens the confirmation dialog.
		assertTrue(AppStart.screen().contains("dialog: SF Music Player 1.81 | Do you want to exit? | No | Exit"));
		// This tap hits the dialog's Exit button, and the status passed to System.exit is
		// returned.
		assertEquals(0, BrowserSteps.stepThatExits(() -> { AppStart.step("tap:Exit"); return null; }));
		LinkedHashMap session = DbManager.openDatabase().queryAll("select * from music_session").get(0);
		// The session row records an end time and the reason Exit.
		assertNotNull(session.get("session_end"));
		assertEquals("Exit", session.get("end_reason"));
	}
}
