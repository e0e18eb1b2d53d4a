/*
 * Receiver of MusicEventBus events; the bus reports anything it throws.
 */
package com.velvano.musicplayer.playback;

public interface MusicEventListener {

	public void onMusicEvent(MusicEvent event) throws Exception;
	
}
