/*
 * Sends media keys to the app and checks the player state and the current song after each one.
 * Play-pause and the headset hook toggle playback, next and previous skip between songs, and a
 * volume key leaves the player as it was.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MediaKeysTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/**
	 * Sends one key, then settles up to 25 times until the player line shows the state and the
	 * file from nextFile(false) is named song. The assertions then fail with the screen if either
	 * never held.
	 */
	private void key(String key, String state, String song) throws Exception {
		AppStart.step("key:" + key);
		for (int i = 0; i < 25 && !(AppStart.screen().contains("player: " + state + " at ")
				&& PlaybackNotifier.getTrackManager().nextFile(false).getName().equals(song)); i++) AppStart.settle();
		String screen = AppStart.screen();
		assertTrue(key + "\n" + screen, screen.contains("player: " + state + " at "));
		assertEquals(key, song, PlaybackNotifier.getTrackManager().nextFile(false).getName());
	}

	@Test
	public void theMediaKeysPlayPauseAndSkip() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3"));
		// The first play-pause starts a.mp3, the first song in Album1.
		key("MEDIA_PLAY_PAUSE", "Playing", "a.mp3");
		key("MEDIA_PLAY_PAUSE", "Paused", "a.mp3");
		key("HEADSETHOOK", "Playing", "a.mp3");
		key("MEDIA_NEXT", "Playing", "b.mp3");
		key("MEDIA_PREVIOUS", "Playing", "a.mp3");
		key("HEADSETHOOK", "Paused", "a.mp3");
		// Other keys are not the player's.
		key("VOLUME_UP", "Paused", "a.mp3");
	}
}
