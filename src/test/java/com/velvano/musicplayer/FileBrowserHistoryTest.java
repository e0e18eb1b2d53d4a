/*
 * Checks the File Browser's Back and Forward history: the buttons bear titles of played files,
 * tapping them plays that file again, and play resumes where it was left. b.mp3 plays for 1 s,
 * then d.mp3 for 0.5 s. The test then steps back and forward between them. After each jump,
 * playing waits for the reported file and then checks the position.
 */
package com.velvano.musicplayer;

import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserHistoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for path to play: the song before it played too, so the state alone tells nothing. */
	private static void playing(String path) throws Exception {
		// The reported file is polled for up to 25 settles, and only then is the player line
		// awaited.
		for (int i = 0; i < 25 && !path.equals(PlayerHolder.getInstance().getUi().nextFile(false).getPath()); i++) AppStart.settle();
		until("player: Playing");
		assertEquals(path, PlayerHolder.getInstance().getUi().nextFile(false).getPath());
	}

	@Test
	public void backAndForwardStepThroughTheHistory() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album2/d.mp3", "Album2/e.mp3"));
		AppStart.step("tap:File Browser");
		until("middle: Up | Back | Forward | Follow | sdcard\n");
		// An empty history leaves both buttons off.
		assertFalse(AppStart.onMain(() -> ViewBuilder.getView("back_button", false).isEnabled()));
		assertFalse(AppStart.onMain(() -> ViewBuilder.getView("forward_button", false).isEnabled()));
		// b.mp3 plays for one second, then the list moves to Album2.
		for (String step : new String[]{"tap:sdcard", "tap:Album1", "tap:b.mp3", "wait:1000", "tap:Up", "tap:Album2"}) {
			AppStart.step(step);
		}
		until("| d.mp3 | e.mp3\n");
		// Playing d.mp3 puts b.mp3 into the history.
		AppStart.step("tap:d.mp3");
		// Back bears the newest history entry's title.
		until("middle: Up | b.mp3 | Forward | Follow | d.mp3 | e.mp3\n");
		AppStart.step("wait:500");
		// b.mp3 is shown only on the Back button here, so this tap goes back in the history.
		AppStart.step("tap:b.mp3");
		// The list returns to Album1, and Forward now bears d.mp3.
		until("middle: Up | a.mp3 | d.mp3 | Follow | a.mp3 | b.mp3\n");
		playing("/sdcard/Album1/b.mp3");
		// b.mp3 goes on where it was left, d.mp3 likewise.
		assertTrue("at " + PlayerHolder.getPosition(), PlayerHolder.getPosition() >= 1000);
		// d.mp3 is shown only on the Forward button, so this tap goes forward.
		AppStart.step("tap:d.mp3");
		until("middle: Up | b.mp3 | Forward | Follow | d.mp3 | e.mp3\n");
		playing("/sdcard/Album2/d.mp3");
		// d.mp3 had played 500 ms before it was left.
		assertTrue("at " + PlayerHolder.getPosition(), PlayerHolder.getPosition() >= 500);
	}
}
