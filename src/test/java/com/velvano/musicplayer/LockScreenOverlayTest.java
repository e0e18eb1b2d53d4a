package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LockScreenOverlayTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	private static void step(String step, String overlay) throws Exception {
		AppStart.step(step);
		for (int i = 0; i < 25 && !AppStart.screen().contains("overlay: " + overlay + "\n"); i++) AppStart.settle();
		assertTrue(step + "\n" + AppStart.screen(), AppStart.screen().contains("overlay: " + overlay + "\n"));
	}

	@Test
	public void theOverlayShowsWhileLockedAndFollowsThePlayer() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3"));
		AppStart.step("tap:Play");
		step("screen:off", "a.mp3 | Pause | Stop | Prev | Next");
		step("tap:Pause", "a.mp3 | Resume | Stop | Prev | Next");
		// Next while paused moves on and stops.
		step("tap:Next", "b.mp3 | Play | Stop | Prev | Next");
		AppStart.step("screen:on");
		assertFalse(LockScreenTextService.instance.isVisible());
		assertFalse(AppStart.screen(), AppStart.screen().contains("overlay:"));
		assertTrue(AppStart.screen().contains("top: Play | Stop | Prev | Next\n"));
	}
}
