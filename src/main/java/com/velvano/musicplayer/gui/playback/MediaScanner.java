/*
 * Finds directories that hold playable media. findMediaDirectories walks from "/" to depth 2 and
 * keeps each directory path containing "/storage" or "/sdcard" that is not below a path already
 * kept. filterPlayable then keeps only the directories where a search with TrackManager's
 * extension filter finds entries. findMediaFiles chains the two and wraps the surviving paths as
 * File objects, which TrackManager uses as its navigator's roots.
 */
package com.velvano.musicplayer.gui.playback;

import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;
import com.sybelix.util.file.FileEntry;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.FilterEntry;
import com.sybelix.util.file.ScanEvent;
import com.sybelix.util.file.ScanListener;
import com.sybelix.util.file.SearchState;
import com.sybelix.util.file.TargetType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MediaScanner {

    /**
     * Each path is checked on its own with a fresh navigator rooted at that path. The output list
     * keeps the iteration order of the sorted input set.
     */
    public static List<String> filterPlayable(SortedSet<String> results) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String path : results) {
            {
                File f = new File(path);
                // setIgnoreCase is applied to the object returned by copy(), not directly to the
                // filter TrackManager holds.
                FileMatcher matcher = TrackManager.getExtensionFilter().copy();
                matcher.setIgnoreCase(true);
                FileNavigator nav = new FileNavigator(f, null, false, false, null, null, null);
                nav.goToBase((SearchState) null);
                int[] count = {0};
                // A directory is kept when the returned result has at least one entry; the
                // listener's counter plays no part in that decision.
                if (nav.find(new FilterEntry(matcher, 111), new ScanListener() {
                    @Override
                    protected void onEvent(int depth, ScanEvent scanEvent, FileEntry fileEntry, File file) {
                        count[0]++;
                    }
                }, true, null).getEntries().size() > 0) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    /**
     * The walk is treated as cyclic: the first find result is remembered, and the loop ends when
     * find returns it again. A guard of 100000 iterations logs an error and stops the loop if that
     * result never comes back.
     */
    public static SortedSet<String> findMediaDirectories() throws Exception {
        long now = System.currentTimeMillis();
        FileNavigator nav = new FileNavigator(new File("/"), null, false, false, null, null, null);
        FileMatcher start = new FileMatcher(TargetType.Directory, null, null, null, false);
        SearchState state = start.getOptions();
        state.setDepth(2);
        // These exclusions are put on the search state before goToBase(state), so the walk that
        // follows starts with them in place.
        state.exclude(new File("/acct/"));
        state.exclude(new File("/proc/"));
        state.exclude(new File("/sys/"));
        state.exclude(new File("/system/"));
        state.exclude(new File("/mnt/"));

        nav.goToBase(state);
        File first = nav.find(start);

        // Results come back shortest path first, and equal lengths are in string order.
        SortedSet<String> set = new TreeSet<>(new PathLengthComparator());
        List<String> alternatives = CollectionUtils.listOf("/storage", "/sdcard");
        File sdRoot = new File("/sdcard");
        boolean mapsTo = sdRoot.exists();
        File current = null;
        int iteration = 0;
        walk:
        while (true) {
            current = nav.find(start);
            iteration++;
            boolean isOriginal = current.equals(first);
            if (isOriginal) {
                break;
            } else if (iteration > 100000) {
                Log.error("Sanity check: " + iteration);
                break;
            } else {
                String path = current.getPath();
                for (String loc : alternatives) {
                    // Example: once "/storage" is kept, "/storage/emulated" contains "/storage"
                    // but starts with a kept path, so it is skipped.
                    if (path.contains(loc)) {
                        // skip paths below an already collected directory
                        for (String s : set) {
                            if (path.startsWith(s)) {
                                // The labelled continue jumps to the next find result, leaving
                                // both the set loop and the alternatives loop.
                                continue walk;
                            }
                        }
                        set.add(current.getAbsolutePath());
                        // The break keeps a path that contains both markers from being handled
                        // twice.
                        break;
                    }
                }
            }
        }
        now = System.currentTimeMillis();
        return set;

    }

    /**
     * Each returned File is one of the directories that passed filterPlayable, not an individual
     * track.
     */
    public static List<File> findMediaFiles() throws Exception {
        SortedSet<String> dirs = findMediaDirectories();
        List<String> results = filterPlayable(dirs);
        List<File> out = new ArrayList<>();
        for (String result : results) {
            out.add(new File(result));
        }
        return out;
    }
}
