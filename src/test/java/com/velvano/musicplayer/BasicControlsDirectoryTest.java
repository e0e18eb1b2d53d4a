/*
 * Checks that Previous Directory and Next Directory move playback to the first song of the
 * neighbouring folder, whichever song of the current folder is playing. Three albums of two 10 s
 * files each are written under a temporary folder before boot. e.mp3 in Album2 is played from the
 * File Browser, and then each tap is followed by a wait for the new title and a check of the file
 * the player reports. The expected path goes Album1/a, Album2/d, Album3/g and back to Album2/d.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BasicControlsDirectoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void previousAndNextDirectoryMovePlaybackToTheNeighbouringFolder() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album2/d.mp3", "Album2/e.mp3", "Album3/g.mp3", "Album3/h.mp3"));
		BrowserSteps.playThenOpen("Basic Controls", "sdcard", "Album2", "e.mp3");
		// The Basic Controls row must name e.mp3 and its folder before any tap, so each later
		// title change comes from a button.
		until("middle: Previous Directory | Next Directory | Reverse | Fast Forward | e.mp3 | /sdcard/Album2");
		AppStart.step("tap:Previous Directory");
		// The name is matched with its separators so that it cannot match inside another row's
		// text.
		until("| a.mp3 |");
		assertPlaying("Album1/a.mp3");
		AppStart.step("tap:Next Directory");
		until("| d.mp3 |");
		assertPlaying("Album2/d.mp3");
		AppStart.step("tap:Next Directory");
		until("| g.mp3 |");
		assertPlaying("Album3/g.mp3");
		// From a song past a folder's first, Previous Directory still leaves the folder.
		AppStart.step("tap:Previous Directory");
		until("| d.mp3 |");
		assertPlaying("Album2/d.mp3");
	}

	/**
	 * Waits for the player line to read Playing, then compares the file reported by
	 * nextFile(false) with the expected file under the temporary root. Both sides are made
	 * canonical first, so two spellings of the same path still count as equal.
	 */
	private void assertPlaying(String path) throws Exception {
		until("player: Playing at");
		File playing = PlayerHolder.getInstance().getUi().nextFile(false);
		assertEquals(new File(tmp.getRoot(), path).getCanonicalFile(), playing.getCanonicalFile());
	}
}
