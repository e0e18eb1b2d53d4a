/*
 * A File on another file's absolute path that also carries an untyped extras map; getExtra returns
 * the given default when a key is absent or maps to null.
 */
package com.velvano.musicplayer.gui.search;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PositionFile extends File{
	Map extras = new HashMap();
	public PositionFile(File f) {
		super(f.getAbsolutePath());
	}
	public Map getExtras() {
		return extras;
	}
	public void putExtra(Object key, Object val) {
		extras.put(key, val);
	}
	public <T> T getExtra(Object key, T val) {
		Object result = extras.get(key);
		if (result == null) return val;
		return (T)result;
	}
}
