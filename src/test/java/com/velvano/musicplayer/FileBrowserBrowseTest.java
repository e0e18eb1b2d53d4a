/*
 * Checks that the File Browser starts at the root, opens folders without playing anything, and
 * that Up returns to the parent at each level. Each step waits for the list row to read exactly
 * the expected entries. The Up button's enabled state is read on the main thread.
 */
package com.velvano.musicplayer;

import com.velvano.drag.ViewBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FileBrowserBrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void foldersListTheirFilesAndUpShowsTheParent() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3", "Album1/c.mp3", "Album2/d.mp3", "Album2/e.mp3"));
		AppStart.step("tap:File Browser");
		// The root lists only sdcard after the Up, Back, Forward and Follow buttons.
		until("middle: Up | Back | Forward | Follow | sdcard\n");
		// At the root Up is off, and a folder tap plays nothing.
		assertFalse(AppStart.onMain(() -> ViewBuilder.getView("up_button", false).isEnabled()));
		AppStart.step("tap:sdcard");
		until("middle: Up | Back | Forward | Follow | Album1 | Album2\n");
		AppStart.step("tap:Album1");
		// Files are listed in name order.
		String screen = until("middle: Up | Back | Forward | Follow | a.mp3 | b.mp3 | c.mp3\n");
		// The player line still reads Stopped, so opening a folder starts nothing.
		assertTrue(screen, screen.endsWith("player: Stopped at -1 ms"));
		// Below the root, Up becomes usable.
		assertTrue(AppStart.onMain(() -> ViewBuilder.getView("up_button", false).isEnabled()));
		AppStart.step("tap:Up");
		until("middle: Up | Back | Forward | Follow | Album1 | Album2\n");
		AppStart.step("tap:Album2");
		until("middle: Up | Back | Forward | Follow | d.mp3 | e.mp3\n");
		AppStart.step("tap:Up");
		until("middle: Up | Back | Forward | Follow | Album1 | Album2\n");
		AppStart.step("tap:Up");
		// Climbing from sdcard reaches the root listing again.
		until("middle: Up | Back | Forward | Follow | sdcard\n");
	}
}
