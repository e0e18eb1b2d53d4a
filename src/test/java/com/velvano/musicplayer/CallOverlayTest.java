/*
 * Checks that the screen-off overlay is kept hidden during a phone call, both when a call rings
 * before the screen goes off and when a call is answered while the overlay shows. Call states are
 * set through Robolectric's shadow TelephonyManager, and the overlay service's visibility is
 * polled.
 */
package com.velvano.musicplayer;

import android.telephony.TelephonyManager;

import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CallOverlayTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/**
	 * Settles the app up to ten times while the overlay is visible, and returns true once it is
	 * hidden.
	 */
	private static boolean hiddenSoon() throws Exception {
		for (int i = 0; i < 10 && LockScreenTextService.instance.isVisible(); i++) AppStart.settle();
		return !LockScreenTextService.instance.isVisible();
	}

	@Test
	public void theOverlayStaysHiddenDuringACall() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3"));
		ShadowTelephonyManager phone = shadowOf(AppStart.activity.getSystemService(TelephonyManager.class));
		// A call rings, then the screen goes off.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppStart.step("screen:off");
		assertTrue(hiddenSoon());
		// With the call over, turning the screen on and off again brings the overlay back.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppStart.step("screen:on");
		AppStart.step("screen:off");
		// The overlay shows the current file and its controls, here a.mp3 with Play.
		assertTrue(AppStart.screen(), AppStart.screen().contains("overlay: a.mp3 | Play | Stop | Prev | Next\n"));
		// A call is answered while the overlay shows.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Going off-hook hides the overlay with no change of screen state.
		assertTrue(hiddenSoon());
		assertFalse(AppStart.screen().contains("overlay:"));
	}
}
