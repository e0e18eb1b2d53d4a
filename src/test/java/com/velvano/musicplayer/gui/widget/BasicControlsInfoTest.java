/*
 * Checks the Basic Controls info rows and the slider fill while a file plays. It plays b.mp3 from
 * Album1 and expects its name and folder in the middle row. The drawn fill must match the player
 * position at two moments, and again right after Next Directory switches to d.mp3. drawnPosition
 * forces a draw on the main thread and reads the slider's position field.
 */
package com.velvano.musicplayer.gui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.AppStart;
import com.velvano.musicplayer.BrowserSteps;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BasicControlsInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theInfoRowsShowThePlayingFileAndItsPosition() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album2/d.mp3"));
		BrowserSteps.playThenOpen("Basic Controls", "sdcard", "Album1", "b.mp3");
		until("middle: Previous Directory | Next Directory | Reverse | Fast Forward | b.mp3 | /sdcard/Album1\n");
		AppStart.step("wait:2000");
		// A position of 10000 ms counts as the full width here, so 2000 ms should draw as 0.2. The
		// 0.01 tolerance equals 100 ms.
		assertEquals(PlayerHolder.getPosition() / 10000f, drawnPosition(), 0.01);
		AppStart.step("wait:3000");
		// A second check after three more seconds shows the fill keeps following the player rather
		// than being set once.
		assertEquals(PlayerHolder.getPosition() / 10000f, drawnPosition(), 0.01);
		// A new song shows at once.
		AppStart.step("tap:Next Directory");
		// For the new album the row shows the canonical path of the temporary folder, not /sdcard.
		until("| Fast Forward | d.mp3 | " + tmp.getRoot().getCanonicalPath() + "/Album2\n");
		assertEquals(PlayerHolder.getPosition() / 10000f, drawnPosition(), 0.01);
	}

	/** The slider's fill, as a fraction of its width, when it is drawn now. */
	static float drawnPosition() throws Exception {
		return AppStart.onMain(() -> {
			// The slider is the first child of the view registered as slidePanel_2.
			SlideView slider = (SlideView) ((ViewGroup) ViewBuilder.getView("slidePanel_2", false)).getChildAt(0);
			// Drawing into a bitmap of the slider's own size runs its drawing now, so position
			// holds what this draw computed.
			slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
			return slider.position;
		});
	}
}
