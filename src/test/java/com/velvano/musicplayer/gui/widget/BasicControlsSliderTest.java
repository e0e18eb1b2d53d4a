/*
 * Checks that dragging the Basic Controls slider seeks the player. The seek goes to where the
 * finger lifts, and playing or paused is kept as it was. drag turns a list of width fractions into
 * one gesture: down at the first, moves through the rest, up at the last. Each event goes to the
 * slider on the main thread, and the helper settles once after the lift.
 */
package com.velvano.musicplayer.gui.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BasicControlsSliderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void draggingTheSliderSeeks() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3"));
		BrowserSteps.playThenOpen("Basic Controls", "sdcard", "Album1", "b.mp3");
		until("| Fast Forward | b.mp3 |");
		// The gesture goes down at 20%, moves to 50% and lifts at 75%. That gives 0.75 × 10000 =
		// 7500 ms, within 100 ms.
		drag(0.2f, 0.5f, 0.75f);
		assertEquals(7500, PlayerHolder.getPosition(), 100);
		// A seek while playing keeps playing.
		assertTrue(AppStart.screen().contains("player: Playing"));
		// Paused, it seeks and stays paused; the first 1% of the width is the start.
		AppStart.step("tap:Pause");
		until("player: Paused");
		// Lifting at 0.005 of the width falls inside the first 1%, so the seek goes to exactly 0
		// ms.
		drag(0.6f, 0.3f, 0.005f);
		until("player: Paused at 0 ms");
	}

	/** A finger down at the first fraction of the slider's width, moved through the others, lifted. */
	private static void drag(float... fractions) throws Exception {
		// The view is looked up on the main thread; its width and height then scale each fraction.
		View slider = AppStart.onMain(() -> ((ViewGroup) ViewBuilder.getView("slidePanel_2", false)).getChildAt(0));
		long down = SystemClock.uptimeMillis();
		// The loop runs one more time than there are fractions. For (0.2, 0.5, 0.75) it sends DOWN
		// 0.2, MOVE 0.5, MOVE 0.75 and UP 0.75.
		for (int i = 0; i <= fractions.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == fractions.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Math.min makes the extra UP step reuse the last fraction, so the finger lifts where
			// it last moved.
			float x = slider.getWidth() * fractions[Math.min(i, fractions.length - 1)];
			// Every event shares the gesture's down time, is placed at the slider's vertical
			// middle, and carries no meta state.
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, slider.getHeight() / 2f, 0);
			AppStart.onMain(() -> slider.dispatchTouchEvent(event));
		}
		// Lets the seek from the lift take effect before the caller reads the player.
		AppStart.settle();
	}
}
