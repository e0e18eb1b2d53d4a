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
public class BasicControlsCrossTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void seekingPastEitherEndCrossesIntoTheNeighbouringSong() throws Exception {
		// Three files in one album give b a neighbour on each side.
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album1/c.mp3"));
		BrowserSteps.playThenOpen("Basic Controls", "sdcard", "Album1", "b.mp3");
		until("| Fast Forward | b.mp3 |");
		// Before b's start: the end of a, 1.5 s before it.
		AppStart.step("hold:Reverse:700");
		until("| Fast Forward | a.mp3 |");
		long at = PlayerHolder.getPosition();
		assertTrue("at " + at, at > 6000 && at <= 8500);
		// The buttons are laid out anew on the song change, so the release is lost: a tap stops it.
		AppStart.step("tap:Reverse");
		// Past a's end: the start of b.
		AppStart.step("hold:Fast Forward:1700");
		until("| Fast Forward | b.mp3 |");
		AppStart.step("tap:Fast Forward");
		until("player: Playing");
		assertEquals("b.mp3", PlayerHolder.getInstance().getUi().nextFile(false).getName());
		// Crossing forward must land near b's start, not deep into it.
		assertTrue("at " + PlayerHolder.getPosition(), PlayerHolder.getPosition() < 3000);
	}
}
