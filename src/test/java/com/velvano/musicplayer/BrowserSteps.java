package com.velvano.musicplayer;

import android.view.View;

import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.gui.search.FileBrowserScreen;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

/** Shared by the screen tests: a music folder of stand-in files, waiting on the screen, playing a file. */
public final class BrowserSteps {

	/** Files of 160000 bytes (10 s for the stand-in decoder) under the folder; returns its path. */
	public static String music(TemporaryFolder tmp, String... files) throws Exception {
		return music(tmp, 160000, files);
	}

	/**
	 * Every size plays at 16000 bytes a second: 1600000 bytes run 100 s. Missing folders are made,
	 * and an existing file is overwritten.
	 */
	public static String music(TemporaryFolder tmp, int bytes, String... files) throws Exception {
		for (String name : files) {
			File file = new File(tmp.getRoot(), name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[bytes]);
		}
		// The root, not a file path, is what AppStart.boot takes.
		return tmp.getRoot().getPath();
	}

	/** Plays a file from the File Browser, tapping the rows named, then opens the main menu's item. */
	public static void playThenOpen(String menuItem, String... rows) throws Exception {
		AppStart.step("tap:File Browser");
		for (String name : rows) {
			// Each row is awaited before its tap, so no tap lands on a list not yet shown.
			until("| " + name);
			AppStart.step("tap:" + name);
		}
		until("player: Playing");
		AppStart.step("tap:Menu");
		// The main menu must be up before its item is tapped.
		until("middle: Basic Controls | File Browser");
		AppStart.step("tap:" + menuItem);
	}

	/** Boots with Album1/a.mp3 (100 s), plays it 3 s, and saves the bookmark "first" from the Bookmarks screen. */
	public static void saveFirstBookmark(TemporaryFolder tmp) throws Exception {
		AppStart.boot(music(tmp, 1600000, "Album1/a.mp3"));
		for (String step : "tap:File Browser;tap:sdcard;tap:Album1;tap:a.mp3;wait:3000;tap:Menu;tap:Bookmarks;tap:Save Bookmark;type:first".split(";")) {
			AppStart.step(step);
		}
		AppStart.screenWith("first [Current]");
	}

	/** Runs a step during which the app calls System.exit, which here only records its status. */
	public static int stepThatExits(Callable<?> step) throws Exception {
		// -1 stands for "no exit seen"; it is also what returns if the step never exits.
		AtomicInteger status = new AtomicInteger(-1);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status.set(code);
				// Throwing keeps System.exit from ending the test JVM.
				throw new SecurityException("exit");
			}
		});
		try {
			step.call();
		} catch (SecurityException exit) {
			// A SecurityException with no exit recorded did not come from here, so it propagates.
			if (status.get() < 0) throw exit;
		} finally {
			// Cleared in finally, so later code can exit normally even if the step fails.
			System.setSecurityManager(null);
		}
		return status.get();
	}

	/** Lets time pass until the screen shows text, and returns the screen. */
	public static String until(String text) throws Exception {
		String screen = AppStart.screen();
		// Up to 100 advances of 100 ms: 10 s of app time before the assertion fails.
		for (int i = 0; i < 100 && !screen.contains(text); i++) {
			AppStart.advance(100);
			screen = AppStart.screen();
		}
		assertTrue("expected '" + text + "' in\n" + screen, screen.contains(text));
		return screen;
	}

	/** The file browser's list, whose selection is the highlight. */
	static MenuGroup list() {
		return FileBrowserScreen.instance.fileBrowser.getFileView().getMainView();
	}

	/** The row showing /sdcard/PATH. */
	static View row(String path) {
		return list().findItem(new File("/sdcard/" + path)).getButton();
	}
}
