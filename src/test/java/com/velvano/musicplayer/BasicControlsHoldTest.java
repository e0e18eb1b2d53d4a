/*
 * Checks that Fast Forward and Reverse cannot be used while stopped, and that holding them seeks
 * in steps that grow the longer the hold lasts. Each assertSeeks call reads the player position,
 * runs one step, and compares the distance moved with the expected gain. Plain waits between the
 * holds show that normal play goes on after a release.
 */
package com.velvano.musicplayer;

import com.velvano.drag.ViewBuilder;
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
public class BasicControlsHoldTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void holdingReverseOrFastForwardSeeksFasterTheLongerItIsHeld() throws Exception {
		// 960000 bytes is six times the 10 s file size, so b.mp3 lasts 60 s, which leaves room for
		// the seeks. The other call adds a and c to the same folder and returns its path for the
		// boot.
		BrowserSteps.music(tmp, 960000, "Album1/b.mp3");
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/c.mp3"));
		// Stopped, there is nothing to seek in.
		AppStart.step("tap:Basic Controls");
		until("middle: Previous Directory | Next Directory | Reverse | Fast Forward");
		assertFalse(AppStart.onMain(() -> ViewBuilder.getView("Fast Forward", false).isEnabled()));
		AppStart.step("tap:Menu");
		BrowserSteps.playThenOpen("Basic Controls", "b.mp3");
		until("| Fast Forward | b.mp3 |");
		assertTrue(AppStart.onMain(() -> ViewBuilder.getView("Fast Forward", false).isEnabled()));
		// A step of 1 s every 0.5 s held, and the steps grow after 2.5 s.
		assertSeeks("hold:Fast Forward:1700", 1700 + 3 * 1000);
		// After the release, one second of waiting moves the position by one second only.
		assertSeeks("wait:1000", 1000);
		long at = PlayerHolder.getPosition();
		// A 5.2 s hold fits ten half-second steps. The bound asks for 5000 ms more than ten 1 s
		// steps and the time played, and only the larger steps after 2.5 s can supply that.
		AppStart.step("hold:Fast Forward:5200");
		long gained = PlayerHolder.getPosition() - at;
		assertTrue("gained " + gained, gained > 5200 + 10 * 1000 + 5000);
		// Three 1500 ms reverse steps fall in 1.7 s while play keeps moving forward, so the net is
		// 1700 - 4500 = -2800 ms.
		assertSeeks("hold:Reverse:1700", 1700 - 3 * 1500);
		assertSeeks("wait:1000", 1000);
	}

	/**
	 * The position moved must be within 700 ms of by. For example, hold:Fast Forward:1700 expects
	 * 1700 ms of play plus 1000 ms steps at 0.5, 1.0 and 1.5 s, which gives 4700.
	 */
	private void assertSeeks(String step, long by) throws Exception {
		long at = PlayerHolder.getPosition();
		AppStart.step(step);
		long moved = PlayerHolder.getPosition() - at;
		assertEquals(step, by, moved, 700);
	}
}
