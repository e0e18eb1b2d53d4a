/*
 * Row of music_file naming one file within a directory row, with its duration taken from media
 * metadata or -1 when that is unreadable.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.database.Column;
import com.velvano.database.Table;

import java.io.File;

@Table(table = "music_file", idColumn = "id")
public class MusicFile extends BaseRecord {


	@Column(column = "music_directory_id")
	public Long directoryId;
	@Column(column = "name")
	public String fileName;
	@Column(column = "session_id")
	public Long sessionId;

	@Column(column = "meta_duration")
	public Integer durationMs;

	/**
	 * Joins the directory path, the separator and the name, so /storage/fakedir and Fake_file1.mp3
	 * give /storage/fakedir/Fake_file1.mp3.
	 */
	public File getFile() throws Exception {
		Directory directory = new Directory();
		directory.exists(DbManager.openDatabase(), directoryId);

		return new File(directory.path + File.separator + fileName);
	}
}
