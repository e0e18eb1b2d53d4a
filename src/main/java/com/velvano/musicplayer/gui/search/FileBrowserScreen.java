/*
 * Shows a file explorer over the track manager's file walker and turns a tap on a file into play,
 * pause or resume on the shared player. onAttach builds a full-size view group under a fresh id,
 * creates the ExplorerController with the file action, adds a Follow toggle whose state is kept in
 * a static flag, and opens the file last passed to selectFile. onMusicEvent keeps the explorer's
 * selection in step with the player: the playing file is selected and a stop clears it. The last
 * attached screen is kept in the static instance.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.widget.Button;

import com.velvano.util.SafeRunnable;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.ViewBuilder;
import com.velvano.cache.view.explorer.ExplorerController;
import com.velvano.cache.view.explorer.FileBrowser;
import com.velvano.cache.view.explorer.ItemAction;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.sybelix.util.Log;
import com.sybelix.util.file.FileNavigator;
import com.sybelix.util.file.SearchState;

import java.io.File;

public class FileBrowserScreen extends BaseScreen {

    /**
     * Created in onAttach and null until then, which is why selectFile and onDetach check it.
     */
    public ExplorerController fileBrowser;
    public static FileBrowserScreen instance;

    /**
     * Incremented before each use, so each attach gets a new parent id; the first attach gives
     * "fileParent_2".
     */
    static int viewCounter = 1;
    /**
     * Static, so the Follow toggle keeps its state when the screen is detached and attached again;
     * onAttach applies it to the new button group.
     */
    public static boolean followEnabled = true;
    /**
     * Set by selectFile and opened in the explorer on the next onAttach.
     */
    private File selectedFile;

    public FileBrowserScreen() {
    }

    @Override
    protected void onAttach(final Activity context, Object parent) throws Exception {
        instance = this;


        ItemAction fileAction = new ItemAction() {
            @Override
            public void perform(FileBrowser fileBrowser, final File selectedFile, MenuItem selectedItem, Button button) throws Exception {
                // Only regular files clear the bookmark search; directories do not.
                if (selectedFile.isFile()) {
                    BookmarkSearch.clearIfOtherFolder(selectedFile);
                }

                // Entries of this type are never played, though a file among them still clears
                // another folder's bookmark position first.
                if (selectedFile instanceof FileNavigator.ChildFile) {
                    return;
                }

                // PositionFile entries skip the pause and resume check below and always restart
                // playback.
                final boolean offsetPlay = selectedFile instanceof PositionFile;
                final PlayerControls controls = PlayerHolder.getInstance().getUi();
                File nextFile = controls.nextFile(false);
                PlaybackController controller = PlayerHolder.getInstance().getController();
                fileBrowser.getMainView();
                // Selecting the current file resumes it when paused or pauses it when
                // playing instead of restarting; position entries always restart.
                if (!offsetPlay && selectedFile.equals(nextFile)) {
                    if (controller.getState() == PlayerState.Paused) {
                        controls.resume();
                        return;
                    }
                    if (controller.getState() == PlayerState.Playing) {
                        controls.pause();
                        return;
                    }
                }

                // Directories are not played, but the same-file check above runs first.
                if (selectedFile.isDirectory()) {
                    return;
                }

                ActivityUtil.runOnUiThread(new SafeRunnable() {
                    @Override
                    protected void execute() throws Exception {
                        // Runs on the UI thread: the file is selected only if needed, then
                        // playback is stopped and started, and the buttons are refreshed and their
                        // view invalidated so it redraws.
                        File current = controls.nextFile(true);
                        // select is skipped when the current file is already the selection, unless it
                        // is a position entry.
                        if (offsetPlay || current == null || !current.equals(selectedFile)) {
                            controls.select(selectedFile);
                        }

                        // stop followed by play restarts even a file that was already current
                        // instead of continuing it.
                        controls.stop();
                        controls.play();
                        FileBrowserScreen.this.fileBrowser.refreshButtons();
                        ViewBuilder.getView(FileBrowserScreen.this.fileBrowser.getButtonGroup().getParentName()).invalidate();
                    }
                });
            }
        };


        // The id is unique per attach, so building the view group again does not reuse an earlier
        // id.
        int parentId = ++viewCounter;
        String parentName = "fileParent_" + parentId;
        String spec = "id=" + parentName + ",backgroundColor=0xff554444,xPer=0,yPer=0,widthPer=1,heightPer=1,type=ViewGroup";
        ViewBuilder.buildViewGroup(spec, parent, null);

        TrackManager trackManager = (TrackManager) PlaybackNotifier.getTrackManager();
        fileBrowser = new ExplorerController(trackManager.getFileWalker(), fileAction);
        fileBrowser.buildLayout(context, parentName);
        fileBrowser.initButtons();
        // A click stores whether the group now shows Follow as selected, so the flag tracks the
        // toggle.
        final MenuItem follow = new AutoFollowItem("Follow", fileBrowser.getFileView(), fileBrowser.getButtonGroup());
        follow.setClickAction(new MenuItem.ClickAction() {
            @Override
            public void onClick() {
                MenuGroup buttonGroup = fileBrowser.getButtonGroup();
                followEnabled = buttonGroup.isItemSelected(follow);
            }
        });
        fileBrowser.setContent(follow);
        // Applies the remembered state: toggleItem when follow is on, otherwise deselectItem.
        if (followEnabled) {
            fileBrowser.getButtonGroup().toggleItem(false, follow);
        } else {
            fileBrowser.getButtonGroup().deselectItem(follow);
        }

        ItemAction dirAction = new ItemAction() {
            @Override
            public void perform(FileBrowser fileBrowser, File selectedFile, MenuItem selectedItem, Button button) throws Exception {
                fileBrowser.getFileSource().goToFile(selectedFile, fileBrowser.getSearchQuery());
            }
        };


        // A file passed to selectFile before attaching is opened now; if the explorer cannot open
        // it, an error is logged and attaching goes on.
        if (selectedFile != null) {
            boolean exists = fileBrowser.getFileView().openItem(selectedFile);
            if (!exists) {
                Log.error("File doesn't exist: " + selectedFile);
            }
        }
    }

    @Override
    public void onMusicEvent(MusicEvent musicEvent) throws Exception {
        // Only state changes are handled; any other event type leaves the selection as it is.
        if (musicEvent.getMediaPlayerEventType() == MediaPlayerEvent.StateChange) {
            File file = PlayerHolder.getInstance().getUi().nextFile(true);
            FileBrowser fileView = fileBrowser.getFileView();
            PlaybackController controller = PlayerHolder.getInstance().getController();
            MenuGroup buttonGroup = fileView.getMainView();
            // The file playing is selected by key and a stop clears the selection; a pause leaves
            // it unchanged.
            if (controller.getState() == PlayerState.Playing) {
                buttonGroup.toggleItemByKey(true, file, true);
            } else if (controller.getState() == PlayerState.Stopped) {
                buttonGroup.clearSelection();
            }
        }
    }

    /**
     * Moves the shared file walker to the file, using the explorer's search query if the explorer
     * exists and null otherwise, and keeps the file for the next onAttach. It works before the
     * screen is attached.
     */
    public void selectFile(File file) throws Exception {
        TrackManager trackManager = (TrackManager) PlaybackNotifier.getTrackManager();
        FileNavigator fileWalker = trackManager.getFileWalker();
        SearchState fileQuery = fileBrowser != null ? fileBrowser.getFileView().getSearchQuery() : null;
        fileWalker.goToFile(file, fileQuery);
        selectedFile = file;
    }

    @Override
    protected void onDetach() {
        // Nothing to unregister if onAttach never built the explorer.
        if (fileBrowser != null) {
            fileBrowser.unregister();
        }
    }

}
