/*
 * Boots the app with no music folder and checks that starting it requests audio focus with
 * AUDIOFOCUS_GAIN and abandons none. It then destroys the activity and checks that the listener
 * given up is the one that was registered.
 */
package com.velvano.musicplayer;

import android.app.Instrumentation;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioManager;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AudioFocusTest {

	@Test
	public void focusIsRequestedAtStartAndReleasedAtTheEnd() throws Exception {
		// An empty music path means /sdcard gets no link and nothing is decoded.
		AppStart.boot("");
		ShadowAudioManager audio = shadowOf(AppStart.activity.getSystemService(AudioManager.class));
		assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
		// Nothing abandoned before the destroy, so the abandonment checked after it comes from the
		// destroy.
		assertNull(audio.getLastAbandonedAudioFocusListener());
		// The system ends the activity.
		BrowserSteps.stepThatExits(() -> AppStart.onMain(() -> { new Instrumentation().callActivityOnDestroy(AppStart.activity); return null; }));
		assertNotNull(audio.getLastAbandonedAudioFocusListener());
		// The focus given up is the one requested.
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
	}
}
