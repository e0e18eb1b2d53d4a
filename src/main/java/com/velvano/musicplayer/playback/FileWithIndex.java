/*
 * Pairs a file with the position in milliseconds where play() seeks before starting; 0 skips the
 * seek.
 */
package com.velvano.musicplayer.playback;

import java.io.File;

public class FileWithIndex {
	File file;
	int index;

	public FileWithIndex(File f, int i){
		file = f;
		index = i;
	}
	
	public File getFile() {
		return file;
	}

	public int getIndex() {
		return index;
	}
}
