/*
 * Plays a.mp3 for about 2 s and stops it, then reads the play table joined to its file and
 * directory. It checks that exactly one play was recorded, with the canonical directory, the file
 * name, the duration, the current session and an end position near 2000 ms.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.DbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlayHistoryTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void aPlayIsRecordedWithItsEndPosition() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3"));
		AppStart.step("tap:Play");
		// Waits until the player is actually playing, so the 2 s wait is counted as playing time.
		for (int i = 0; i < 25 && !AppStart.screen().contains("player: Playing"); i++) AppStart.settle();
		AppStart.step("wait:2000");
		AppStart.step("tap:Stop");
		for (int i = 0; i < 25 && !AppStart.screen().contains("player: Stopped"); i++) AppStart.settle();
		// Joins each play to its file, and each file to its directory, so one row carries the
		// directory path, name, duration, end position and session id.
		List<LinkedHashMap> plays = DbManager.openDatabase().queryAll("select d.directory, f.name, f.meta_duration, p.end_ms, p.session_id"
				+ " from music_play p join music_file f on f.id = p.music_file_id join music_directory d on d.id = f.music_directory_id");
		assertEquals(plays.toString(), 1, plays.size());
		LinkedHashMap play = plays.get(0);
		// The stored directory is compared with the canonical path, which can differ from the
		// temporary folder's raw path.
		assertEquals(new File(music.getRoot(), "Album1").getCanonicalPath(), play.get("directory"));
		assertEquals("a.mp3", play.get("name"));
		assertEquals(10000L, play.get("meta_duration"));
		assertEquals(MusicActivity.getCurrentSessionId(), play.get("session_id"));
		long endMs = (Long) play.get("end_ms");
		// end_ms may be up to 100 ms either side of the 2000 ms wait.
		assertTrue(plays.toString(), endMs >= 1900 && endMs <= 2100);
	}
}
