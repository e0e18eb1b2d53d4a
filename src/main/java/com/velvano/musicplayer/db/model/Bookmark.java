/*
 * Row of music_bookmark holding a millisecond position within one music file, with a flag that
 * lets the player's tick updates keep overwriting it.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.gui.search.PositionFile;
import com.velvano.database.Column;
import com.velvano.database.Table;

import java.io.File;

@Table(table = "music_bookmark", idColumn = "id")
public class Bookmark extends BaseRecord {

	@Column(column = "music_file_id")
	public Long musicFileId;

	@Column(column = "name")
	public String name;

	@Column(column = "session_id")
	public Long sessionId;

	@Column(column = "ms")
	public Integer positionMs;

	@Column(column = "auto_overwrite")
	public Boolean autoOverwrite;

	/**
	 * Rebuilds the file path from the music file and directory rows and passes the position as an
	 * int "ms" extra; positionMs must be non-null.
	 */
	public PositionFile createPlayer() throws Exception {
		MusicFile musicFile = new MusicFile();
		musicFile.exists(DbManager.openDatabase(), musicFileId);
		File file = musicFile.getFile();

		PositionFile positionFile = new PositionFile(file);
		long offset = positionMs;
		positionFile.getExtras();
		positionFile.putExtra("ms", (int) offset);
		return positionFile;
	}
}
