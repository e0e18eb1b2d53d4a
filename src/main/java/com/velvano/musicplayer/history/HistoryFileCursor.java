/*
 * Walks the recorded plays one at a time in play-id order, asking the database each time for the
 * single nearest play before or after the current one. loadCurrent must run first: it fetches the
 * newest play, or the oldest when backward is false. Each call to next then steps one play
 * further, and current returns that play and writes its id into the caller's array. The current
 * play is the only state kept between calls. findParent, previous and getFiles throw, and goToBase
 * does nothing.
 */
package com.velvano.musicplayer.history;

import com.sybelix.util.file.FileFinder;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;
import com.velvano.musicplayer.db.DbManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class HistoryFileCursor extends FileFinder {

    /**
     * Shared by all cursors: how many history queries ran and their total wall time in
     * milliseconds.
     */
    static int queryCount = 0;
    static long queryTimeMs = 0;

    private HistoryFile currentFile;
    /**
     * True walks from newer to older plays (id descending); false walks from older to newer.
     */
    boolean backward = true;

    /**
     * Returns the play whose id is nearest to comparedToId on the given side, excluding that id
     * itself, or null when none is left.
     */
    private HistoryFile queryFile(Long comparedToId, boolean backward) throws Exception {
        queryCount++;
        long start = System.currentTimeMillis();
        try {
            List<LinkedHashMap> results = DbManager.openDatabase().queryAll("select f.name, d.directory, p.session_id, p.end_ms, p.id, f.created as f_created, p.created \n" +
                    "from music_play p\n" +
                    "join music_file f on p.music_file_id = f.id \n" +
                    "join music_directory d on f.music_directory_id = d.id \n" +
                    "where p.music_file_id = f.id and p.id " + (backward ? "<" : ">") + " " + comparedToId +
                    " order by p.id " + (backward ? "desc" : "asc") + " limit 1");
            if (results.size() == 0) {
                return null;
            }

            LinkedHashMap result = results.get(0);
            String name = (String) result.get("name");
            String directory = (String) result.get("directory");
            Long id = (Long) result.get("id");
            // A null end position becomes 0 rather than failing on unboxing.
            Long endMs = (Long) result.get("end_ms");
            return new HistoryFile(name, directory, id, endMs == null ? 0 : endMs.intValue());
        } finally {
            queryTimeMs += System.currentTimeMillis() - start;
        }
    }

    private void setCurrentFile(HistoryFile currentFile) {
        this.currentFile = currentFile;
    }

    @Override
    public File next(FileNavigator.Flag flag, Long[] musicPlayIds, SearchState searchState) throws Exception {
        // With no current file (an empty history, or the end already reached) the walk stays at
        // its end and returns null.
        currentFile = currentFile == null ? null : queryFile(currentFile.getMusicPlayId(), backward);
        return current(musicPlayIds);
    }

    @Override
    protected File findParent(File file) throws Exception {
        throw new Exception("Not implemented");
    }

    @Override
    public File current(Long[] musicPlayIds) {
        if (currentFile == null) {
            return null; // play history is empty
        }
        // The caller passes an array with at least one slot; index 0 receives the play id.
        musicPlayIds[0] = currentFile.getMusicPlayId();
        return currentFile;
    }

    @Override
    public File previous(Long[] musicPlayIds, SearchState searchState) throws Exception {
        throw new Exception("Not implemented");
    }

    public void loadCurrent() throws Exception {
        Long startId;
        boolean backward;
        if (this.backward) {
            // Long.MAX_VALUE with "<" matches every stored id, so the descending query returns the
            // highest id; likewise -1 with ">" gives the lowest id above -1.
            startId = Long.MAX_VALUE;
            backward = true;
        } else {
            startId = -1L;
            backward = false;
        }
        HistoryFile current = queryFile(startId, backward);
        setCurrentFile(current);
    }

    @Override
    public void goToBase(SearchState searchState) {

    }

    @Override
    public void goToFile(File file, SearchState searchState) {
        currentFile = (HistoryFile) file;
    }

    @Override
    public FileFinder duplicate() {
        // The copy shares the current file and walks in this cursor's direction.
        HistoryFileCursor copy = new HistoryFileCursor();
        copy.currentFile = currentFile;
        copy.backward = backward;
        return copy;
    }

    @Override
    public List<File> getFiles() throws Exception {
        throw new Exception("Not implemented");
    }

}
