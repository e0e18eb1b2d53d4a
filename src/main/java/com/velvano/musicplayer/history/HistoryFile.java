/*
 * One entry from the play history: a file path and play id, plus the position in milliseconds
 * where that play ended.
 */
package com.velvano.musicplayer.history;

public class HistoryFile extends MusicPlayFile {

    private String name;
    private String directory;
    /**
     * Zero when the stored end position was null (see HistoryFileCursor.queryFile).
     */
    private Integer endMs;

    public HistoryFile(String name, String directory, Long musicPlayId, Integer endMs) {
        super(directory, name, musicPlayId);
        this.name = name;
        this.directory = directory;
        this.endMs = endMs;
    }

    public Integer getEndMs() {
        return endMs;
    }

    @Override
    public String toString() {
        return "HistoryFile{" +
                "musicPlayId=" + musicPlayId +
                ", name='" + name + '\'' +
                ", directory='" + directory + '\'' +
                '}';
    }

}
