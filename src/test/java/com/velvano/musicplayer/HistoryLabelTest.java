/*
 * Checks the text helpers behind a history row: progress as a share of a file's duration, minutes
 * played, and how long ago a play happened, with a date from 2020 shown as a calendar date.
 */
package com.velvano.musicplayer;

import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.gui.search.HistorySearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryLabelTest {

	@Test
	public void labelsGiveProgressAndAge() {
		MusicFile file = new MusicFile();
		// With a 10000 ms duration, 2500 ms gives 25.0%, and 12000 ms, past the end, still reads
		// 100.0%.
		file.durationMs = 10000;
		assertEquals("Progress: 25.0%", HistorySearch.formatProgress(2500, file));
		assertEquals("Progress: 100.0%", HistorySearch.formatProgress(12000, file));
		assertEquals("Progress: 0.0%", HistorySearch.formatProgress(0, file));
		// A negative position reads <0.1%, and a null file gives an empty label.
		assertEquals("Progress: <0.1%", HistorySearch.formatProgress(-1, file));
		assertEquals("", HistorySearch.formatProgress(2500, null));
		// 90000 ms is 1.5 minutes; zero reads as ~0.
		assertEquals("(1.5 minutes)", HistorySearch.formatMinutes(90000, file));
		assertEquals("(~0 minutes)", HistorySearch.formatMinutes(0, file));
		long now = System.currentTimeMillis();
		assertEquals("1.0 Minute ago", HistorySearch.formatTimeAgo(new Date(now - 60000)));
		assertEquals("1.5 Hours ago", HistorySearch.formatTimeAgo(new Date(now - 90 * 60000)));
		assertEquals("1.0 Day ago", HistorySearch.formatTimeAgo(new Date(now - HistorySearch.dayMillis)));
		// new Date(120, 0, 2) is 2 January 2020, since this constructor counts years from 1900 and
		// months from 0.
		assertEquals("Jan 02, 2020", HistorySearch.formatTimeAgo(new Date(120, 0, 2)));
	}
}
