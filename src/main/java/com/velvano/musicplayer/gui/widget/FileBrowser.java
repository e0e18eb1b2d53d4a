/*
 * Extends the cached explorer's file browser so that rows can show names from a tag reader, with
 * matched ranges highlighted, and so that its menu drawable knows which mode the browser is in.
 * Both constructors enable opening directories and files. setMode later changes the mode and both
 * permissions together, and populate passes the mode into the drawable's arguments.
 */
package com.velvano.musicplayer.gui.widget;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.velvano.cache.view.explorer.ItemAction;
import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.gui.theme.PlayingButtonDrawable;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.file.EntryList;
import com.sybelix.util.file.FileEntry;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.Selection;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FileBrowser extends com.velvano.cache.view.explorer.FileBrowser {

	/**
	 * Passed to PlayingButtonDrawable through populate; Files is the default.
	 */
	public static enum Mode {
		Files,
		Search,
		Bookmarks
	}
	
	private EntryList tagReader;
	Mode mode = Mode.Files;

	public FileBrowser(FileNavigator navigator, ItemAction itemAction) {
		super(navigator, itemAction);
		enableFlags();
	}

	public FileBrowser(File initialPath, Map<File, List<File>> parents, Map<File, Comparator<File>> subfileSorts, boolean filter, ItemAction itemAction) throws Exception {
		super(initialPath, parents, subfileSorts, filter, itemAction);
		enableFlags();
	}

	private void enableFlags() {
		this.allowDirectoryOpen = true;
        this.allowFileOpen = true;
	}
	
	/**
	 * Hook for subclasses; the base returns the label unchanged.
	 */
	protected SpannableString applyStyle(FileEntry entry, File file, SpannableString str, int entryIndex, int fileId) throws Exception {
		return str;
	}

	/**
	 * Without a tag reader the plain file name is used, and a file the reader has no entry for
	 * shows N/A. Any error is reported and falls back to the file name.
	 */
	@Override
	protected CharSequence getLabel(File file, int entryIndex, int fileId) {
		try {
			if (tagReader == null) {
				return file.getName();
			}
			FileEntry entry = tagReader.findEntry(file);
			if (entry == null) {
				return "N/A";
			}
			Selection selection = entry.getSelection();
			String label;
			if (selection != null && entry.getSelection() != null && entry.getSelection().getName() != null) {
				label = entry.getSelection().getName();
				SpannableString spannable = new SpannableString(label);
				
				if (selection.getRanges() != null)
					for (Integer[] range : selection.getRanges()) {
						// Each range is a start and end index into the label and gets bold yellow
						// text; for label Song Title and range [0,4], the word Song is marked.
						spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), range[0], range[1], 0);
						spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), range[0], range[1], 0);
					}
				
				return applyStyle(entry, file, spannable, entryIndex, fileId);
			}

			
			
			return applyStyle(entry, file, new SpannableString(file.getName()), entryIndex, fileId);
		}
		catch(Throwable t) {
			ErrorReporter.report(t);
		}
		return file.getName();
	}

	public void setTagReader(EntryList entries) {
		this.tagReader = entries;
	}

	@Override
	protected void populate(MenuGroup menu, Map configuration) {
		Map args = CollectionUtils.mapOf("enabledBackgroundColor", 0xff666666);
		args.put("mode", mode);
		if(configuration != null) {
			// Entries from configuration are added last, so they override enabledBackgroundColor
			// or mode.
			args.putAll(configuration);
		}
		menu.setDrawable(PlayingButtonDrawable.class, args);
		
	}

	public void setMode(Mode mode, boolean dirOpen, boolean fileOpen) {
		this.mode = mode;
		this.allowDirectoryOpen = dirOpen;
		this.allowFileOpen = fileOpen;
	}

}
