/*
 * Checks that Follow starts on, that tapping it toggles FileBrowserScreen.followEnabled, and that
 * turning it on brings the list back to the playing file's folder. b.mp3 in Album1 plays while the
 * list shows Album2. Later, with Follow off, a.mp3 is played from the history while the list stays
 * on Album2.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.search.FileBrowserScreen;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserFollowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void followKeepsTheListOnThePlayingFile() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album2/d.mp3", "Album2/e.mp3"));
		// Plays b.mp3, then browses away to Album2 while it plays.
		for (String step : new String[]{"tap:File Browser", "tap:sdcard", "tap:Album1", "tap:b.mp3", "tap:Up", "tap:Album2"}) {
			AppStart.step(step);
		}
		until("Follow | d.mp3 | e.mp3\n");
		// Moving the list by hand does not turn Follow off.
		assertTrue(FileBrowserScreen.followEnabled);
		AppStart.step("tap:Follow");
		assertFalse(FileBrowserScreen.followEnabled);
		// Turning Follow on brings the list to the playing file.
		AppStart.step("tap:Follow");
		// The list returns to Album1, which holds the playing b.mp3.
		until("Follow | a.mp3 | b.mp3\n");
		assertTrue(FileBrowserScreen.followEnabled);
		// Off, a file played from the history leaves the list where it is.
		for (String step : new String[]{"tap:Follow", "tap:Up", "tap:Album2", "tap:a.mp3", "wait:1000"}) {
			AppStart.step(step);
		}
		until("player: Playing");
		// The player reports Album1/a.mp3, but the list keeps showing Album2.
		assertEquals("/sdcard/Album1/a.mp3", PlayerHolder.getInstance().getUi().nextFile(false).getPath());
		assertTrue(AppStart.screen().contains("Follow | d.mp3 | e.mp3\n"));
	}
}
