/*
 * With one song in the music folder, walks from History to the Menu, Search, a search result and
 * the File Browser, checking the middle and bottom panels after each step. It then goes back with
 * the bottom Back button and the Back key until the exit dialog shows.
 */
package com.velvano.musicplayer;

import android.widget.TextView;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BackAndMenuTest {
	@Rule
	public TemporaryFolder music = new TemporaryFolder();

	/**
	 * Whole panel lines with their newlines, so contains matches complete panels and not a prefix
	 * of a longer list.
	 */
	private static final String MENU = "middle: Basic Controls | File Browser | Search | History | Bookmarks | Song Information\nbottom: Exit\n";
	private static final String SEARCH = "middle: a | Search Title | Search Full Path | a.mp3\nbottom: Menu\n";

	@Test
	public void menuBackAndTheBackKeyLeadWhereTheBottomItemSays() throws Exception {
		AppStart.boot(BrowserSteps.music(music, "Album1/a.mp3"));
		step("tap:History", "middle: History Search | Search Full Path\nbottom: Menu\n");
		step("tap:Menu", MENU);
		step("tap:Search", "bottom: Menu\n");
		step("type:a", SEARCH);
		step("tap:a.mp3", "bottom: Back\n");
		// The File Browser has a Back of its own: the bottom one is tapped by its id.
		ActivityUtil.tap((TextView) ViewBuilder.getView("Back_bottom_parent", true));
		// The bottom Back returns to the search results, the same place the Back key reaches
		// below.
		assertTrue(AppStart.screenWith(SEARCH).contains(SEARCH));
		step("tap:a.mp3", "bottom: Back\n");
		step("key:BACK", SEARCH);
		step("key:BACK", MENU);
		// Going back from the menu asks before exiting instead of leaving at once.
		step("key:BACK", "dialog: SF Music Player 1.81 | Do you want to exit? | No | Exit\n");
	}

	/**
	 * screenWith waits up to 20 s for the expected text, and a failure message shows the step and
	 * the screen it left.
	 */
	private static void step(String step, String expected) throws Exception {
		AppStart.step(step);
		String screen = AppStart.screenWith(expected);
		assertTrue(step + "\n" + screen, screen.contains(expected));
	}
}
