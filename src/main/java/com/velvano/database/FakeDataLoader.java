/*
 * Debug helper that replaces all bookmarks with fake ones. It clears MUSIC_BOOKMARK and adds three
 * bookmarks on made-up paths. It then adds one bookmark for each of the first five tracks in
 * MUSIC_FILE, loading each track as a MusicFile record to get its file.
 */
package com.velvano.database;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.MusicFile;
import com.sybelix.util.BackgroundTask;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

class FakeDataLoader extends BackgroundTask {
    final DatabaseHelper helper;

    FakeDataLoader(DatabaseHelper helper){
        this.helper = helper;
    }

    @Override
    public void execute() throws Exception {


        List<LinkedHashMap> sessions = helper.queryAll("select * from MUSIC_SESSION");
        // Requires at least one MUSIC_SESSION row, since get(0) throws on an empty result.
        Long sessionId = (Long) sessions.get(0).get("id");

        List<LinkedHashMap> tracks = helper.queryAll("select * from MUSIC_FILE");

        helper.execute("delete from MUSIC_BOOKMARK");

        List<LinkedHashMap> bookmarks = helper.queryAll("select * from MUSIC_BOOKMARK");

        File file = new File("/temp/fake/fakefile.mp3");

        DbManager.openDatabase().getOrCreateBookmark(file, 555, "fake file name 1");
        DbManager.openDatabase().getOrCreateBookmark(file, 666, "fake file name ----");

        file = new File("/temp2/fake2/fakefile2.mp3");

        DbManager.openDatabase().getOrCreateBookmark(file, 123, "fake file name 2");

        // Positions are 3321 times (i + 5), from 16605 for the first track to 29889 for the fifth;
        // only the fourth track gets a display name.
        for(int i = 0; i < Math.min(5, tracks.size()); i++) {
            Long fileId = (Long) tracks.get(i).get("id");

            MusicFile musicFile = new MusicFile();
            // exists loads the track's row into musicFile, so getFile reflects that row.
            musicFile.exists(DbManager.openDatabase(), fileId);
            String displayName = null;
            if(i == 3) displayName = "Custom name!";
            DbManager.openDatabase().getOrCreateBookmark(musicFile.getFile(), 3321 * (i+5), displayName);
        }
    }
}
