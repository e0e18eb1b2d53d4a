/*
 * Plays two songs through the file browser, then opens History Search and checks that both plays
 * are listed, newest first, each with a progress percentage and an age in minutes.
 */
package com.velvano.musicplayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HistoryListTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void historyListsPlaysNewestFirstWithProgressAndAge() throws Exception {
		AppStart.boot(BrowserSteps.music(music, 1600000, "Album1/a.mp3", "Album1/b.mp3"));
		// a.mp3 plays for 2 s, then Next moves to b.mp3, which plays 2 s before the history is
		// opened.
		for (String step : "tap:File Browser;tap:sdcard;tap:Album1;tap:a.mp3;wait:2000;tap:Next;wait:2000;tap:Menu;tap:History;tap:History Search".split(";")) {
			AppStart.step(step);
		}
		String screen = AppStart.screenWith("| a.mp3 Progress");
		// One row's pattern, used for both songs; the optional s accepts both Minute and Minutes.
		String row = "Progress: \\d+\\.\\d%\u2014\\d+\\.\\d Minutes? ago";
		assertTrue(screen, screen.matches("(?s).*\nmiddle: History Search \\| Search Full Path \\| b\\.mp3 " + row + " \\| a\\.mp3 " + row + "\n.*"));
	}
}
