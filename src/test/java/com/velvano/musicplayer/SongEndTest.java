/*
 * Plays a.mp3 to its end and checks that b.mp3 then plays by itself, with Pause shown first on the
 * top bar.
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
public class SongEndTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void theNextSongPlaysWhenOneEnds() throws Exception {
		BrowserSteps.music(music, 48000, "Album1/a.mp3");
		AppStart.boot(BrowserSteps.music(music, "Album1/b.mp3"));
		AppStart.step("tap:Play");
		for (int i = 0; i < 25 && !AppStart.screen().contains("player: Playing"); i++) AppStart.settle();
		// a.mp3 comes first in Album1, so Play starts it.
		assertEquals("a.mp3", PlaybackNotifier.getTrackManager().nextFile(false).getName());
		// a.mp3 lasts 3000 ms.
		AppStart.step("wait:3500");
		// Settles up to 25 times until b.mp3 is current and playing. The extra 500 ms beyond
		// a.mp3's length leaves time for its end to be handled.
		for (int i = 0; i < 25 && !(PlaybackNotifier.getTrackManager().nextFile(false).getName().equals("b.mp3") && AppStart.screen().contains("player: Playing at ")); i++) AppStart.settle();
		String screen = AppStart.screen();
		assertTrue(screen, screen.startsWith("top: Pause | Stop | Prev | Next\n") && screen.contains("player: Playing at "));
		assertEquals("b.mp3", PlaybackNotifier.getTrackManager().nextFile(false).getName());
	}
}
