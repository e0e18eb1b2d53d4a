/*
 * FileBrowser.openItem calls perform for a tapped row, passing its file, menu item and button,
 * before it changes directory.
 */
package com.velvano.cache.view.explorer;

import android.widget.Button;

import com.velvano.menu.item.MenuItem;

import java.io.File;

public abstract class ItemAction {
	public abstract void perform(FileBrowser fileView, File file, MenuItem item,
			Button button) throws Exception;
}
