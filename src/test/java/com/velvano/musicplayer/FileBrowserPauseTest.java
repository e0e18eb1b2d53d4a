/*
 * Checks that tapping the playing file's row pauses it, and a second tap resumes in the same file.
 * The top bar's first button switches between Resume and Pause. The position is read before and
 * after each one-second wait to show that it freezes while paused and advances after resuming.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserPauseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tappingThePlayingFilePausesAndResumesIt() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album2/d.mp3"));
		for (String step : new String[]{"tap:File Browser", "tap:sdcard", "tap:Album1"}) {
			AppStart.step(step);
		}
		until("| a.mp3 | b.mp3\n");
		AppStart.step("tap:b.mp3");
		until("player: Playing");
		AppStart.step("wait:1000");
		// A second tap on the playing row pauses it.
		AppStart.step("tap:b.mp3");
		until("top: Resume | Stop | Prev | Next\n");
		long paused = PlayerHolder.getPosition();
		AppStart.step("wait:1000");
		// After a second of waiting, the player line still shows the exact position read at the
		// pause.
		assertTrue(AppStart.screen().endsWith("player: Paused at " + paused + " ms"));
		// A third tap on the same row resumes.
		AppStart.step("tap:b.mp3");
		until("top: Pause | Stop | Prev | Next\n");
		until("player: Playing");
		AppStart.step("wait:1000");
		long moved = PlayerHolder.getPosition() - paused;
		// One second of play must move the position by 900 to 1500 ms from the paused point.
		assertTrue("moved " + moved, moved >= 900 && moved <= 1500);
		// Resuming goes on in the same file, not from its start.
		assertEquals("/sdcard/Album1/b.mp3", PlayerHolder.getInstance().getUi().nextFile(false).getPath());
	}
}
