/*
 * Id and creation-time columns shared by the model records that extend this class.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.database.Column;
import com.velvano.database.Record;

import java.util.Date;

public abstract class BaseRecord extends Record {


	@Column(column = "id")
	public Long id;
	@Column(column = "created")
	public Date created;


}
