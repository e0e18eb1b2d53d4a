/*
 * Row of music_play recording one playback of a music file within a session and how far it got.
 */
package com.velvano.musicplayer.db.model;

import com.velvano.database.Column;
import com.velvano.database.Table;

import java.io.File;

@Table(table="music_play", idColumn="id")
public class Play extends BaseRecord {


    @Column(column = "music_file_id")
    public Long musicFileId;

    @Column(column = "session_id")
    public Long sessionId;

    @Column(column = "end_ms")
    public Integer endMs;

    @Column(column = "end_type")
    public Integer endType;

    private File originalFile;

    /**
     * Clamps position divided by duration to the range 0 to 1: 90,000 of 180,000 ms gives 0.5, and
     * a -1 duration gives a negative value that is clamped to 0. A zero duration with a zero
     * position yields NaN, which neither bound changes.
     */
    public static double getProgressRatio(long position, MusicFile musicFile) {
        double duration = musicFile.durationMs;
        double ratio = position / duration;
        if (ratio > 1d) {
            ratio = 1d;
        }
        else if (ratio < 0d) {
            ratio = 0d;
        }
        return ratio;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    @Override
    public String toString() {
        return "MusicPlay{" +
                "id=" + id +
                ", created=" + created +
                ", music_file_id=" + musicFileId +
                ", sessionId=" + sessionId +
                ", end_ms=" + endMs +
                ", end_type=" + endType +
                ", originalFile=" + originalFile +
                '}';
    }
}
