/*
 * Kinds of player event: a state change or a periodic position tick.
 */
package com.velvano.musicplayer.playback;

public enum MediaPlayerEvent {
	StateChange,
	TickUpdate
}
