/*
 * Walks the playback top bar through each of its buttons. After every tap it checks the bar's
 * labels, the player's state line and the name of the song the track manager points at. The
 * sequence covers play, pause, resume, skipping both ways, stop and restart. It ends with Next
 * while paused, which leaves the player stopped on the next song.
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
public class PlaybackTopBarTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/** Taps a top-bar button (each acts in one tap), then checks the bar, the player and its song. */
	private void tap(String button, String bar, String state, String song) throws Exception {
		AppStart.step("tap:" + button);
		// Settles up to 25 times until the bar, the state and the song all match. The assertions
		// after it show the screen if the wait ran out.
		for (int i = 0; i < 25 && !(AppStart.screen().startsWith("top: " + bar + "\n") && AppStart.screen().contains("player: " + state + " at ")
				&& PlaybackNotifier.getTrackManager().nextFile(false).getName().equals(song)); i++) AppStart.settle();
		String screen = AppStart.screen();
		assertTrue(button + "\n" + screen, screen.startsWith("top: " + bar + "\n") && screen.contains("player: " + state + " at "));
		assertEquals(button, song, PlaybackNotifier.getTrackManager().nextFile(false).getName());
	}

	@Test
	public void theTopBarButtonsChangeWhatPlays() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3"));
		// a.mp3 is the first song in Album1, so the first Play starts it.
		tap("Play", "Pause | Stop | Prev | Next", "Playing", "a.mp3");
		tap("Pause", "Resume | Stop | Prev | Next", "Paused", "a.mp3");
		tap("Resume", "Pause | Stop | Prev | Next", "Playing", "a.mp3");
		tap("Next", "Pause | Stop | Prev | Next", "Playing", "b.mp3");
		tap("Prev", "Pause | Stop | Prev | Next", "Playing", "a.mp3");
		// Stop keeps a.mp3 as the current song, so the next Play starts it again.
		tap("Stop", "Play | Stop | Prev | Next", "Stopped", "a.mp3");
		tap("Play", "Pause | Stop | Prev | Next", "Playing", "a.mp3");
		// Next while paused moves on but stays stopped, as refreshNotification says.
		tap("Pause", "Resume | Stop | Prev | Next", "Paused", "a.mp3");
		tap("Next", "Play | Stop | Prev | Next", "Stopped", "b.mp3");
	}
}
