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
public class SearchDoneKeyTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void doneSearchesByTitleThenInTheLastModeChosen() throws Exception {
		File album = music.newFolder("Album");
		Files.write(new File(album, "song.mp3").toPath(), new byte[16000]);
		Files.write(new File(album, "other.mp3").toPath(), new byte[16000]);
		AppStart.boot(music.getRoot().getPath());
		AppStart.step("tap:Search");
		AppStart.step("type:song");
		String screen = AppStart.screenWith("| song.mp3");
		assertTrue(screen, screen.contains("middle: song | Search Title | Search Full Path | song.mp3\n"));
		AppStart.step("tap:Search Full Path");
		AppStart.screenWith("/sdcard/Album/song.mp3");
		AppStart.step("type:Album/o");
		screen = AppStart.screenWith("other.mp3");
		assertTrue(screen, screen.contains("middle: Album/o | Search Title | Search Full Path | /sdcard/Album/other.mp3\n"));
	}
}
