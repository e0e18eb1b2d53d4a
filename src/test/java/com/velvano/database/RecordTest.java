/*
 * Runs one scenario against the app's SQLite database, opened through DbManager under Robolectric.
 * It inserts a session, a directory, two music files, a bookmark and a play, each row pointing at
 * the ids of rows inserted before it. It then reads rows back by id and by column values, updates
 * one file and deletes the play. Each step checks the ids, the field values read back or the exact
 * error messages.
 */
package com.velvano.database;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.Bookmark;
import com.velvano.musicplayer.db.model.Directory;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.db.model.Session;
import com.sybelix.util.CollectionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Record's insert, loads, update and delete on the app's schema (db-create-1.sql), through the
 * models of the music database.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void recordsOnTheSchema() throws Exception {
		// The activity is the context that DbManager opens the database file with.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// DbManager is one per process, so the database is opened once, here.
		DbManager db = DbManager.openDatabase();
		db.open(activity);
		SQLiteDatabase database = db.getDatabase();
		// One fixed instant, also used by musicFile, so dates read back can be compared with
		// assertEquals.
		Date created = new Date(1700000000000L);

		Session session = new Session();
		session.setCreated(created);
		session.setSessionStart(created);
		// insert both returns the new row id and sets the record's id field, and the assertion
		// checks that the two agree.
		long sessionId = session.insert(database);
		assertEquals((Long) sessionId, session.id);

		Directory directory = new Directory();
		// The directory refers to the session by its id, so the session has to be inserted first.
		directory.sessionId = session.id;
		directory.path = "/music";
		directory.insert(database);
		MusicFile first = musicFile(database, directory, "a.mp3");
		MusicFile second = musicFile(database, directory, "b.mp3");
		// Rows inserted later get larger ids, here b.mp3 after a.mp3.
		assertTrue(second.id > first.id);

		// By id, with every type read back: text, integers and dates.
		MusicFile loaded = new MusicFile();
		// exists fills the record it is called on, which is why the asserts below read their
		// fields from loaded.
		assertTrue(loaded.exists(db, first.id));
		assertEquals("a.mp3", loaded.fileName);
		assertEquals(directory.id, loaded.directoryId);
		assertEquals((Integer) 180000, loaded.durationMs);
		assertEquals(created, loaded.created);
		// second.id + 1 is past the last file inserted, so no row has that id.
		assertFalse(new MusicFile().exists(db, second.id + 1));

		// By columns: all must match, and each row gets its own record.
		List<MusicFile> inDirectory = first.loadMany(db, CollectionUtils.mapOf("music_directory_id", directory.id));
		assertEquals(2, inDirectory.size());
		assertNotSame(inDirectory.get(0), inDirectory.get(1));
		// loadByColumn returns plain Records, so the match is cast back to MusicFile.
		List<Record> byName = first.loadByColumn(db, "name", "b.mp3");
		assertEquals(1, byName.size());
		assertEquals(second.id, ((MusicFile) byName.get(0)).id);
		// Every pair must match: the directory matches both files but the name c.mp3 matches
		// neither, so the result is empty.
		assertEquals(0, first.loadMany(db, CollectionUtils.mapOf("music_directory_id", directory.id, "name", "c.mp3")).size());
		try {
			// With Cardinality.One, two matching rows make the call throw "Expected One" rather
			// than return either row.
			Record.loadOnColumns(db, MusicFile.class, CollectionUtils.mapOf("music_directory_id", directory.id), Record.Cardinality.One, null);
			fail("two rows where one was expected");
		} catch (Exception e) {
			assertEquals("Expected One", e.getMessage());
		}

		Bookmark bookmark = new Bookmark();
		bookmark.musicFileId = first.id;
		bookmark.sessionId = session.id;
		bookmark.positionMs = 61000;
		bookmark.autoOverwrite = true;
		bookmark.insert(database);
		Bookmark loadedBookmark = new Bookmark();
		assertTrue(loadedBookmark.exists(db, bookmark.id));
		assertEquals((Integer) 61000, loadedBookmark.positionMs);
		assertEquals(true, loadedBookmark.autoOverwrite);

		// Update writes every column of the row with that id.
		first.fileName = "renamed.mp3";
		// update returns the number of rows changed, which is 1 for the row with first's id.
		assertEquals(1, first.update(database));
		// Loading into the same record again overwrites the fields it got from the earlier load.
		loaded.exists(db, first.id);
		assertEquals("renamed.mp3", loaded.fileName);
		// b.mp3 keeps its name, so the update touched no other row.
		assertEquals("b.mp3", ((MusicFile) second.loadByColumn(db, "name", "b.mp3").get(0)).fileName);

		Play play = new Play();
		play.musicFileId = second.id;
		play.sessionId = session.id;
		play.endMs = 5000;
		play.insert(database);
		// Deleting the play removes only its own row, and the check below shows the music file it
		// pointed at is still there.
		play.delete(database);
		assertFalse(new Play().exists(db, play.id));
		assertTrue(new MusicFile().exists(db, second.id));

		try {
			// setValues maps each column name to a field, and a key with no field fails with its
			// name in the message.
			new MusicFile().setValues(CollectionUtils.mapOf("name", "x.mp3", "no_such_column", 1));
			fail("unknown column accepted");
		} catch (Exception e) {
			assertEquals("Field not found: no_such_column", e.getMessage());
		}
	}

	/**
	 * The directory must already be inserted, because its id and session id are copied into the
	 * file; every file gets the same date and a duration of 180000 ms.
	 */
	static MusicFile musicFile(SQLiteDatabase database, Directory directory, String name) throws Exception {
		MusicFile file = new MusicFile();
		file.created = new Date(1700000000000L);
		file.directoryId = directory.id;
		file.sessionId = directory.sessionId;
		file.fileName = name;
		file.durationMs = 180000;
		file.insert(database);
		return file;
	}
}
