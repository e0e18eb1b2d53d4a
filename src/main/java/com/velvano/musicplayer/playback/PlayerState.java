/*
 * Playback states that PlaybackController records and posts.
 */
package com.velvano.musicplayer.playback;

public enum PlayerState {
	Stopped, Playing, Paused
}
