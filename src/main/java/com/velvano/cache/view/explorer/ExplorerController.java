/*
 * Builds a bar of Up, Back and Forward buttons above a file list inside a parent view, and keeps
 * those buttons current. buildLayout must run before initButtons, because it creates the list view
 * and the button group that initButtons fills and refreshButtons reads. Navigation changes arrive
 * through onChanged, and every music event except TickUpdate arrives through onMusicEvent; both
 * call refreshButtons. refreshButtons labels Back and Forward from the navigator's undo and redo
 * lists and enables Up only away from the base directory. unregister removes the music-event
 * listener.
 */
package com.velvano.cache.view.explorer;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.musicplayer.MediaKeyRegistry;
import com.velvano.musicplayer.MetaInfo;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.gui.theme.AppTheme;
import com.velvano.musicplayer.gui.theme.PlayingButtonDrawable;
import com.velvano.util.DaemonThread;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.file.FileChangeListener;
import com.sybelix.util.file.FileNavigator;

import java.io.File;
import java.util.List;

public class ExplorerController implements FileChangeListener, MusicEventListener {
	ItemAction actionHandler;

	private MenuGroup buttonGroup;
	private final FileNavigator fileSource;
	private NavigationButton backButton;
	private NavigationButton forwardButton;
	private UpButton upButton;
	private FileBrowser fileView;

	public ExplorerController(FileNavigator fileSource, ItemAction handler) {
		this.fileSource = fileSource;
		actionHandler = handler;
	}

	/**
	 * The label comes from the list's last file: its metadata title, else its name, else its path,
	 * else [Unknown]. It is cut to 100 chars and then trimmed, so a 130-char title keeps its first
	 * 100 chars minus trailing blanks. An empty list disables the button and shows defaultTitle.
	 */
	private void updateButtonLabel(NavigationButton button, List<java.io.File> files, String defaultTitle) {
		if (files.size() > 0) {
			File last = files.get(files.size() - 1);
			MediaKeyRegistry reg = new MediaKeyRegistry();
			MetaInfo metaInfo = null;
			if (TrackManager.collectMetadata(reg, TrackManager.keyTitles, last.getAbsolutePath())) {
				metaInfo = reg.get(MediaMetadataRetriever.METADATA_KEY_TITLE);
			}
			String title = metaInfo == null ? null : metaInfo.getTitle();
			if (title == null) title = last.getName();
			if (title == null) {
				title = last.getAbsolutePath();
				if (title == null) title = "[Unknown]";
			}
			if (title.length() > 100) {
				title = title.substring(0, 100);
			}
			title = title.trim();
			button.setEnabledWithText(true, title);
		} else {
			button.setEnabledWithText(false, defaultTitle);
		}
	}

	public MenuGroup getButtonGroup() {
		return buttonGroup;
	}

	public void buildLayout(final Activity activity, String parentView)
			throws Exception {
		String buttonSetKey = parentView + "_buttonSet";
		String specFormat = "id=" + buttonSetKey
				+ ",backgroundColor=0xff664444"
				+ ",x=0"
				+ ",y=0"
				+ ",widthPer=1"
				+ ",heightMulti=%s"
				+ ",margins=%d"
				+ ",type=ViewGroup";
		// The height spec and a margin of 5 fill the placeholders in specFormat.
		String buttonSetSpec = String.format(specFormat, "[30 ; .45i ; 200]", 5);
		ViewBuilder.buildViewById(buttonSetSpec, parentView);
		// ViewBuilder.lastHeight is read right after the bar is built, so the file view starts
		// just below the bar.
		int yFileView = (int) ViewBuilder.lastHeight;
		// create file view

		fileView = new com.velvano.musicplayer.gui.widget.FileBrowser(fileSource, actionHandler);
		fileView.setListener(this);
		fileView.setFilter(null);
		buttonGroup = new MenuGroup();

		buttonGroup.setDrawable(PlayingButtonDrawable.class, CollectionUtils.mapOf(
			"enabledBackgroundColor", AppTheme.colorMenuText
		));
		buttonGroup.setHighlighted(true);

		// Attached with no items; initButtons supplies the buttons later.
		buttonGroup.attachTo(buttonSetKey, true, CollectionUtils.listOf(), null);
		String fileViewKey = parentView + "_fileView";
		specFormat = "id=" + fileViewKey + ",backgroundColor=0xff664444" + ",x=0" + ",y=" + yFileView
				+ ",widthPer=1" + ",heightRemainingPer=1"
				+ ",leftMargin=%d"
				+ ",rightMargin=%d"
				+ ",bottomMargin=%d"
				+ ",type=ViewGroup";
		String fileViewSpec = String.format(specFormat, 5, 5, 5);
		ViewBuilder.buildViewById(fileViewSpec, parentView);
		fileView.open(activity, fileViewKey, null);
		// Registers this controller under a key built from the parent view, so navigator changes
		// can reach onChanged.
		fileView.getFileSource().addListener("fileExplorer_" + buttonSetKey,
				this);
	}

	@Override
	public void onMusicEvent(MusicEvent ev) throws Exception {
		if (ev.getMediaPlayerEventType() != MediaPlayerEvent.TickUpdate)
			refreshButtons();

	}

	@Override
	public void onChanged(File file, boolean isComplete) throws Exception {
		refreshButtons();
	}

	public void setContent(Object content) throws Exception {
		buttonGroup.addItem(content);
	}

	public void initButtons() throws Exception {
		forwardButton = new NavigationButton(false, "forward_button", fileView);
		backButton = new NavigationButton(true, "back_button", fileView);
		upButton = new UpButton("Up", "up_button", fileView);
		DaemonThread refreshTask = new DaemonThread() {
			@Override
			public void execute() throws Exception {
				refreshButtons();

			}
		};
		// The DaemonThread is handed to the group as its task; its body only refreshes the
		// buttons.
		buttonGroup.setItemsAndFocus(CollectionUtils.listOf(upButton,
				backButton, forwardButton), null, refreshTask, true);

		refreshButtons();

		// Registered under the fixed key "explorer", the same key that unregister removes.
		MusicEventBus.addListener("explorer", this);
	}

	public void unregister() {
		MusicEventBus.unregisterListener("explorer");
	}

	public FileBrowser getFileView() {
		return fileView;
	}

	public void refreshButtons() throws Exception {
		// Returns early while the list's parent view is not yet built.
		View main = ViewBuilder.getView(getFileView().getMainView().getParentName(),
				true);
		if (main == null)
			return;
		FileNavigator navigator = fileView.getFileSource();
		List<File> forward = navigator.getRedoFiles();
		updateButtonLabel(forwardButton, forward, "Forward");

		List<File> back = navigator.getUndoFiles();
		updateButtonLabel(backButton, back, "Back");

		ViewBuilder.getView(backButton.getKey(), true);
		// At the base directory isActive is true, so Up is disabled there.
		if (upButton.isActive()) {
			upButton.setEnabled(false);
		} else
			upButton.setEnabled(true);
		// Redraws the whole tree so the new labels and enabled states show.
		ActivityUtil.invalidateTree(main);
	}
}
