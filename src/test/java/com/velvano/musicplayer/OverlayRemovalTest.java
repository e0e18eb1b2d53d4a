/*
 * Checks that Exit, tapped while the overlay is showing, stops the overlay service, and that
 * destroying the service removes the overlay's window.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OverlayRemovalTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void exitRemovesTheOverlayWindow() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3"));
		AppStart.step("screen:off");
		// Screen-off adds one overlay window.
		assertEquals(1, AppStart.onMain(AppStart::overlayRoots).size());
		AppStart.step("tap:Exit");
		// The second Exit tap runs through stepThatExits.
		BrowserSteps.stepThatExits(() -> { AppStart.step("tap:Exit"); return null; });
		LockScreenTextService service = LockScreenTextService.instance;
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The system then destroys the stopped service.
		AppStart.onMain(() -> { service.onDestroy(); return null; });
		// The window count is zero only after onDestroy has run.
		assertEquals(0, AppStart.onMain(AppStart::overlayRoots).size());
	}
}
