/*
 * Checks which file a fresh MusicActivity selects when the most recently played file has been
 * deleted. The test plays a, b and c in turn, each more than a second apart. It then removes c and
 * rebuilds the activity on the main thread. The selection must fall back to b.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartupSelectionTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/**
	 * Reads the name of the file the track manager returns from nextFile(false), and uses it as
	 * the current selection.
	 */
	private static String selected() throws Exception {
		return PlaybackNotifier.getTrackManager().nextFile(false).getName();
	}

	/** Taps, then waits for the top bar to follow: the player's state can change before its bar does. */
	private static void tap(String button, String bar) throws Exception {
		AppStart.step("tap:" + button);
		// Runs up to 25 settle rounds until the first slot of the top bar shows the expected
		// label: Pause while playing, Play once stopped.
		for (int i = 0; i < 25 && !AppStart.screen().startsWith("top: " + bar + " |"); i++) AppStart.settle();
		// If the bar never followed, this fails with the whole screen as its message.
		assertTrue(AppStart.screen(), AppStart.screen().startsWith("top: " + bar + " |"));
	}

	@Test
	public void startSelectsTheNewestPlayWhoseFileExists() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3", "Album1/b.mp3", "Album1/c.mp3"));
		// Plays a, then b, then c, each in its own second: plays are ordered by their time.
		tap("Play", "Pause");
		tap("Stop", "Play");
		for (String next : new String[]{"b.mp3", "c.mp3"}) {
			// 1100 ms rather than 1000 leaves a margin, so two plays never land in the same
			// second.
			Thread.sleep(1100);
			AppStart.step("tap:Next");
			// Next moves the selection from a to b, then from b to c, before each play.
			assertEquals(next, selected());
			tap("Play", "Pause");
			tap("Stop", "Play");
		}
		// c is now the newest play, but its file is gone.
		Files.delete(new File(music.getRoot(), "Album1/c.mp3").toPath());
		// The new activity selects again from the plays already recorded.
		AppStart.onMain(() -> Robolectric.buildActivity(MusicActivity.class).setup().get());
		// Waits while c is still selected, up to 25 rounds, before asserting.
		for (int i = 0; i < 25 && selected().equals("c.mp3"); i++) AppStart.settle();
		assertEquals("b.mp3", selected());
	}
}
