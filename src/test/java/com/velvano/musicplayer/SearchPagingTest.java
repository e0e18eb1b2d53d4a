/*
 * Writes 120 small mp3 files, t000 to t119, searches for t and checks that results come a hundred
 * at a time. The first page ends at t099, More Results shows t100 to t119 and is then disabled,
 * Prev Results goes back, and Search runs the query again from the first page.
 */
package com.velvano.musicplayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SearchPagingTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	@Test
	public void resultsArePagedByAHundred() throws Exception {
		File album = music.newFolder("Album");
		// %03d pads with zeros, so the names sort t000 to t119 in numeric order.
		for (int i = 0; i < 120; i++) Files.write(new File(album, String.format("t%03d.mp3", i)).toPath(), new byte[1600]);
		AppStart.boot(music.getRoot().getPath());
		AppStart.step("tap:Search");
		AppStart.step("type:t");
		assertFirstPage(AppStart.screenWith("t099.mp3"));
		AppStart.step("tap:More Results");
		String screen = AppStart.screenWith("t119.mp3");
		// On the second page the first button reads Prev Results instead of Search Again.
		assertTrue(screen, screen.contains("middle: t | Prev Results | More Results | t100.mp3 | t101.mp3 | "));
		assertTrue(screen, screen.contains(" | t119.mp3\n"));
		// Only 20 results are left after the first 100, so More Results has no third page to show.
		assertFalse(AppStart.onMain(() -> com.velvano.drag.ViewBuilder.findView("moreSearchResults").isEnabled()));
		AppStart.step("tap:Prev Results");
		assertFirstPage(AppStart.screenWith("t099.mp3"));
		// "Search\nAgain", tapped by its first line, runs the search anew.
		AppStart.step("tap:Search");
		assertFirstPage(AppStart.screenWith("t099.mp3"));
	}

	/**
	 * The first page starts at t000, with Search Again as its first button, and t099 ends its
	 * line.
	 */
	private static void assertFirstPage(String screen) {
		assertTrue(screen, screen.contains("middle: t | Search Again | More Results | t000.mp3 | t001.mp3 | "));
		assertTrue(screen, screen.contains(" | t099.mp3\n"));
	}
}
