package com.velvano.musicplayer;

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
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3"));
		AppStart.step("screen:off");
		AppStart.step("tap:Play");
		String screen = AppStart.screen();
		assertTrue(screen, screen.contains("overlay: a.mp3 | Confirm Play | Stop | Prev | Next\n") && screen.contains("player: Stopped"));
		AppStart.step("tap:Confirm Play");
		for (int i = 0; i < 25 && !AppStart.screen().contains("overlay: a.mp3 | Pause"); i++) AppStart.settle();
		screen = AppStart.screen();
		assertTrue(screen, screen.contains("overlay: a.mp3 | Pause | Stop | Prev | Next\n") && screen.contains("player: Playing"));
	}
}
