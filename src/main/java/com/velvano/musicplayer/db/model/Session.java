/*
 * Row of MUSIC_SESSION. DbManager.createSession stamps created and sessionStart with one date and
 * inserts the row, and endSession later sets sessionEnd and endReason and updates it.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.database.Column;
import com.velvano.database.Table;

import java.util.Date;

@Table(table="MUSIC_SESSION", idColumn="id")
public class Session extends BaseRecord {

	@Column(column = "session_start")
	public Date sessionStart;

	@Column(column = "session_end")
	public Date sessionEnd;

	@Column(column = "end_reason")
	public String endReason;

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setSessionStart(Date sessionStart) {
		this.sessionStart = sessionStart;
	}

	public void setSessionEnd(Date sessionEnd) {
		this.sessionEnd = sessionEnd;
	}

	public Long getId() {
		return id;
	}
}
