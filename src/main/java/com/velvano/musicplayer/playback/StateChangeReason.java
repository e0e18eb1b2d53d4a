/*
 * Why a state change was posted; SongEnded_Abrupt means more than a second was left.
 */
package com.velvano.musicplayer.playback;

public enum StateChangeReason {
	Default, SongEnded, Resumed, SongEnded_Abrupt
}
