package com.sybelix.util.file;

import com.velvano.musicplayer.gui.playback.TrackManager;
import com.sybelix.util.CollectionUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * FileNavigator walks a folder tree depth-first in path order, and FileFinder finds the music
 * files in it through the app's extension filter.
 */
public class FileNavigatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File base;

	@Before
	public void setUp() throws Exception {
		base = folder.getRoot();
		// Created out of order and with one upper-case extension, so the tests check sorting and
		// case.
		for (String path : new String[] {"h.txt", "b/e/f.MP3", "a.mp3", "b/d.txt", "g.flac", "b/c.ogg"}) {
			File f = new File(base, path);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
	}

	// Not recorded, as MediaScanner has it: recording a move reads the playing position from the
	// database.
	FileNavigator navigator(boolean open) throws Exception {
		return new FileNavigator(base, null, false, open, null, null, null);
	}

	String name(File f) {
		// Relative to base with the platform separator, which the expected lists write as '/'.
		return base.toPath().relativize(f.toPath()).toString();
	}

	/** The names from the current file on, until next wraps around to the first one. */
	List<String> walk(FileNavigator nav, SearchState state) {
		List<String> names = CollectionUtils.listOf(name(nav.getCurrent()));
		FileNavigator.Flag wrapped = new FileNavigator.Flag();
		// The cap ends the loop if next never wraps; the tree has 8 entries.
		while (names.size() < 20) {
			File f = nav.next(wrapped, null, state);
			// On wrapping, next returns the first name again.
			if (wrapped.flag) {
				assertEquals(names.get(0), name(f));
				break;
			}
			names.add(name(f));
		}
		return names;
	}

	@Test
	public void walksDepthFirstInOrder() throws Exception {
		FileNavigator nav = navigator(true);
		assertEquals(CollectionUtils.listOf("a.mp3", "b", "b/c.ogg", "b/d.txt", "b/e", "b/e/f.MP3", "g.flac", "h.txt"), walk(nav, null));
		// Backward from the first file: around to the last, then into the deepest last file of b.
		nav.goToBase(null);
		assertEquals("h.txt", name(nav.previous(null, null)));
		assertEquals("g.flac", name(nav.previous(null, null)));
		assertEquals("b/e/f.MP3", name(nav.previous(null, null)));
	}

	@Test
	public void depthLimitAndExclusions() throws Exception {
		// As MediaScanner.findMediaDirectories limits its walk.
		SearchState state = new SearchState(null, null);
		// With this limit b/e is listed but not entered, so f.MP3 is missing; h.txt is excluded on
		// its own.
		state.setDepth(FileFinder.depthOf(base) + 1);
		state.exclude(new File(base, "h.txt"));
		FileNavigator nav = navigator(false);
		nav.goToBase(state);
		assertEquals(CollectionUtils.listOf("a.mp3", "b", "b/c.ogg", "b/d.txt", "b/e", "g.flac"), walk(nav, state));
		// A folder whose every child is excluded is stepped over like an empty one.
		state = new SearchState(null, null);
		state.exclude(new File(base, "b/e/f.MP3"));
		nav.goToBase(state);
		// b/e itself still appears; only its excluded file is left out.
		assertEquals(CollectionUtils.listOf("a.mp3", "b", "b/c.ogg", "b/d.txt", "b/e", "g.flac", "h.txt"), walk(nav, state));
	}

	@Test
	public void findsMusicFiles() throws Exception {
		FileNavigator nav = navigator(true);
		List<String> found = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// find starts after the current file, so a.mp3 comes last.
			found.add(name(nav.find(TrackManager.getExtensionFilter())));
		}
		// Extensions match in any case; after the last match the search goes on from the top.
		assertEquals(CollectionUtils.listOf("b/c.ogg", "b/e/f.MP3", "g.flac", "a.mp3"), found);
	}

	List<String> scan(FileMatcher matcher, int limit, List<ScanEvent> events) throws Exception {
		EntryList list = navigator(true).find(new FilterEntry(matcher, limit), new ScanListener() {
			@Override
			protected void onEvent(int depth, ScanEvent event, FileEntry file, File target) {
				events.add(event);
			}
		}, true, null);
		List<String> names = new ArrayList<>();
		list.getEntries().forEach(entry -> names.add(name(entry.getFile())));
		return names;
	}

	@Test
	public void scansIntoAnEntryList() throws Exception {
		// As MediaScanner.filterPlayable: the first file counts, and the scan stops on coming back to it.
		FileMatcher matcher = TrackManager.getExtensionFilter().copy();
		// Needed so f.MP3 matches the lower-case extension.
		matcher.setIgnoreCase(true);
		List<ScanEvent> events = new ArrayList<>();
		assertEquals(CollectionUtils.listOf("a.mp3", "b/c.ogg", "b/e/f.MP3", "g.flac"), scan(matcher, 111, events));
		assertEquals(ScanEvent.Start, events.get(0));
		assertEquals(ScanEvent.Finish, events.get(events.size() - 1));
		// One FoundNewFile per matching file.
		assertEquals(4, events.stream().filter(e -> e == ScanEvent.FoundNewFile).count());
		// The entry count is capped by the filter's index.
		assertEquals(CollectionUtils.listOf("a.mp3", "b/c.ogg"), scan(matcher, 2, new ArrayList<>()));
		// A name search, as BaseSearchScreen's: the text is found in the name in any case.
		matcher.setText("MP");
		assertEquals(CollectionUtils.listOf("a.mp3", "b/e/f.MP3"), scan(matcher, 101, new ArrayList<>()));
	}
}
