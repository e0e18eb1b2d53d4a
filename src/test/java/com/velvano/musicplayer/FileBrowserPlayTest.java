/*
 * Checks that tapping a listed file plays it, advances its position in real time, and highlights
 * only its row. A file deleted after the listing was made gives a note and leaves playback
 * unchanged.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static com.velvano.musicplayer.BrowserSteps.list;
import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserPlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tappingAFilePlaysItAndHighlightsItsRow() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album1/c.mp3", "Album2/d.mp3"));
		for (String step : new String[]{"tap:File Browser", "tap:sdcard", "tap:Album1"}) {
			AppStart.step(step);
		}
		until("| a.mp3 | b.mp3 | c.mp3\n");
		AppStart.step("tap:b.mp3");
		until("top: Pause | Stop | Prev | Next\n");
		until("player: Playing");
		// The player reports the file under /sdcard, not under the temporary root.
		assertEquals(new File("/sdcard/Album1/b.mp3"), PlayerHolder.getInstance().getUi().nextFile(false));
		long before = PlayerHolder.getPosition();
		AppStart.step("wait:2000");
		long moved = PlayerHolder.getPosition() - before;
		// Two seconds of waiting must advance the position by 1900 to 2500 ms.
		assertTrue("moved " + moved, moved >= 1900 && moved <= 2500);
		assertTrue(list().isItemSelected(list().findItem(new File("/sdcard/Album1/b.mp3"))));
		// Exactly one row is selected, the playing one.
		assertEquals(1, list().getSelectedItems().size());
		// A file gone since it was listed is reported, not played.
		assertTrue(new File(tmp.getRoot(), "Album1/c.mp3").delete());
		AppStart.step("tap:c.mp3");
		until("dialog: Note | File may have moved or been deleted: /sdcard/Album1/c.mp3");
		// After the note, b.mp3 is still the current file.
		assertEquals(new File("/sdcard/Album1/b.mp3"), PlayerHolder.getInstance().getUi().nextFile(false));
	}
}
