package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SongEndTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void theNextSongPlaysWhenOneEnds() throws Exception {
		File album = music.newFolder("Album1");
		Files.write(new File(album, "a.mp3").toPath(), new byte[48000]);
		Files.write(new File(album, "b.mp3").toPath(), new byte[160000]);
		AppStart.boot(music.getRoot().getPath());
		AppStart.step("tap:Play");
		for (int i = 0; i < 25 && !AppStart.screen().contains("player: Playing"); i++) AppStart.settle();
		assertEquals("a.mp3", PlaybackNotifier.getTrackManager().nextFile(false).getName());
		// a.mp3 lasts 3000 ms.
		AppStart.step("wait:3500");
		for (int i = 0; i < 25 && !(PlaybackNotifier.getTrackManager().nextFile(false).getName().equals("b.mp3") && AppStart.screen().contains("player: Playing at ")); i++) AppStart.settle();
		String screen = AppStart.screen();
		assertTrue(screen, screen.startsWith("top: Pause | Stop | Prev | Next\n") && screen.contains("player: Playing at "));
		assertEquals("b.mp3", PlaybackNotifier.getTrackManager().nextFile(false).getName());
	}
}
