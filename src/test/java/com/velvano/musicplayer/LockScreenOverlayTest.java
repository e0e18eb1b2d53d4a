/*
 * Drives the lock-screen overlay. The activity is taken through a pause and resume, then the
 * screen-off receivers are counted. Screen-off shows the overlay with the current song and
 * buttons, its taps control the player, and screen-on hides it and removes its window. The step
 * helper waits for the expected overlay text after each action.
 */
package com.velvano.musicplayer;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LockScreenOverlayTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/**
	 * Runs one step, then settles up to 25 times until the screen has an overlay line equal to the
	 * expected text, and fails with the step and the screen if it never appears.
	 */
	private static void step(String step, String overlay) throws Exception {
		AppStart.step(step);
		for (int i = 0; i < 25 && !AppStart.screen().contains("overlay: " + overlay + "\n"); i++) AppStart.settle();
		assertTrue(step + "\n" + AppStart.screen(), AppStart.screen().contains("overlay: " + overlay + "\n"));
	}

	@Test
	public void theOverlayShowsWhileLockedAndFollowsThePlayer() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3"));
		// The user leaves the app and comes back: the screen's events still reach the activity once.
		Instrumentation phone = InstrumentationRegistry.getInstrumentation();
		AppStart.onMain(() -> {
			phone.callActivityOnPause(AppStart.activity);
			phone.callActivityOnStop(AppStart.activity);
			phone.callActivityOnRestart(AppStart.activity);
			phone.callActivityOnStart(AppStart.activity);
			phone.callActivityOnResume(AppStart.activity);
			return null;
		});
		// The count is taken right after the stop and restart, so a receiver registered a second
		// time on start would show up here.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
		AppStart.step("tap:Play");
		// With a.mp3 playing, the overlay's first button is Pause.
		step("screen:off", "a.mp3 | Pause | Stop | Prev | Next");
		step("tap:Pause", "a.mp3 | Resume | Stop | Prev | Next");
		// Next while paused moves on and stops.
		step("tap:Next", "b.mp3 | Play | Stop | Prev | Next");
		// Screen-on hides the overlay, and the activity's top bar shows Play because Next left
		// playback stopped.
		AppStart.step("screen:on");
		assertFalse(LockScreenTextService.instance.isVisible());
		assertFalse(AppStart.screen(), AppStart.screen().contains("overlay:"));
		assertTrue(AppStart.screen().contains("top: Play | Stop | Prev | Next\n"));
		// Unlocked, the overlay's window is gone, and the next screen-off adds just one.
		assertEquals(0, AppStart.onMain(AppStart::overlayRoots).size());
		step("screen:off", "b.mp3 | Play | Stop | Prev | Next");
		// Exactly one window after the second screen-off, so no window was left over from the
		// first.
		assertEquals(1, AppStart.onMain(AppStart::overlayRoots).size());
	}
}
