/*
 * Lists past plays from a HistoryFileCursor, adding each play's progress and how long ago it
 * started to its row label. The static formatting helpers and highlight span are also used by
 * BookmarkSearch. Rows whose timestamp has no matching play record throw during styling.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.velvano.cache.view.explorer.ItemAction;
import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.gui.widget.FileBrowser;
import com.velvano.musicplayer.history.HistoryFileCursor;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;
import com.sybelix.util.StringUtils;
import com.sybelix.util.file.FileEntry;
import com.sybelix.util.file.FileFinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistorySearch extends BaseSearchScreen {
    /**
     * One span instance is reused for the appended text of every row.
     */
    static ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xffbbaaaa);
	static public long minuteMillis = 60 * 1000;
	static public long hourMillis = minuteMillis * 60;
	static public long dayMillis = hourMillis * 24;
	/**
	 * Formats dates that are a week or more in the past.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

	/**
	 * A null file gives an empty string, a negative position gives "<0.1%", zero gives "0.0%", and
	 * any other value is the ratio from Play.getProgressRatio as a percentage with one decimal.
	 */
	public static String formatProgress(long positionMs, MusicFile file) {
		if (file == null) return "";
		if (positionMs < 0) {
			return "Progress: <0.1%";
        }
        if (positionMs == 0) {
			return "Progress: 0.0%";
		}
        double progress = Play.getProgressRatio(positionMs, file);
        String formattedProgress = String.format("%.1f", progress * 100D) + "%";
		return "Progress: " + formattedProgress;
	}
	/**
	 * The file is only checked for null. A position of 90000 gives "(1.5 minutes)", and zero or
	 * less gives "(~0 minutes)".
	 */
	public static String formatMinutes(Integer positionMs, MusicFile file) {
		if (file == null) return "";
		if (positionMs <= 0) {
			return "(~0 minutes)";
        }
        return String.format("(%.1f minutes)", (double) positionMs / 60000.0);
	}
	private static String pluralSuffix(String val) {
		// Only an exact "1.0" or "1" is singular, so "0.9" and "1.1" both take "s".
		if (val.equals("1.0")) {
			return "";
		}
		if (val.equals("1")) {
			return "";
		}
		return "s";
	}

	/**
	 * Picks the largest unit under its limit; for example a 90-minute gap fails the hour test and
	 * gives "1.5 Hours ago". A timestamp in the future gives a negative gap and a negative minute
	 * count.
	 */
	public static String formatTimeAgo(Date timestamp) {
        Date now = new Date();
        long diff = now.getTime() - timestamp.getTime();
		String value;
		if (diff < hourMillis) {
			value = String.format("%.1f", (double)diff/(double)minuteMillis);
			return value + " Minute" + pluralSuffix(value) + " ago";
		}
		if (diff < dayMillis) {
			value = String.format("%.1f", (double)diff/(double)hourMillis);
			return value + " Hour" + pluralSuffix(value) + " ago";
		}
		if (diff < 7 * dayMillis) {
			value = String.format("%.1f", (double)diff/(double)dayMillis);
			return value + " Day" + pluralSuffix(value) + " ago";
		}
        return String.format(dateFormat.format(timestamp));
    }

	@Override
	protected FileBrowser createResultTree(File folder, Map<File, List<File>> resolvedSelections, Map<File, Comparator<File>> fileComparators, ItemAction folderAction) throws Exception {
		FileBrowser ui = new FileBrowser(folder, resolvedSelections, fileComparators, true, folderAction) {
			@Override
			protected SpannableString applyStyle(FileEntry entry, File file, SpannableString name, int selectionBegin, int selectionEnd) throws Exception {
                // Entries without a timestamp have no play record and keep their plain name.
                if (entry.getTimestamp() == null) {
					return name;
				}
				Play play = new Play();
				if (!play.exists(DbManager.openDatabase(), entry.getTimestamp())) {
					throw new Exception("Not found: " + entry.getTimestamp());
				}
				Long musicFileId = (play.musicFileId);
				MusicFile musicFile = new MusicFile();
				if (!musicFile.exists(DbManager.openDatabase(), musicFileId)) {
					Log.error("Not found: " + play.musicFileId);
					musicFile = null;
				}

                String progress = HistorySearch.formatProgress(play.endMs, musicFile);
                String time = HistorySearch.formatTimeAgo(play.created);
                // The dash separator is added only when a progress text exists, so a missing music
                // file leaves just the time.
                String status = StringUtils.isBlank(progress) ? progress : progress + "\u2014";
                status = status + time;
                SpannableString message = new SpannableString("\n" + status);
                message.setSpan(HistorySearch.highlightSpan, 0, message.length(), 0);
                // TextUtils.concat returns a SpannedString when its arguments carry spans, which
                // is what this cast relies on.
                SpannedString ret = (SpannedString) TextUtils.concat(name, message);
                return new SpannableString(ret);
            }
        };
		return ui;
	}
	@Override
	protected void bindSearchView(Activity searchActivity, Object contextView) {
	}
	@Override
	protected FileFinder createFileSource() throws Exception {
        HistoryFileCursor source = new HistoryFileCursor();
        source.loadCurrent();
		return source;
	}
	@Override
	protected Map buildFolderMap() {
		// Folder rows are drawn on this background color.
		return CollectionUtils.mapOf("backgroundColor",0xff554444);
	}

	@Override
	public String getSearchTitle() {
		return "History Search";
	}
	@Override
	public String getSearchPathLabel() {
		return "Search Full Path";
	}

	@Override
	protected void onSearchComplete() {
	}

	@Override
	protected String getBackgroundColor() {
		return "0xff442222";
	}
}
