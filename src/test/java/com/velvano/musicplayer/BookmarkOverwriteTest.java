package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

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
public class BookmarkOverwriteTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void overwriteMovesTheBookmarkToTheCurrentPosition() throws Exception {
		Files.write(new File(music.newFolder("Album1"), "a.mp3").toPath(), new byte[1600000]);
		AppStart.boot(music.getRoot().getPath());
		for (String step : "tap:File Browser;tap:sdcard;tap:Album1;tap:a.mp3;wait:3000;tap:Menu;tap:Bookmarks;tap:Save Bookmark;type:first".split(";")) {
			AppStart.step(step);
		}
		AppStart.screenWith("first [Current]");
		AppStart.step("wait:5000");
		AppStart.step("tap:first [Current]");
		AppStart.step("tap:Overwrite");
		String screen = AppStart.screenWith("Progress: 8.");
		assertTrue(screen, screen.contains("| first [Current] [a.mp3] Progress: 8."));
		long ms = (Long) DbManager.openDatabase().queryAll("select ms from music_bookmark").get(0).get("ms");
		assertTrue("ms " + ms, ms >= 8000 && ms < 9000);
	}
}
