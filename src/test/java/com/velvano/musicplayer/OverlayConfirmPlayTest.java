/*
 * Checks that Play on the lock-screen overlay needs a second tap. The first tap turns the button
 * into Confirm Play without starting the player, and the second starts it. Next then moves to a
 * broken symbolic link, and a confirmed Play that fails marks the song with (Error!) and shows
 * Play again.
 */
package com.velvano.musicplayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OverlayConfirmPlayTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void playOnTheOverlayAsksForASecondTap() throws Exception {
		File album = new File(BrowserSteps.music(music, "Album1/a.mp3"), "Album1");
		// b.mp3 is listed, but points nowhere: the player cannot open it.
		Files.createSymbolicLink(new File(album, "b.mp3").toPath(), new File(music.getRoot(), "gone.mp3").toPath());
		AppStart.boot(music.getRoot().getPath());
		// Screen-off comes first, so Play is tapped on the overlay rather than on the top bar.
		AppStart.step("screen:off");
		AppStart.step("tap:Play");
		String screen = AppStart.screen();
		assertTrue(screen, screen.contains("overlay: a.mp3 | Confirm Play | Stop | Prev | Next\n") && screen.contains("player: Stopped"));
		AppStart.step("tap:Confirm Play");
		// Settles up to 25 times until the overlay shows Pause for a.mp3.
		for (int i = 0; i < 25 && !AppStart.screen().contains("overlay: a.mp3 | Pause"); i++) AppStart.settle();
		screen = AppStart.screen();
		assertTrue(screen, screen.contains("overlay: a.mp3 | Pause | Stop | Prev | Next\n") && screen.contains("player: Playing"));
		// A confirmed Play that fails shows Play again, not the confirmation.
		AppStart.step("tap:Next");
		AppStart.step("tap:Play");
		AppStart.step("tap:Confirm Play");
		screen = AppStart.screenWith("overlay: (Error!) b.mp3");
		assertTrue(screen, screen.contains("overlay: (Error!) b.mp3 | Play | Stop | Prev | Next\n"));
	}
}
