/*
 * Checks that tapping a song in History Search starts it where its last play stopped, unless
 * little of it was left. long.mp3 plays about 3 s before Next moves to short.mp3, so the history
 * holds both songs. Each is then tapped in History Search, and the player's position shows whether
 * it resumed or started over.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.playback.PlayerHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HistoryResumeTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void aPlayResumesWhereItStoppedUnlessNearTheEnd() throws Exception {
		BrowserSteps.music(music, 1600000, "Album1/long.mp3"); // 100 s
		AppStart.boot(BrowserSteps.music(music, "Album1/short.mp3")); // 10 s
		for (String step : "tap:File Browser;tap:sdcard;tap:Album1;tap:long.mp3;wait:3000;tap:Next;wait:3000;tap:Menu;tap:History;tap:History Search".split(";")) {
			AppStart.step(step);
		}
		AppStart.screenWith("| long.mp3 Progress");
		AppStart.step("tap:long.mp3");
		AppStart.screenWith("bottom: Back");
		// Cast to TrackManager so that currentFile can be read.
		TrackManager tracks = (TrackManager) PlaybackNotifier.getTrackManager();
		assertEquals("long.mp3", tracks.currentFile.getName());
		// long.mp3 stopped about 3 s in, so a resumed play starts between 2.5 s and 5 s, which
		// leaves room for timing drift.
		int at = PlayerHolder.getPosition();
		assertTrue("at " + at, at >= 2500 && at < 5000);
		// short.mp3 stopped with under 7.5 s left: it starts again from the beginning.
		AppStart.step("key:BACK");
		// Back returns to the history list, whose bottom bar shows Menu.
		AppStart.screenWith("bottom: Menu");
		AppStart.step("tap:short.mp3");
		AppStart.screenWith("bottom: Back");
		assertEquals("short.mp3", tracks.currentFile.getName());
		at = PlayerHolder.getPosition();
		assertTrue("at " + at, at >= 0 && at < 1000);
	}
}
