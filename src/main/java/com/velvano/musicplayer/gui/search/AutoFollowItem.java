/*
 * Keeps the host file browser on the file the player reports through nextFile(true), but only
 * while this item is selected in its menu group. The constructor registers it as a change listener
 * on the host's file source under its title. A touch release toggles the selection and jumps at
 * once. After that, playback starting (but not resuming) and folder-change notices trigger further
 * jumps. currentFile holds the last file jumped to, so repeated notices for it do nothing, and
 * currentDir holds the parent of the last notified folder.
 */
package com.velvano.musicplayer.gui.search;

import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.cache.view.explorer.FileBrowser;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventListener;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.musicplayer.playback.StateChangeReason;
import com.sybelix.util.file.FileChangeListener;

import java.io.File;

class AutoFollowItem extends MenuItem implements FileChangeListener, MusicEventListener {
    File currentFile = null;
    File currentDir = null;
    private final FileBrowser host;
    private final MenuGroup source;

    public AutoFollowItem(String title, FileBrowser host, MenuGroup source) {
        super("Follow", title, null);
        this.host = host;
        this.source = source;
        host.getFileSource().addListener(title, this);
    }

    private boolean isActive() {
        return source.isItemSelected(this);
    }

    private void followCurrent() throws Exception {
        File newFile = getCurrentFile();
        // A non-null currentFile equal to the player's file means the browser is already there;
        // callers set currentFile to null to force a jump.
        if (currentFile != null && currentFile.equals(newFile)) return;
        View view = ViewBuilder.getView(host.getMainView().getParentName(), true);
        // Returning here leaves currentFile unchanged, so the next notice tries again.
        if (view == null) return;
        // skip while the view is hidden
        if (view.getVisibility() != View.VISIBLE) return;
        host.goTo(newFile, true);
        currentFile = newFile;
    }

    private File getCurrentFile() throws Exception {
        PlayerControls ui = PlayerHolder.getInstance().getUi();
        return ui.nextFile(true);
    }

    @Override
    public void onGesture(View view, String id, TouchEvent event, DragTracker dragTracker) throws Exception {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Selection is read after toggling, so isActive reflects the new state and a jump
            // happens only when the item has just been switched on.
            source.toggleItem(false, this);
            if (isActive()) {
                this.currentFile = null;
                followCurrent();
            }
        }
    }

    @Override
    public void onMusicEvent(MusicEvent event) throws Exception {
        if (!isActive()) return;
        if (event.getMediaPlayerEventType() == MediaPlayerEvent.StateChange) {
            // Only a transition into Playing that is not a resume triggers a jump, so pausing and
            // resuming keeps the user's current browsing place.
            if (event.getMediaPlayerState() != PlayerState.Playing) return;
            if (event.getStateChangeReason() == StateChangeReason.Resumed) return;
            followCurrent();
        }
    }

    @Override
    public void onChanged(File folder, boolean active) throws Exception {
        // Three cases follow: an active notice while selected jumps directly; a folder equal to
        // the remembered currentDir does nothing; any other folder is compared with the player's
        // next file.
        if (active && isActive()) {
            followCurrent();
        } else if (folder.equals(currentDir)) {
        } else {
            PlayerControls ui = PlayerHolder.getInstance().getUi();
            // With no file loaded in the track manager there is nothing to follow, and this early
            // return also leaves currentDir unchanged.
            if (((TrackManager) ui).currentFile == null) return;
            File newFile = getCurrentFile();
            if (newFile != null) {
                if (!newFile.equals(currentFile)) {
                    // A jump is forced only when the changed folder shares a parent with the
                    // player's next file, e.g. /m/a changed while /m/b/x.mp3 is next gives parent
                    // /m on both sides.
                    if (folder.getParentFile().equals(newFile.getParentFile())) {
                        currentFile = null;
                        if (isActive()) {
                            followCurrent();
                        }
                    }
                }
            }
        }
        // This stores the parent of the folder, and the next call compares that against the new
        // folder itself.
        this.currentDir = folder.getParentFile();
    }
}
