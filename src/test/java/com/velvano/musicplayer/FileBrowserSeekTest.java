/*
 * Checks that a sideways drag on the playing row seeks to the fraction of the song where the
 * finger ends, and that the same drag on another row changes nothing. The song lasts 10 s.
 * Positions must land within 300 ms of the value computed from the row's width.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.row;
import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserSeekTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void draggingSidewaysOnThePlayingRowSeeks() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album1/c.mp3"));
		for (String step : new String[]{"tap:File Browser", "tap:sdcard", "tap:Album1", "tap:b.mp3"}) {
			AppStart.step(step);
		}
		until("player: Playing");
		int width = AppStart.onMain(() -> row("Album1/b.mp3").getWidth());
		// The finger ends at the row's centre plus 100 px: that fraction of the 10 s song.
		AppStart.step("drag:b.mp3:100:0");
		// Integer arithmetic: for a row 480 px wide, 10000 * (240 + 100) / 480 = 7083 ms.
		long expected = 10000L * (width / 2 + 100) / width;
		assertTrue("at " + PlayerHolder.getPosition(), Math.abs(PlayerHolder.getPosition() - expected) < 300);
		AppStart.step("drag:b.mp3:-100:0");
		// For the same 480 px row, 10000 * 140 / 480 = 2916 ms.
		expected = 10000L * (width / 2 - 100) / width;
		assertTrue("at " + PlayerHolder.getPosition(), Math.abs(PlayerHolder.getPosition() - expected) < 300);
		// Another row neither seeks nor plays, and the list does not move sideways.
		long at = PlayerHolder.getPosition();
		AppStart.step("drag:c.mp3:100:0");
		// Dragging c.mp3 leaves the position within 300 ms of where it was.
		assertTrue("at " + PlayerHolder.getPosition(), Math.abs(PlayerHolder.getPosition() - at) < 300);
		assertEquals("/sdcard/Album1/b.mp3", PlayerHolder.getInstance().getUi().nextFile(false).getPath());
		// The c.mp3 row keeps an x of 0, so the list did not shift sideways.
		assertEquals(0f, AppStart.onMain(() -> row("Album1/c.mp3").getX()), 0f);
	}
}
