/*
 * A File that also carries the id of the music play it came from, so two plays of the same path
 * stay distinct.
 */
package com.velvano.musicplayer.history;

import java.io.File;

public class MusicPlayFile extends File {

    protected Long musicPlayId;

    public MusicPlayFile(String directory, String name, Long musicPlayId) {
        super(directory, name);
        this.musicPlayId = musicPlayId;
    }

    public Long getMusicPlayId() {
        return musicPlayId;
    }

    /**
     * Equal only for the same concrete class, the same path as File compares it, and the same play
     * id, with two null ids counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MusicPlayFile that = (MusicPlayFile) o;

        if (musicPlayId != null ? !musicPlayId.equals(that.musicPlayId) : that.musicPlayId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (musicPlayId != null ? musicPlayId.hashCode() : 0);
        return result;
    }

}
