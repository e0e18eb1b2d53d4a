package com.velvano.musicplayer;

import android.app.Instrumentation;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioManager;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AudioFocusTest {

	@Test
	public void focusIsRequestedAtStartAndReleasedAtTheEnd() throws Exception {
		AppStart.boot("");
		ShadowAudioManager audio = shadowOf(AppStart.activity.getSystemService(AudioManager.class));
		assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
		assertNull(audio.getLastAbandonedAudioFocusListener());
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			// The system ends the activity.
			AppStart.onMain(() -> { new Instrumentation().callActivityOnDestroy(AppStart.activity); return null; });
		} catch (SecurityException exit) {
		} finally {
			System.setSecurityManager(null);
		}
		assertNotNull(audio.getLastAbandonedAudioFocusListener());
	}
}
