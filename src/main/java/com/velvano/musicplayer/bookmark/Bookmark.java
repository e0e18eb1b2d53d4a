/*
 * Pairs a music file, given by directory and name, with a saved position in milliseconds and a
 * bookmark name, and passes the bookmark id to the parent as its play id. store creates a
 * database-model bookmark, calls exists on it with a newly opened database and that id, and
 * returns it.
 */
package com.velvano.musicplayer.bookmark;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.history.MusicPlayFile;

public class Bookmark extends MusicPlayFile {

	private Integer ms;

	public Bookmark(String dir, String name, String bookmarkName, Long bookmarkId, Integer ms) {
		super(dir, name, bookmarkId);
		this.ms = ms;
		this.bookmarkName = bookmarkName;
	}

	private String bookmarkName;

	public Integer getMs() {
		return ms;
	}

	public com.velvano.musicplayer.db.model.Bookmark store() throws Exception {
		com.velvano.musicplayer.db.model.Bookmark bookmark = new com.velvano.musicplayer.db.model.Bookmark();
		bookmark.exists(DbManager.openDatabase(), getMusicPlayId());
		
		return bookmark;
	}
}
