/*
 * Search screen whose files come from the playback track manager's file walker; it supplies no
 * folder map and leaves the completion and binding hooks empty.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;

import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.sybelix.util.file.FileFinder;

import java.util.Map;

public class BookmarkListPage extends BaseSearchScreen {
	@Override
	protected FileFinder createFileSource() throws Exception {
        // The notifier's result is cast, so it must be a TrackManager.
        TrackManager manager = (TrackManager) PlaybackNotifier.getTrackManager();
		return manager.getFileWalker();
	}
	@Override
	protected Map buildFolderMap() {
		return null;
	}
	@Override
	protected void onSearchComplete() {
	}
	@Override
	protected void bindSearchView(Activity searchActivity, Object contextView) {
	}
}
