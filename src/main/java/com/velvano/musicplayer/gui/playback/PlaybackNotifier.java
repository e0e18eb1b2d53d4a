/*
 * Builds a playback screen's Play, Pause, Resume, Stop, Prev and Next buttons and routes their
 * touches to static helpers. Those helpers drive the shared PlayerControls obtained from
 * PlayerHolder. onAttach must run first: it sets parentKey, from which every button key and the
 * view id derive, then creates the buttons and the state view and lays them out. Each later
 * StateChange music event relays the layout through updateState, which picks the visible buttons
 * from the controller state and starts the next track when a song ends with SongEnded. Play and
 * stop run on daemon threads, while refreshNotification and the auto-advance post their work to
 * the activity's UI thread with MusicEventBus queueing wrapped around it.
 */
package com.velvano.musicplayer.gui.playback;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.audio.AudioFocusHelper;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.ClickConfirmer;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.velvano.musicplayer.playback.StateChangeReason;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.velvano.musicplayer.gui.search.BookmarkSearch;
import com.velvano.musicplayer.gui.search.PositionFile;
import com.velvano.util.DaemonThread;
import com.velvano.util.SafeRunnable;
import com.sybelix.util.CollectionUtils;

import java.io.File;

public class PlaybackNotifier extends BaseScreen {

    /**
     * Shared by every static helper and passed to getOrInitUi on each call. Each constructor call
     * replaces it with a new TrackManager.
     */
    static PlayerControls trackManager;
    public PlaybackNotifier() {
        trackManager = new TrackManager();
    }

    /**
     * true calls selectNext() and false calls selectPrevious(); both pick another track through the controls.
     */
    public static void selectTrack(boolean next) throws Exception {
        PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
        if (next) {
            ui.selectNext();
        } else {
            ui.selectPrevious();
        }
    }

    /**
     * With useSelection true and a current bookmark item, the bookmarked position is loaded
     * instead of calling play(). Otherwise the shared controls play their current track, or a
     * newly picked one.
     */
    public static void playNow(boolean useSelection) throws Exception {
        if (useSelection && BookmarkSearch.getCurrentItem() != null) {
            BookmarkSearch.instance.loadSelectedPosition();
        } else {
            PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
            ui.play();
        }
    }

    /**
     * Stops playback of the current file; with rewind true, a PositionFile's stored position is
     * reset first. Because nextFile(true) is used, a track may be picked when none is current yet.
     */
    public static void rewindPlayback(boolean rewind) throws Exception {
        PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
        File f = ui.nextFile(true);
        // Resetting "ms" to 0 makes a later play start the track from the beginning.
        if (rewind && f instanceof PositionFile) {
            PositionFile t = (PositionFile) f;
            t.putExtra("ms", 0);
        }
        // Seeks to the start before stop(), which stops the controller.
        AudioFocusHelper.seekToFraction(PlayerHolder.getInstance().getController(), 0);
        ui.stop();
    }

    public static void previous() throws Exception {
        selectTrack(false);
        refreshNotification();

    }

    public static void next() throws Exception {
        selectTrack(true);
        refreshNotification();

    }

    /**
     * Does nothing unless the player is playing or paused. It stops playback and, only if it was
     * playing, starts again, so the track now current (for example after previous() or next())
     * gets loaded into the controller. A paused player therefore ends up stopped.
     */
    public static void refreshNotification() {
        boolean playing = false;
        boolean paused = false;
        PlaybackController controller = PlayerHolder.getInstance().getController();
        if (controller.getState() == PlayerState.Paused) {
            paused = true;
        }
        if (controller.getState() == PlayerState.Playing) {
            playing = true;
        }
        if (playing || paused) {
            final boolean finalPlaying = playing; final boolean finalPaused = paused;
            SafeRunnable runnable = new SafeRunnable() {
                @Override
                public void execute() throws Exception {
                    // Queueing is turned off in the finally block even when stopping or playing
                    // throws.
                    MusicEventBus.startQueueing();
                    try {
                        rewindPlayback(false);
                        if (finalPlaying) {
                            playNow(false);
                        }
                    } finally {
                        MusicEventBus.stopQueueing();
                    }
                }
            };
            // Needs MusicActivity.currentInstance to be set; the runnable runs on that activity's
            // UI thread.
            MusicActivity.currentInstance.runOnUiThread(runnable);
        }
    }

    public static void pauseTrack() {
        PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
        ui.pause();
    }

    /**
     * Runs playNow(true) on a separate daemon thread rather than in the touch handler that calls
     * it.
     */
    public static void playInBackground() {
        DaemonThread thread = new DaemonThread() {
            @Override
            public void execute() throws Exception {
                PlaybackNotifier.playNow(true);
            }
        };
        thread.start();
    }
    /**
     * Clears the bookmark position, then stops with rewind=true, which sets a PositionFile's "ms"
     * extra to 0.
     */
    public static void stopInBackground() {
        DaemonThread thread = new DaemonThread() {
            @Override
            public void execute() throws Exception {
                BookmarkSearch.clearCurrentPosition();
                PlaybackNotifier.rewindPlayback(true);
            }
        };
        thread.start();
    }
    /**
     * Goes through getOrInitUi rather than returning the field, so callers get the instance
     * PlayerHolder hands out.
     */
    public static PlayerControls getTrackManager() {
        PlayerControls playerControls = PlayerHolder.getInstance().getOrInitUi(trackManager);
        return playerControls;
    }

    /**
     * Passed to MenuItemFactory when onAttach builds the state view, so it must be set before
     * onAttach to take effect.
     */
    Integer backgroundAnd;
    private MenuGroup stateView;

    private MenuItem playButton;
    private MenuItem pauseButton;
    private MenuItem resumeButton;
    private MenuItem nextButton;
    private MenuItem prevButton;
    private MenuItem stopButton;
    private String parentKey;
    private String label;

    /**
     * Example: with id "main", parentKey is "main_parent" and this returns "main_parent_Play".
     * Every key getter throws until onAttach has set parentKey.
     */
    private String getPlayKey() throws Exception {
        return getParentKey() + "_Play";
    }
    private String getStopKey() throws Exception {
        return getParentKey() + "_Stop";
    }
    private String getPauseKey() throws Exception {
        return getParentKey() + "_Pause";
    }
    private String getResumeKey() throws Exception {
        return getParentKey() + "_Resume";
    }

    private String getPrevKey() throws Exception {
        return getParentKey() + "_Prev";
    }

    private String getNextKey() throws Exception {
        return getParentKey() + "_Next";
    }


    private void createButtons() throws Exception {

// The label only sets the initial title: onAttach calls updateState right after createButtons, and
// updateState sets the title to "Load" or "Play".
String playTitle = label; if (playTitle == null)  playTitle = "Play";

        playButton = new MenuItem(playTitle, getPlayKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) {
                // Acts only when the finger lifts, so a press or a drag without a release triggers
                // nothing.
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    playInBackground();
                }
            }
        };
        playButton.setEnabledText("backgroundColor=0xffff0000");

        stopButton = new MenuItem("Stop", getStopKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) {
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    stopInBackground();
                }
            }
        };

        pauseButton = new MenuItem("Pause", getPauseKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) {
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    pauseTrack();
                }
            }
        };
        resumeButton = new MenuItem("Resume", getResumeKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) {
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
                    ui.resume();
                }
            }
        };
        prevButton = new MenuItem("Prev", getPrevKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) throws Exception {
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    previous();
                }
            }
        };
        nextButton = new MenuItem("Next", getNextKey(), null) {
            @Override
            public void onGesture(View view, String action, TouchEvent screenState, DragTracker tracker) throws Exception {
                if (screenState.getAction() == MotionEvent.ACTION_UP) {
                    next();
                }
            }
        };
        // asks for confirmation only while the lock screen text is visible
        class LabelConfirm implements ClickConfirmer.ConfirmCallback {
            String text;
            public LabelConfirm(String text) {
                this.text = text;
            }
            @Override
            public boolean onConfirm(String[] label) {
                // label[0] carries the prompt text back to the caller and is null when no
                // confirmation is asked.
                boolean locked = (LockScreenTextService.instance != null && LockScreenTextService.instance.isVisible());
                label[0] = (locked) ? text : null;
                return locked;
            }
        };
        // Only Play and Resume get a confirmer here.
        ClickConfirmer.register(playButton, true, new LabelConfirm("Confirm Play"));
        ClickConfirmer.register(resumeButton, true, new LabelConfirm("Confirm Resume"));
    }

    @Override
    public String getViewId() throws Exception {
        return getParentKey() + "_listener";
    }

    @Override
    protected void onAttach(Activity activity, Object id) throws Exception {
        // Must come first, because createButtons and getParentKey both read parentKey.
        parentKey = id + "_parent";
        createButtons();
        stateView = MenuItemFactory.createMenuItem((String) id, getParentKey(), null, backgroundAnd, true, 0.0F, 1.0F, null, 5);
        // A null reason means a Stopped player shows the stopped layout rather than advancing to
        // the next track.
        handleState(null);
    }

    @Override
    public void onMusicEvent(MusicEvent musicEvent) throws Exception {
        if (musicEvent.getMediaPlayerEventType() == MediaPlayerEvent.StateChange) {
            handleState(musicEvent.getStateChangeReason());
        }
    }

    public void handleState(StateChangeReason reason) throws Exception {
        updateState(reason);
    }

    /**
     * Re-enables Play, Stop, Pause, Prev and Next, then chooses the visible set from the
     * controller state. Playing shows Pause, Stop, Prev, Next; Paused shows Resume, Stop, Prev,
     * Next; Stopped shows Play, a disabled Stop, Prev, Next.
     */
    private void updateState(StateChangeReason reason) throws Exception {

        PlayerState state = PlayerHolder.getInstance().getController().getState();

        playButton.enable();
        stopButton.enable();
        pauseButton.enable();
        prevButton.enable();
        nextButton.enable();

        // The title is "Load" while a bookmark item is current, which matches playNow(true)
        // loading that bookmark.
        String playTitle; if (BookmarkSearch.getCurrentItem() != null) playTitle = "Load"; else playTitle = "Play";

        playButton.setTitle(playTitle);
        switch (state) {
            case Stopped:
                // Only the reason SongEnded reaches the else branch; every other reason, null
                // included, shows the stopped layout.
                if (reason == StateChangeReason.SongEnded_Abrupt || reason != StateChangeReason.SongEnded) {
                    stopButton.disable();
                    stateView.setItems(CollectionUtils.listOf(playButton, stopButton, prevButton, nextButton));
                } else {
                    // a song ended normally: continue with the next one
                    DaemonThread thread = new DaemonThread()
                    {
                        @Override
                        public void execute() throws Exception
                        {
                            PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
                            MusicEventBus.startQueueing();
                            try
                            {
                                ui.selectNext();
                                ui.play();
                            } finally
                            {
                                MusicEventBus.stopQueueing();
                            }
                        }
                    };
                    // The thread object is handed to runOnUiThread rather than started, so its
                    // work runs on the UI thread.
                    MusicActivity.currentInstance.runOnUiThread(thread);
                }
                break;
            case Playing:
                stateView.setItems(CollectionUtils.listOf(pauseButton, stopButton, prevButton, nextButton));
                break;
            case Paused:
                stateView.setItems(CollectionUtils.listOf(resumeButton, stopButton, prevButton, nextButton));
                break;
            default:
                // Any other PlayerState throws, so adding a state needs a case here.
                throw new Exception("Not implemented: " + state);
        }
    }

    @Override
    protected void onDetach() {
    }

    public void setBackgroundAnd(Integer backgroundAnd) {
        this.backgroundAnd = backgroundAnd;
    }

    /**
     * Checks Play, then Pause, then Resume, returning the first that is enabled and shown in the
     * state view. Before onAttach, the buttons are null and this returns null.
     */
    public MenuItem getActiveButton() {
        if (playButton != null && playButton.isEnabled() && stateView.containsItem((Object) playButton)) {
            return playButton;
        }
        if (pauseButton != null && pauseButton.isEnabled() && stateView.containsItem((Object) pauseButton)) {
            return pauseButton;
        }
        if (resumeButton != null && resumeButton.isEnabled() && stateView.containsItem((Object) resumeButton)) {
            return resumeButton;
        }
        return null;
    }


    /**
     * Throws until onAttach has run.
     */
    public String getParentKey() throws Exception {
        if (parentKey == null) {
            throw new Exception("Not set");
        }
        return parentKey;
    }
}
