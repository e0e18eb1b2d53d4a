/*
 * Gives b.mp3 a title and an artist in the fake metadata retriever, plays it and opens Song
 * Information. It then checks the fields listed and that the slide panel holds a SlideView.
 */
package com.velvano.musicplayer;

import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;

import com.velvano.drag.ViewBuilder;
import com.velvano.musicplayer.gui.widget.SlideView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static com.velvano.musicplayer.BrowserSteps.until;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SongInformationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void songInformationShowsThePlayingFilesMetadata() throws Exception {
		AppStart.boot(BrowserSteps.music(tmp, "Album1/a.mp3", "Album1/b.mp3"));
		// Metadata is keyed by b.mp3's /sdcard path.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Album1/b.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song B");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Album1/b.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		BrowserSteps.playThenOpen("Song Information", "sdcard", "Album1", "b.mp3");
		// A value the file lacks shows [Unknown].
		until("middle: Key Title: Song B | Album: [Unknown] | Artist: Band | Bitrate: [Unknown] | Genre: [Unknown]"
				+ " | Track Number: [Unknown] | Date: [Unknown] | Duration: 10000 | Location: [Unknown]"
				+ " | Num Tracks: [Unknown] | b.mp3 | /sdcard/Album1\n");
		// Read on the main thread: the first child of slidePanel_12 must be a SlideView.
		assertTrue(AppStart.onMain(() -> ((ViewGroup) ViewBuilder.getView("slidePanel_12", false)).getChildAt(0)) instanceof SlideView);
	}
}
