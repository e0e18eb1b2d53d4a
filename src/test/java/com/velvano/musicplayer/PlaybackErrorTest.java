/*
 * Checks what happens when the next song cannot be opened. a.mp3 plays, then Next moves to b.mp3,
 * a symbolic link to a missing file. Song Information then shows b.mp3 marked (Error!) and the top
 * bar back at Play. The MediaPlayer that failed must be released, and playing a.mp3 again clears
 * the mark.
 */
package com.velvano.musicplayer;

import android.media.MediaPlayer;

import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlaybackErrorTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void aFileThatCannotBeOpenedShowsError() throws Exception {
		File album = new File(BrowserSteps.music(music, "Album1/a.mp3"), "Album1");
		// b.mp3 is listed, but points nowhere: the player cannot open it.
		Files.createSymbolicLink(new File(album, "b.mp3").toPath(), new File(music.getRoot(), "gone.mp3").toPath());
		AppStart.boot(music.getRoot().getPath());
		AppStart.step("tap:Play");
		for (int i = 0; i < 25 && !AppStart.screen().contains("player: Playing"); i++) AppStart.settle();
		// Kept so that its state can be checked after Next fails to open b.mp3.
		MediaPlayer player = PlayerHolder.getInstance().getController().getPlayer();
		// Song Information lists the current file's name and folder, which is where the error mark
		// shows.
		AppStart.step("tap:Song Information");
		AppStart.step("tap:Next");
		for (int i = 0; i < 25 && !AppStart.screen().contains("(Error!)"); i++) AppStart.settle();
		String screen = AppStart.screen();
		// The row reads (Error!) b.mp3, followed by the canonical Album1 path.
		assertTrue(screen, screen.contains("(Error!) b.mp3 | " + album.getCanonicalPath()) && screen.contains("top: Play | Stop | Prev | Next\n"));
		// The player that could not open b.mp3 was dropped and released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// A song that plays clears the mark.
		AppStart.step("tap:Prev");
		AppStart.step("tap:Play");
		// Settles until the (Error!) text is gone from the screen.
		for (int i = 0; i < 25 && AppStart.screen().contains("(Error!)"); i++) AppStart.settle();
		screen = AppStart.screen();
		assertTrue(screen, screen.contains("| a.mp3 | " + album.getCanonicalPath()) && screen.contains("player: Playing"));
	}
}
