/*
 * Pairs a file with a selection and a timestamp, each set once in the constructor. getPath returns
 * the absolute path when full is true, otherwise the bare name.
 */
package com.sybelix.util.file;

import java.io.File;

public class FileEntry {
    private File file;
    private final Selection selection;
    private final Long timestamp;

    public FileEntry(File file, Selection selection, Long timestamp) {
        this.file = file;
        this.selection = selection;
        this.timestamp = timestamp;
    }

    public File getFile() {
        return file;
    }

    public String getPath(boolean full) {
        return full ? file.getAbsolutePath() : file.getName();
    }

    public Selection getSelection() {
        return selection;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
