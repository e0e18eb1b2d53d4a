package com.velvano.musicplayer.gui;

import com.velvano.musicplayer.MediaKeyRegistry;

import java.io.File;

/**
 * Playback operations a screen can drive; most may throw, so callers handle failures themselves.
 */
public interface PlayerControls {
	public void selectNext() throws Exception;
	public void select(File file) throws Exception;
	public void selectPrevious() throws Exception;
	public void nextDirectory() throws Exception;
	public void previousDirectory() throws Exception;
	public void play() throws Exception;
	/**
	 * With pickIfNone true, SlideView uses this to learn which file the UI currently has
	 * selected.
	 */
	public File nextFile(boolean pickIfNone) throws Exception;
	public void stop();
	public void resume();
	public void pause();
	public MediaKeyRegistry getMetadata();
}
