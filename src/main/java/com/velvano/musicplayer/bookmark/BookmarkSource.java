/*
 * Serves stored bookmarks one at a time as a file source for playback. loadBookmark picks the
 * first bookmark, and next then steps to the neighbouring bookmark id. current hands back the held
 * bookmark and writes its id into the caller's array. The bookmark field is the only cursor:
 * goToFile replaces it, and duplicate copies it together with the direction.
 */
package com.velvano.musicplayer.bookmark;

import com.velvano.musicplayer.db.DbManager;
import com.sybelix.util.StringUtils;
import com.sybelix.util.file.FileFinder;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class BookmarkSource extends FileFinder {

	Bookmark bookmark = null;
	/**
	 * True walks from the highest bookmark id downward, and false from the lowest upward;
	 * loadBookmark and next both read it.
	 */
	boolean fromEnd = true;

	/**
	 * Returns the single bookmark whose id is nearest below id when lessThan is true, or nearest
	 * above it otherwise, joined to its file and directory, or null when there is none. For
	 * example, id 10 with lessThan true takes the largest id under 10.
	 */
	private Bookmark findBookmark(Long id, boolean lessThan) throws Exception {
		List<LinkedHashMap> rs = DbManager.openDatabase().queryAll(
												  "select f.name, d.directory, p.session_id, p.ms, p.id, f.created as f_created, p.created, p.name as p_name \n"
												+ "from music_bookmark p\n"
												+ "join music_file f on p.music_file_id = f.id \n"
												+ "join music_directory d on f.music_directory_id = d.id \n"
												+ "where p.music_file_id = f.id and p.id " + (lessThan ? "<" : ">") + " " + id
												+ " order by p.id " + (lessThan ? "desc" : "asc")
												+ " limit 1");

		if (rs.size() == 0)
			return null;

		LinkedHashMap row = rs.get(0);

		String name = (String) row.get("name");
		String bookmarkName = (String) row.get("p_name");
		String dir = (String) row.get("directory");
		Long bookmarkId = (Long) row.get("id");
		// ms arrives as a Long and is narrowed to int for the Bookmark.
		Long ms = (Long) row.get("ms");

		return new Bookmark(dir, name, bookmarkName, bookmarkId, ms.intValue());
	}

	private void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
	}

	@Override
	public File next(FileNavigator.Flag repeat, Long[] musicPlayIds, SearchState searchState) throws Exception {
		// Steps from the current bookmark in the same direction loadBookmark started; the result
		// is null at the end of the list, and stays null once there or when there is none.
		bookmark = bookmark == null ? null : findBookmark(bookmark.getMusicPlayId(), fromEnd);
		return current(musicPlayIds);
	}

	@Override
	protected File findParent(File f) throws Exception {
		throw new Exception("Not implemented");
	}
	
	@Override
	public File current(Long[] musicPlayIds) {
		Bookmark b = bookmark;
		if(b == null)
			return null;
		
		// Callers read the id from slot 0, so the array needs at least one element.
		musicPlayIds[0] = b.getMusicPlayId();
		return bookmark;
	}

	@Override
	public File previous(Long[] musicPlayIds, SearchState searchState) throws Exception {
		throw new Exception("Not implemented");
	}

	@Override
	public void goToBase(SearchState searchState) {
	}

	@Override
	public void goToFile(File file, SearchState searchState) {
		// Only Bookmark instances work here; any other File fails the cast.
		bookmark = (Bookmark) file;
	}

	@Override
	public FileFinder duplicate() {
		// The copy keeps the current bookmark and walks in this source's direction.
		BookmarkSource source = new BookmarkSource();
		source.bookmark = this.bookmark;
		source.fromEnd = this.fromEnd;
		return source;
	}

	@Override
	public List<File> getFiles() throws Exception {
		throw new Exception("Not implemented");
	}

	public void loadBookmark() throws Exception {
		Long startingPoint;
		boolean prev;
		
		// Long.MAX_VALUE with < picks the highest id, while -1 with > picks the lowest id above
		// -1.
		if(fromEnd) {
			startingPoint = Long.MAX_VALUE;
			prev = true;
		}
		else {
			startingPoint = -1l;
			prev = false;
		}
		
		Bookmark bookmark = findBookmark(startingPoint, prev);
		setBookmark(bookmark);
	}

	@Override
	protected String readName(File f) throws Exception {
		Bookmark b = (Bookmark) f;
		com.velvano.musicplayer.db.model.Bookmark bookmark = b.store();
		// A blank stored name yields null.
		if (!StringUtils.isBlank(bookmark.name)) {
			return bookmark.name;
		}
		return null;
	}
}
