/*
 * An Up row that reveals and selects the browser's current directory through
 * FileBrowser.revealFile, unless that directory is the navigator's base. isActive reports the base
 * case; the row then disables itself, and ExplorerController disables it as well.
 */
package com.velvano.cache.view.explorer;

import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.file.FileNavigator;

import java.io.File;

public class UpButton extends MenuItem<FileBrowser> {
	public UpButton(String title, String key, FileBrowser fileView) {
		super(title, key, fileView);
	}

	// returns { whether the directory is the base, the directory }
	private Object[] computeTargets() {
		FileBrowser browser = getValue();
		FileNavigator navigator = browser.getFileSource();
		File parentDirectory = navigator.getParent();
		File currentDirectory = browser.getCurrentDir();

		if (parentDirectory.equals(currentDirectory)) {
			currentDirectory = parentDirectory;
		}
		return new Object[]{navigator.isBase(currentDirectory), currentDirectory};
	}

	@Override
	public void onGesture(View sender, final String tag, final TouchEvent event, DragTracker tracker) {
		// run() is called directly, so the body executes on the gesture's thread.
		new SafeRunnable(){
			@Override
			protected void execute() throws Exception {
				// Acts on the finger lift (ACTION_UP) only; multi-touch never reaches here.
				if (event.getAction() != MotionEvent.ACTION_UP) return;
				if (isActive()) {
					setEnabled(false);
				} else {
					FileBrowser browser = getValue();
					// After navigation, disables the row if the browser has reached the base.
					SafeRunnable whenDone = new SafeRunnable(){
						@Override
						public void execute() {
							if (isActive())
								setEnabled(false);

						}
					};
					Object[] result = computeTargets();
					// revealFile navigates via findParent when the directory has no row in the
					// current listing.
					browser.revealFile((File) result[1], true, true, whenDone);
				}
			}
		}.run();
	}

	public boolean isActive() {
		Object[] result = computeTargets();
		return (boolean) result[0];
	}
}
