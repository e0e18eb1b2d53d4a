/*
 * Holds an ordered list of file entries. It looks one up by file equality and renders the list as
 * numbered lines for display.
 */
package com.sybelix.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EntryList {

    List<FileEntry> entries = new ArrayList<FileEntry>();

    /**
     * Scans in list order and returns the first entry whose file equals the argument, or null when
     * none does.
     */
    public FileEntry findEntry(File file) {
        for (FileEntry e : entries) {
            if (e.getFile().equals(file)) {
                return e;
            }
        }
        return null;
    }


    /**
     * Gives lines like "#0: a.mp3" and "#1: b.mp3" joined by newlines with no trailing newline; an
     * empty list gives "".
     */
    public String describe(boolean full) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (FileEntry e : entries) {
            if (i > 0) {
                s.append("\n");
            }
            s.append("#" + i + ": " + e.getPath(full));
            i++;
        }
        return s.toString();
    }

    public List<FileEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return describe(true);
    }
}
