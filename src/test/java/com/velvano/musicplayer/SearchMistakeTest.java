package com.velvano.musicplayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchMistakeTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void anEmptyResultSaysWhy() throws Exception {
		File album = music.newFolder("Album");
		Files.write(new File(album, "song.mp3").toPath(), new byte[16000]);
		Files.write(new File(album, "notes.txt").toPath(), new byte[100]);
		AppStart.boot(music.getRoot().getPath());
		// Nothing typed, and nothing played yet.
		AppStart.step("tap:History");
		AppStart.step("tap:History Search");
		String screen = AppStart.screenWith("dialog:");
		assertTrue(screen, screen.contains("dialog: Notice | No result for blank search | OK\n"));
		AppStart.step("tap:OK");
		AppStart.step("tap:Menu");
		AppStart.step("tap:Search");
		AppStart.step("type:notes");
		screen = AppStart.screenWith("dialog:");
		assertTrue(screen, screen.contains("dialog: Notice | No results for search 'notes' | OK\n"));
	}
}
