/*
 * Checks that a list too tall for its view scrolls when dragged, keeps moving after a fling, and
 * stops with the last row's bottom at the view's bottom. Row positions are read on the main
 * thread, and f1's top is used as the measure of scrolling. No drag starts playback.
 */
package com.velvano.musicplayer;

import android.view.View;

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
public class FileBrowserScrollTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aLongListScrollsByDraggingAndGoesOnAfterAFling() throws Exception {
		String[] files = new String[9];
		// Nine files, f1.mp3 to f9.mp3, make the list taller than its view.
		for (int i = 0; i < 9; i++) files[i] = "Long/f" + (i + 1) + ".mp3";
		AppStart.boot(BrowserSteps.music(tmp, files));
		for (String step : new String[]{"tap:File Browser", "tap:sdcard", "tap:Long"}) {
			AppStart.step(step);
		}
		until("| f8.mp3 | f9.mp3\n");
		// Gives the list time to lay out before positions are read.
		AppStart.step("wait:300");
		float top = AppStart.onMain(() -> row("Long/f1.mp3").getY());
		View last = row("Long/f9.mp3");
		int height = AppStart.onMain(() -> ((View) last.getParent()).getHeight());
		// The last row's bottom lies below the view, so there is room to scroll.
		assertTrue(AppStart.onMain(last::getY) + last.getHeight() > height);
		// Drags from f2's row, 60 px upward.
		AppStart.step("drag:f2.mp3:0:-60");
		float dragged = AppStart.onMain(() -> row("Long/f1.mp3").getY());
		// The fling carries the list on past the finger's 60 px, and stops at the list's end.
		assertTrue("at " + dragged, dragged < top - 60 - 20);
		AppStart.step("drag:f5.mp3:0:-200");
		// Waits up to 30 steps of 100 ms for the fling to bring the last row's bottom to the
		// view's bottom.
		for (int i = 0; i < 30 && AppStart.onMain(last::getY) + last.getHeight() > height; i++) AppStart.step("wait:100");
		assertEquals(height, AppStart.onMain(last::getY) + last.getHeight(), 0.5);
		AppStart.step("drag:f8.mp3:0:-100");
		AppStart.step("wait:1000");
		// A further drag at the list's end leaves the last row where it was.
		assertEquals(height, AppStart.onMain(last::getY) + last.getHeight(), 0.5);
		// None of the drags played a file.
		assertTrue(AppStart.screen().endsWith("player: Stopped at -1 ms"));
	}
}
