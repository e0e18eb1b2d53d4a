package com.velvano.musicplayer;

import android.view.View;

import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.gui.search.FileBrowserScreen;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** Shared by the File Browser tests: a music folder of stand-in files, and waiting on the screen. */
final class BrowserSteps {

	/** Files of 160000 bytes (10 s for the stand-in decoder) under the folder; returns its path. */
	static String music(TemporaryFolder tmp, String... files) throws Exception {
		for (String name : files) {
			File file = new File(tmp.getRoot(), name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[160000]);
		}
		return tmp.getRoot().getPath();
	}

	/** Lets time pass until the screen shows text, and returns the screen. */
	static String until(String text) throws Exception {
		String screen = AppStart.screen();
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
