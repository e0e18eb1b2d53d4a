/*
 * Static helpers around playback: requesting and abandoning audio focus, seeking the player to a
 * fraction of the track, reading a file's duration metadata and checking the platform version.
 * Focus is requested and released with one listener kept in a static field. requestAudioFocus must
 * therefore come before releaseAudioFocus, since the release abandons whichever listener the last
 * request stored. MusicActivity requests focus in onCreate and releases it in onDestroy.
 */
package com.velvano.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;

import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.search.InfoPanel;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.drag.ActivityUtil;
import com.sybelix.util.ErrorReporter;
import com.sybelix.util.ValueUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class AudioFocusHelper {

	/**
	 * Replaced on every requestAudioFocus call; null until the first request.
	 */
	private static AudioManager.OnAudioFocusChangeListener afChangeListener;

	/**
	 * Reads the duration metadata of the file and returns it as an Integer, or null when unreadable.
	 */
	public static Integer readMetadataInt(File file) {
		String duration = InfoPanel.extractMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION);
		return ValueUtils.toInteger(duration, null);
	}

	/**
	 * Any failure, including a missing system service, is reported through ErrorReporter instead
	 * of thrown, so callers such as onDestroy keep going.
	 */
	public static void releaseAudioFocus(final Activity context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The listener the focus was requested with, so the abandon matches that request.
			audioManager.abandonAudioFocus(afChangeListener);
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * Seeks to progressFraction of the track length: with a 200000 ms duration, 0.25 seeks to
	 * 50000 ms. Does nothing when the controller has no player.
	 */
	public static void seekToFraction(PlaybackController playbackController, float progressFraction) {
		MediaPlayer mp = playbackController.getPlayer();
		if (mp == null) {
			return;
		}
		mp.getCurrentPosition();
		float dur = mp.getDuration();
		// The float product is truncated toward zero by the int cast, so 0.3333 of 10000 ms seeks
		// to 3333 ms.
		mp.seekTo((int) (dur * progressFraction));
	}

	/**
	 * Compares what ActivityUtil.getVersion reports for currentInstance with API level 4 (DONUT);
	 * the checked exceptions of that lookup propagate.
	 */
	public static boolean isVersionFourOrLater() throws IllegalAccessException, InvocationTargetException {
		return ActivityUtil.getVersion(MusicActivity.currentInstance) >= Build.VERSION_CODES.DONUT;
	}

	/**
	 * Asks for permanent focus for music playback, choosing the platform call by SDK level. Each
	 * branch is wrapped so a failure is reported rather than thrown.
	 */
	public static void requestAudioFocus(final Activity context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The new listener ignores every focus change, so losing focus doesn't pause playback
		// here.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
			}
		};
		int result;
		try {
			// Before Android O, focus is requested per stream, here the music stream.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		try {
			// From Android O on, the request carries media usage and music content attributes, and
			// accepts a delayed gain.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes playbackAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				AudioFocusRequest mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(playbackAttributes).setAcceptsDelayedFocusGain(true)
						.setOnAudioFocusChangeListener(afChangeListener).build();
				MediaPlayer p = new MediaPlayer();
				p.release();
				final Object lock = new Object();
				audioManager.requestAudioFocus(mAudioFocusRequest);
				synchronized (lock) {
				}
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
	}
}
