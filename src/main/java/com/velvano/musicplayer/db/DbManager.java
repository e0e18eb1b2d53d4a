/*
 * Keeps the app's single database helper, which records plays, bookmarks and sessions and gets or
 * creates rows for directories and music files. It listens on the music event bus: onMusicEvent
 * throttles player ticks and hands them to handlePlaybackUpdate, which inserts a Play row when a
 * new file starts and updates that row while the same file keeps reporting. Play state
 * (currentPlay, lastTickMillis, tickCount) is guarded by the instance monitor, while database
 * writes synchronize on the inherited lock. Every timestamp comes from currentDate, so a non-null
 * fixedDate pins them all.
 */
package com.velvano.musicplayer.db;

import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.db.model.Bookmark;
import com.velvano.musicplayer.db.model.Directory;
import com.velvano.musicplayer.db.model.MusicFile;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.db.model.Session;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.musicplayer.gui.theme.AppTheme;
import com.velvano.musicplayer.gui.search.BookmarkSearch;
import com.velvano.musicplayer.gui.search.InfoPanel;
import com.velvano.util.FileUtils;
import com.velvano.database.DatabaseHelper;
import com.velvano.database.Record;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;
import com.sybelix.util.ValueUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DbManager extends DatabaseHelper implements MusicEventListener {

	/**
	 * When set, currentDate returns this instead of the clock for every created, session start and
	 * session end timestamp.
	 */
	Date fixedDate = null;
	private Play currentPlay;
	int tickCount = 0;

	/**
	 * Registers with the music event bus under the key "musicDbUtil" on construction; openDatabase
	 * creates the one shared instance.
	 */
	public DbManager() {
		super();
		MusicEventBus.addListener("musicDbUtil", this);
	}

	Play pendingPlay = null;

	long lastTickMillis = 0;

    /**
     * Called only from onMusicEvent while it holds the instance monitor. An event for
     * currentPlay's file rewrites that row with its latest endMs, and a Stopped state then drops
     * currentPlay and resets the tick clock. An event for any other file inserts a new Play and
     * makes it current, without writing the previous one again.
     */
    private void handlePlaybackUpdate(MusicEvent event) throws Exception {
        long startTimeMs;
        synchronized (this) {
			startTimeMs = System.currentTimeMillis();
			File currentFile = event.getFile();

			if (currentFile != null) {
                PlayerState state = event.getMediaPlayerState();
                boolean setupNewPlay = false;
                if (currentPlay != null && currentFile.equals(currentPlay.getOriginalFile())) {
                    // update db
                    currentPlay.update(getDatabase());
                    if (state == PlayerState.Stopped) {
                        lastTickMillis = 0;
                        currentPlay = null;
                    }
                }
                else {
                    setupNewPlay = true;
                }
                if (setupNewPlay) {
                    Play play = startPlay(currentFile);
                    lastTickMillis = 0;
                    currentPlay = play;
                }

                // Auto-overwrite bookmark saves run under BookmarkSearch.lock and only for
                // TickUpdate events, so state-change events never move the bookmark.
                synchronized (BookmarkSearch.lock) {
                    if (event.getMediaPlayerEventType() == MediaPlayerEvent.TickUpdate) {
                        updateAutoOverwriteBookmark(currentPlay);
                    }
                }

                tickCount++;

                startTimeMs = System.currentTimeMillis();
			}
			else {
				Log.warnOnce("Should be null here");
			}
		}
	}

    /**
     * Only the bookmark BookmarkSearch currently reports is touched, and only when its
     * autoOverwrite flag is set.
     */
    private void updateAutoOverwriteBookmark(Play play) throws Exception {
        Bookmark visibleBookmark = BookmarkSearch.getCurrentPosition();
        if (visibleBookmark != null && visibleBookmark.autoOverwrite) {
            BookmarkSearch.savePosition(play, visibleBookmark, null);
        }
    }

	private static DbManager instance;

	/**
	 * Lazily builds the shared instance under the class monitor and schedules cleanup once, on
	 * first creation.
	 */
	public synchronized static DbManager openDatabase() {
		if (instance == null) {
			instance = new DbManager();
			instance.scheduleCleanup();
		}
		return instance;
	}

	@Override
	protected String getDatabaseName() {
		return "testdb.db";
	}

	/**
	 * Resolves or inserts the file's directory and music file rows, then inserts a new Play. The
	 * File is attached so later events can be matched to this play.
	 */
	public Play startPlay(File file) throws Exception {
		MusicFile musicFile = loadMusicFile(file);

		Directory directory = new Directory();
		directory.exists(this, musicFile.directoryId);

		Play play = createPlay(musicFile);
		play.setOriginalFile(file);

		return play;
	}

	/**
	 * The play starts with end type 0, and its endMs stays -1 until a nonzero player position
	 * replaces it. The current session id must be non-null here because it is unboxed.
	 */
	private Play createPlay(MusicFile musicFile) throws Exception {
		synchronized (lock) {
			Play play = new Play();
			play.created = currentDate();
			play.endType = 0;
			// clear out any old end ms
			play.endMs = -1;
			play.musicFileId = musicFile.id.longValue();
			play.sessionId = MusicActivity.getCurrentSessionId().longValue();

			play.insert(getDatabase());
			return play;
		}
	}

	public Bookmark getOrCreateBookmark(File currentFile, Integer endMs, String name) throws Exception {
		return createBookmark(currentFile, endMs, name, false);
	}

	/**
	 * With alwaysCreate false, any existing bookmark for the file is returned as is, ignoring
	 * endMs and name. With it true, a new row is always inserted with autoOverwrite off.
	 */
	public Bookmark createBookmark(File currentFile, Integer endMs, String name, boolean alwaysCreate) throws Exception {

		// create bookmark
		synchronized (lock) {

			MusicFile musicFile = loadMusicFile(currentFile);

			Bookmark bookmark = new Bookmark();
			if (!alwaysCreate) {
				List<Bookmark> bookmarks = getBookmarks(currentFile);
				if (bookmarks.size() > 0) {
					return bookmarks.get(0);
				}
			}
			bookmark.created = currentDate();
			bookmark.name = name;
			bookmark.positionMs = endMs;
			bookmark.sessionId = MusicActivity.getCurrentSessionId();
			bookmark.musicFileId = musicFile.id;
			bookmark.autoOverwrite = false;

			bookmark.insert(getDatabase());
			return bookmark;
		}
	}

	public MusicFile loadMusicFile(File currentFile) throws Exception {
		synchronized (lock) {
			return getOrCreateMusicFile(currentFile, false);
		}
	}

	/**
	 * Looks up a row by file name and directory id, creating the directory row first if needed.
	 * forceInsert ignores the lookup result and inserts another row, while a normal call that
	 * finds two or more matching rows throws.
	 */
	public MusicFile getOrCreateMusicFile(File currentFile, boolean forceInsert) throws Exception {
		synchronized (lock) {
			MusicFile music = new MusicFile();

			Directory directory = getOrCreateDirectory(currentFile);

			List<MusicFile> musics = music.loadMany(this, CollectionUtils.mapOf("name", currentFile.getName(), "music_directory_id", directory.id));

			if (CollectionUtils.isEmpty(musics) || forceInsert) {
				MusicFile musicFile = new MusicFile();
				musicFile.created = currentDate();
				musicFile.fileName = currentFile.getName();
				musicFile.directoryId = directory.id;
				musicFile.sessionId = MusicActivity.getCurrentSessionId();

				// The duration comes from the duration metadata field; text that does not parse is
				// stored as -1.
				String metadata = InfoPanel.extractMetadata(currentFile, MediaMetadataRetriever.METADATA_KEY_DURATION);
				Integer durationMs = ValueUtils.parseIntOrDefault(metadata, -1);
				musicFile.durationMs = durationMs;

				musicFile.insert(getDatabase());
				return musicFile;
			}
			else {
				if (musics.size() > 1) {
					throw new Exception("shouldn't happen.  but this should be checked on loadOnColumn");
				}
				return musics.get(0);
			}
		}
	}

    @Override
    protected List<String> getStatements() throws IOException {
        // Builds the schema script list from assets. A delete-all script comes first when both log
        // debug and theme debug are on, followed by db-create-1.sql, db-create-2.sql and so on.
        // The numbering must be continuous, since the loop stops at the first missing number: with
        // 1, 2 and 4 present, only 1 and 2 are read.
        synchronized (lock) {
            List<String> list = new ArrayList<>();
            AssetManager assetManager = activity.getAssets();
            boolean debug = Log.isDebug();
            boolean debugDb = AppTheme.isDebug;
            if (debug && debugDb) {
                String text = FileUtils.readAssetText(activity, "db-scripts/delete" + "-all" + ".sql");
                list.add(text);
            }
            List<String> files = Arrays.asList(assetManager.list("db-scripts"));
            int i = 1;
            while (true) {
                String file = "db-create-" + i + ".sql";
                if (files.contains(file)) {
                    String text = FileUtils.readAssetText(activity, "db-scripts/" + file);
                    list.add(text);
                }
                else {
                    break;
                }
                i++;
            }
            return list;
        }
    }

    /**
     * Directories are keyed by the absolute path of the argument's parent, so the argument must
     * have a parent. For /storage/fakedir/ the stored path is /storage, while a file inside that
     * folder maps to /storage/fakedir.
     */
    public Directory getOrCreateDirectory(File currentFile) throws Exception {
        synchronized (lock) {
            Directory directoryRecord = new Directory();

            String path = currentFile.getParentFile().getAbsolutePath();
            List<Record> directories = directoryRecord.loadByColumn(this, "directory", path);
            if (CollectionUtils.isEmpty(directories)) {
                Directory directory = new Directory();
                directory.created = currentDate();
                directory.path = path;
                directory.sessionId = MusicActivity.getCurrentSessionId();

                directory.insert(getDatabase());
                return directory;
            }
            else {
                if (directories.size() > 1) {
                    throw new Exception("shouldn't happen.  but this should be checked on loadOnColumn");
                }
                return (Directory) directories.get(0);
            }
        }
    }

    private Date currentDate() {
        synchronized (lock) {
            return fixedDate == null ? new Date() : fixedDate;
        }
    }

    /**
     * Creates the music file and directory rows if they are absent, so an unknown file yields an
     * empty list rather than an error.
     */
    public List<Bookmark> getBookmarks(File currentFile) throws Exception {
        MusicFile file = loadMusicFile(currentFile);
        return new Bookmark().loadMany(this, CollectionUtils.mapOf("music_file_id", file.id));
    }

    public void endSession(Session session, String endReason) throws Exception {
        synchronized (lock) {
            final Date sessionEnd = currentDate();
            session.setSessionEnd(sessionEnd);
            session.setEndReason(endReason);
            session.update(getDatabase());
        }
    }

    /**
     * Inserts a session, a directory row for /storage (the parent of the given folder) and two
     * music file rows with the same name, because forceInsert bypasses the lookup.
     */
    public static void populateFakeFiles() throws Exception {
        synchronized (lock) {
            // insert a fake session, directory and music file records
            DbManager openDatabase = openDatabase();

            Session session1 = openDatabase.createSession();

            File file = new File("/storage/fakedir/");

            Directory directory1 = openDatabase.getOrCreateDirectory(file);

            File file1 = new File(file, "Fake_file1.mp3");
            MusicFile musicFile1 = openDatabase.getOrCreateMusicFile(file1, true);
            MusicFile musicFile2 = openDatabase.getOrCreateMusicFile(file1, true);
        }
    }

    public Session createSession() throws Exception {
        synchronized (lock) {
            Session session = new Session();
            final Date date = currentDate();
            session.setCreated(date);
            session.setSessionStart(date);
            session.insert(getDatabase());
            return session;
        }
    }

    public Play getCurrentPlay() {
		return currentPlay;
	}

	@Override
	public synchronized void onMusicEvent(MusicEvent event) throws Exception {
		boolean shouldTick = false;
		if (event.getMediaPlayerEventType() != MediaPlayerEvent.StateChange) {
			if (currentPlay != null) {
				int endMs = PlayerHolder.getPosition();
				if (endMs != 0) {
					currentPlay.endMs = endMs;
				}
				long currentTimeMillis = System.currentTimeMillis();
				// tick at most once per second
				if (lastTickMillis == 0 || lastTickMillis + 1000 < currentTimeMillis) {
					lastTickMillis = currentTimeMillis;
					shouldTick = true;
				}
			}
		}
		else {
			shouldTick = true;
		}
		if (shouldTick) {
			handlePlaybackUpdate(event);
		}
	}

	/**
	 * Reads from the shared instance rather than this one and returns 0 when no play is current. A
	 * play that has not yet seen a nonzero position reports -1.
	 */
	public Integer getCurrentEndMs() {
		DbManager openDatabase = openDatabase();
		Integer endMs = 0;
		Play currentPlay = openDatabase.getCurrentPlay();
		if (currentPlay != null) {
			endMs = currentPlay.endMs;
		}
		return endMs;
	}
}
