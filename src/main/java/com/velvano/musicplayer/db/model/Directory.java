/*
 * Row of MUSIC_DIRECTORY storing an absolute folder path, which DbManager uses as its lookup key.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.database.Column;
import com.velvano.database.Table;

@Table(table="MUSIC_DIRECTORY", idColumn = "id")
public class Directory extends BaseRecord {

	@Column(column = "session_id")
	public Long sessionId;

    @Column(column = "directory")
    public String path;

}
