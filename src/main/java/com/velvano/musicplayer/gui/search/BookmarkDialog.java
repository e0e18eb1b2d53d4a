/*
 * Saves a bookmark for the current play, or for a temporary play of the next file when nothing is
 * playing, and can ask the user for a name first. saveWithOptionalName picks the play and the
 * position, then either shows a text prompt or saves at once. Both routes go through saveBookmark,
 * which reuses the last bookmark in the given list or creates a new one, then hands it to the
 * callback. The screen lifecycle and drag callbacks do nothing, and attaching the class as a
 * screen throws.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.view.View;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragListener;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.db.DbManager;
import com.velvano.musicplayer.db.model.Bookmark;
import com.velvano.musicplayer.db.model.Play;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

public class BookmarkDialog extends BaseScreen implements DragListener {

    @Override
    protected void onAttach(Activity activity, Object parent) throws Exception {
        // Attaching this class as a screen always fails; only its static methods do any work.
        throw new Exception("Don't use this");
    }

    @Override
    public void onDragStateChanged(View view, String parentId, MenuItem menuItem, TouchEvent touchEvent, DragTracker dragTracker) {

    }

    @Override
    public void onDragMoved(View view, String parentId, TouchEvent touchEvent, DragTracker dragTracker) {

    }

    @Override
    public void onMusicEvent(MusicEvent musicEvent) {

    }

    @Override
    protected void onDetach() {

    }

    /**
     * Without a current play, a temporary one is started for the next file and deleted once the
     * bookmark is saved or the prompt cancelled.
     */
    public static void saveWithOptionalName(final boolean restart, final List<Bookmark> bookmarks, final boolean reviewName, final BookmarkCallback callback) throws Exception {
        Play play = DbManager.openDatabase().getCurrentPlay();
        boolean virtual = false;
        if (play == null) {
            play = createPendingPlay();
            virtual = true;
        }

        // createPendingPlay returns null when the player has no next file; then nothing is saved
        // and the callback is never called.
        if (play == null) {
            return;
        }

        // restart saves position 0; otherwise the play's endMs is used. A temporary play from
        // createPendingPlay has endMs set to 0, so it gives 0 either way.
        final long offset;
        if (restart) {
            offset = 0;
        } else {
            offset = play.endMs.intValue();
        }

        if (reviewName) {
            String prompt = "(Optional) Name Bookmark";
            // Final copies so the prompt callback can use the play and the temporary flag.
            final Play finalPlay = play;
            final boolean finalVirtual = virtual;
            ActivityUtil.showTextPrompt(MusicActivity.currentInstance, prompt, new ActivityUtil.PromptCallback() {
                @Override
                public void onResult(String text, boolean saved) throws Exception {
                    // Cancelling the prompt saves nothing and skips the callback, but a temporary
                    // play is still deleted below.
                    if (saved) {
                        // A name that isBlank accepts is passed on as null, so an existing
                        // bookmark keeps its old name.
                        if (StringUtils.isBlank(text)) {
                            text = null;
                        }
                        saveBookmark(finalPlay, text, bookmarks, offset, callback);
                    }
                    // a play created only for this bookmark is removed again, saved or not
                    if (finalVirtual) {
                        finalPlay.delete(DbManager.openDatabase().getDatabase());
                    }
                }
            });
        } else {
            // Without the prompt the name is null: a reused bookmark keeps its name and a new one
            // gets none.
            saveBookmark(play, null, bookmarks, offset, callback);
            if (virtual) {
                play.delete(DbManager.openDatabase().getDatabase());
            }
        }
    }

    /**
     * With a non-empty list, the last bookmark is overwritten in place with the play's file id,
     * the new position, the current time and the name if one is given, then updated in the
     * database. With a null or empty list, a new bookmark is created for the play's original file.
     * offset is cast to int in both cases, and the callback gets the bookmark either way.
     */
    public static void saveBookmark(Play play, String name, List<Bookmark> bookmarks, long offset, BookmarkCallback callback) throws Exception {
        Bookmark bookmark;
        if (!CollectionUtils.isEmpty(bookmarks)) {
            bookmark = bookmarks.get(bookmarks.size() - 1);
            bookmark.musicFileId = play.musicFileId;
            if (name != null) {
                bookmark.name = name;
            }
            bookmark.created = new Date();
            bookmark.positionMs = (int) offset;
            bookmark.update(DbManager.openDatabase().getDatabase());
        } else {
            File originalFile = play.getOriginalFile();
            bookmark = DbManager.openDatabase().createBookmark(originalFile, (int) offset, name, true);
        }

        callback.onSaved(bookmark);
    }

    /**
     * Starts a database play for the player's next file, as given by nextFile(false), and sets its
     * endMs to 0, so a bookmark taken from it records position 0. Returns null when there is no
     * next file.
     */
    public static Play createPendingPlay() throws Exception {
        PlayerControls ui = PlayerHolder.getInstance().getUi();
        File nextFile = ui.nextFile(false);
        if (nextFile == null) {
            return null;
        }

        Play play = DbManager.openDatabase().startPlay(nextFile);
        play.endMs = 0;
        return play;
    }

    public interface BookmarkCallback {
        public void onSaved(Bookmark bookmark);
    }

}
