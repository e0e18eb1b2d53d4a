/*
 * Playback failure tied to a file; the message names the file's absolute path, or "[unspecified]"
 * when the file is null.
 */
package com.velvano.musicplayer.playback;

import com.velvano.util.DisplayException;

import java.io.File;

public class PlaybackException extends DisplayException {

	private final File file;
	
	public PlaybackException(File file) {
		super("Error playing file '" + (file == null ? "[unspecified]" : file.getAbsolutePath()) + "'"); 
		this.file = file;
	}

	public File getFile() {
		return file;
	}

}
