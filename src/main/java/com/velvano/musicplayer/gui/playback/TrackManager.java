/*
 * Implements PlayerControls on a FileNavigator that walks the playable directories found by
 * MediaScanner, matching tracks with a regex built from a fixed extension list. Selection methods
 * move the navigator and store the result through applyFile, which sets currentFile, refreshes the
 * walker and posts a MusicEvent. play, stop, pause and resume forward to the shared
 * PlaybackController from PlayerHolder. The navigator is built lazily, and building it runs the
 * full filesystem scan. Metadata for the current file is read with MediaMetadataRetriever and
 * cached for one file at a time.
 */
package com.velvano.musicplayer.gui.playback;

import android.media.MediaMetadataRetriever;

import com.velvano.musicplayer.MediaKeyRegistry;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.FileWithIndex;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.search.PositionFile;
import com.velvano.storage.StorageHelper;
import com.velvano.util.ErrorReporter;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.file.FileMatcher;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackManager implements PlayerControls {

    private static List<String> mediaExtensions = CollectionUtils.listOf("3gp", "mp4", "m4a", "aac", "ts", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "mp3", "mkv", "ogg", "flac");

    /**
     * Built once at class load from mediaExtensions; MediaScanner works on a copy of it.
     */
    private static FileMatcher extensionFilter = buildExtensionFilter(mediaExtensions);

    /**
     * Progress marker written by pickFile: 1 at entry, 6 when nothing was found, 9 after the file
     * was applied.
     */
    public static int state = 0;
    public static boolean useTestFolders = false;

    /**
     * Example: ["mp3", "ogg"] gives the pattern .*?\.(mp3|ogg)$, which matches names ending in
     * either extension.
     */
    private static FileMatcher buildExtensionFilter(List<String> mediaExtensions) {
        StringBuilder sb = new StringBuilder();
        sb.append(".*?\\.(");
        int i = 0;
        for (String ext : mediaExtensions) {
            if (i > 0)
                sb.append("|");
            sb.append(ext);
            i++;
        }
        sb.append(")$");
        return FileMatcher.ofText(sb.toString()).asFile();
    }


    public File currentFile;

    public TrackManager() {

    }

    /**
     * Moves the walker to the next or previous match and makes it current. With musicPlaying set
     * and a track current, the walker is first moved onto currentFile if it sits elsewhere, so the
     * search starts from the playing track. When find yields nothing, it returns null and leaves
     * currentFile unchanged.
     */
    private File pickFile(boolean backward, boolean skipFilter, boolean musicPlaying, boolean rewind) throws Exception {
        state = 1;
        final FileNavigator walker = getFileWalker();
        if (musicPlaying) {
            File walkerFile = walker.getCurrent();
            if (currentFile != null) {
                File nextFile = nextFile(true);
                // Because currentFile is non-null here, nextFile(true) just returns it, with no
                // nested pick.
                if (!walkerFile.equals(nextFile)) {
                    walker.goToFileWithHistory(nextFile, false, null);
                }
            }
        }
        state = 2;

        state = 3;
        FileMatcher matcher;
        if (backward) {
            // selectPrevious searches in the descending direction of the same filter; every other caller
            // walks ascending.
            matcher = getExtensionFilter().descending();
        } else {
            matcher = getExtensionFilter();
        }
        state = 4;
        // rewind is passed straight to find: nextFile passes true, while the select and directory
        // methods pass false.
        File file = walker.find(matcher, rewind, null, null, null);
        state = 5;
        if (file == null)
        {
            state = 6;
            return null;
        } else {
            state = 7;
            // Only this path stores a canonical file; select and previousDirectory store the
            // walker's current file as it is.
            File canonicalFile = file.getCanonicalFile();
            state = 8;
            applyFile(canonicalFile);
            state = 9;
            return canonicalFile;
        }
    }

    /**
     * Registers each key/label pair against one retriever. If opening the source or any register
     * call throws, it logs the error and returns false, and keys registered before the failure
     * stay in fileInfo.
     */
    public static boolean collectMetadata(MediaKeyRegistry fileInfo, Map<Integer, String> candidateMetadata, String uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uri);
                for (Integer key : candidateMetadata.keySet()) {
                    String value = candidateMetadata.get(key);
                    fileInfo.register(retriever, key, value);
                }
                return true;
            } finally {
                // The values are read by now; the native retriever is freed on success and failure.
                retriever.release();
            }
        } catch (Throwable e) {
            ErrorReporter.logError(e);
        }
        return false;
    }

    /**
     * The MusicEvent is posted only after currentFile is set and the walker is refreshed.
     */
    private void applyFile(File file) throws Exception {
        currentFile = file;
        getFileWalker().refresh();
        MusicEventBus.post(new MusicEvent(file));
    }

    private boolean isReadable(File file) {
        return file != null && file.exists() && file.canRead();
    }

    @Override
    public File nextFile(boolean pickIfNone) throws Exception {
        // With no current track, pickIfNone=true triggers a pick before returning;
        // pickIfNone=false returns null without touching the walker.
        if (currentFile == null) {
            if (!pickIfNone) {
                return null;
            }
            pickFile(false, false, true, true);
        }
        return currentFile;
    }
    @Override
    public void selectNext() throws Exception {
        pickFile(false, false, true, false);
    }
    /**
     * Jumps the walker straight to file without applying the extension filter. The walker's
     * resulting current file, not the argument, becomes the current track.
     */
    @Override
    public void select(File file) throws Exception {
        getFileWalker().goToFile(file, (SearchState) null);
        applyFile(getFileWalker().getCurrent());
    }
    @Override
    public void selectPrevious() throws Exception {
        pickFile(true, false, true, false);
    }
    /**
     * Moves the walker with a directory matcher, then picks the next match from there without
     * first moving back onto currentFile (musicPlaying is false).
     */
    @Override
    public void nextDirectory() throws Exception {
        getFileWalker().find(FileMatcher.ofDirectories());

        pickFile(false, false, false, false);
    }
    @Override
    public void previousDirectory() throws Exception {
        FileNavigator fileWalker = getFileWalker();
        // Whatever file the walker lands on becomes current, without being made canonical.
        fileWalker.goToPreviousDirectory(getExtensionFilter());
        applyFile(fileWalker.getCurrent());

    }
    @Override
    public void play() throws Exception {
        // Asks the shared UI controls for the current file with pickIfNone=true, so a pick happens if
        // none is set yet.
        File fileToPlay = PlayerHolder.getInstance().getUi().nextFile(true);
        PlaybackController nativeController = PlayerHolder.getInstance().getController();
        // The start offset comes from a PositionFile's "ms" extra and is 0 otherwise;
        // rewindPlayback resets that extra to 0 for a restart from the beginning.
        Integer ms = 0;
        if (fileToPlay instanceof PositionFile) {
            PositionFile p = (PositionFile) fileToPlay;
            ms = p.getExtra("ms", 0);
        }
        FileWithIndex fileWithIndex = new FileWithIndex(fileToPlay, ms);
        nativeController.setSource(fileWithIndex);
        nativeController.play();
    }

    public static FileMatcher getExtensionFilter() {
        return extensionFilter;
    }
    @Override
    public void stop() {
        PlaybackController controller = PlayerHolder.getInstance().getController();
        controller.stop();
    }
    @Override
    public void resume() {
        PlaybackController controller = PlayerHolder.getInstance().getController();
        controller.resume();
    }
    @Override
    public void pause() {
        PlaybackController controller = PlayerHolder.getInstance().getController();
        controller.pause();
    }

    /**
     * Keys are MediaMetadataRetriever key codes; metadataKeys is the set read for every track by
     * getMetadata.
     */
    public static Map<Integer, String> metadataKeys = new HashMap<>();
    /**
     * Holds only the title key; getMetadata reads metadataKeys, not this map.
     */
    public static Map<Integer, String> keyTitles = new HashMap<>();

    static {
        keyTitles.put(MediaMetadataRetriever.METADATA_KEY_TITLE, "Key Title");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Album Artist");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_AUTHOR, "Author");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, "Bitrate");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "Capture Framerate");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "Track Number");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_COMPILATION, "Compilation");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Composer");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_DATE, "Date");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER, "Disc Number");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_DURATION, "Duration");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "Has Audio");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "Has Video");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_LOCATION, "Location");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "MimeType");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "Num Tracks");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_TITLE, "Key Title");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "Video Height");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "Video Rotation");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "Video Width");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_WRITER, "Writer");
        metadataKeys.put(MediaMetadataRetriever.METADATA_KEY_YEAR, "Year");
    }

    /**
     * Holds at most one entry, because a cache miss clears the map before storing the new file's
     * registry.
     */
    Map<String, MediaKeyRegistry> fileInfoCache = new HashMap<String, MediaKeyRegistry>();
    @Override
    public synchronized MediaKeyRegistry getMetadata() {
        if (currentFile == null) {
            return null;
        } else {
            String key = currentFile.getAbsolutePath();
            MediaKeyRegistry fileInfo = fileInfoCache.get(key);
            if (fileInfo != null) {
                return fileInfo;
            } else {
                fileInfo = new MediaKeyRegistry();
                collectMetadata(fileInfo, metadataKeys, key);
                fileInfoCache.clear();
                fileInfoCache.put(key, fileInfo);
                return fileInfo;
            }
        }
    }

    /**
     * Created once by getFileWalker and reused; every navigation method reaches it through
     * getFileWalker.
     */
    private FileNavigator fileWalker;
    private int index;



    /**
     * The first call runs MediaScanner's full scan and builds a navigator rooted at "/", with the
     * found directories mapped under that root; later calls return the same instance. The scan
     * runs while holding the lock, so a second concurrent first call waits and then gets the same
     * navigator.
     */
    public FileNavigator getFileWalker() throws Exception {
        synchronized (this) {
            if (fileWalker == null) {
                File startPoint = StorageHelper.getStorageDirectory(MusicActivity.currentInstance);
                File parentFile = startPoint.getParentFile();
                parentFile = new File("/");
                List<File> mediaFiles = MediaScanner.findMediaFiles();
                // With useTestFolders set, two fixed folders replace the scan result. The flag
                // only has an effect if it is set before the first getFileWalker call.
                if (useTestFolders) {
                    File testFolder;
                    if (new File("/storage/3136-6261/").exists()) {
                        testFolder = new File("/storage/3136-6261/test_folder/");
                        File testFolder2 = new File("/storage/3136-6261/test_folder2/");
                        mediaFiles = CollectionUtils.listOf(testFolder, testFolder2);
                    } else {
                        testFolder = new File("/storage/sdcard0/test_folder/");
                        File testFolder2 = new File("/storage/sdcard0/test_folder3/");
                        mediaFiles = CollectionUtils.listOf(testFolder, testFolder2);
                    }
                }
                Map<File, List<File>> map = null;
                // An empty scan result leaves map null, so the navigator is built without a
                // directory mapping.
                if (!CollectionUtils.isEmpty(mediaFiles))
                    map = CollectionUtils.mapOf(parentFile, mediaFiles);
                fileWalker = new FileNavigator(parentFile, null, false, true, map, null, null);
            }
            return fileWalker;
        }
    }
}
