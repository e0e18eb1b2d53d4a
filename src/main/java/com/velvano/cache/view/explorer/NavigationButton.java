/*
 * A Back or Forward row that, on finger lift, steps the FileNavigator's history and shows the
 * result. The navigator is disabled during the step and re-enabled in the finally block, even on
 * an early return or an error. A directory result is selected and opened in the browser. A file
 * result is selected, a bookmark from another folder is cleared, and the playback notification is
 * refreshed.
 */
package com.velvano.cache.view.explorer;

import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.search.BookmarkSearch;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;

import java.io.File;

public class NavigationButton extends MenuItem<FileBrowser> {

	private final boolean backward;

	public NavigationButton(boolean backward, String key, FileBrowser fileView) {
		super(backward ? "Back" : "Forward", key, fileView);
		this.backward = backward;
	}

	@Override
	public void onGesture(View sender, String tag, TouchEvent te, DragTracker tracker) throws Exception {
		// Only ACTION_UP acts; down and move events are ignored.
		if (te.getEvent().getAction() != MotionEvent.ACTION_UP)
			return;
		FileBrowser fileView = getValue();
		FileNavigator src = fileView.getFileSource();
		try {
			src.setEnabled(false);
			File currentDirectory = value.getFileSource().getCurrent()
					.getParentFile();
			PlayerControls controls = PlayerHolder.getInstance().getUi();
			FileMatcher fm = fileView.getFilter();
			SearchState options = fm == null ? null : fm.getOptions();
			// Back passes controls.nextFile(true) to undo, and Forward calls redo. Both take the
			// current search options, which are null when no filter is set.
			File toOpen = backward
					? src.undo(controls.nextFile(true), options) : src.redo(options);
			// With no history step nothing is selected, and the finally block still re-enables the
			// navigator.
			if (toOpen == null)
				return;
			if (toOpen.isFile()) {
				// forget a bookmark position from another folder
				BookmarkSearch.clearIfOtherFolder(toOpen);
			}
			boolean differentDir = !currentDirectory.equals(toOpen
					.getParentFile());
			// The target is selected whether it is a file or a directory; a directory is then also
			// opened in the browser.
			controls.select(toOpen);
			if (toOpen.isDirectory()) {
				value.navigate(toOpen, null, null);
			} else {
				PlaybackNotifier.refreshNotification();
			}
		} finally {
			src.setEnabled(true);
		}
	}
}
