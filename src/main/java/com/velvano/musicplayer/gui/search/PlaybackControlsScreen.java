/*
 * Builds the playback controls as two button rows and an info panel, and turns button gestures
 * into directory changes, seeks and restarts on the shared player. onAttach creates the buttons,
 * lays out the rows and the panel, then sets the row items and enabled states; each music event
 * other than a tick update does that again. All seeking goes through seekBy, which seeks within
 * the track or, past either end, selects the previous or next track and puts back the playing or
 * paused state. The TrackManager is a static shared by all instances and created on first use.
 */
package com.velvano.musicplayer.gui.search;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvano.util.SafeRunnable;
import com.velvano.audio.AudioFocusHelper;
import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.PlayerControls;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.velvano.musicplayer.gui.playback.PlaybackNotifier;
import com.velvano.musicplayer.gui.playback.TrackManager;
import com.velvano.musicplayer.playback.MediaPlayerEvent;
import com.velvano.musicplayer.playback.MusicEvent;
import com.velvano.musicplayer.playback.MusicEventBus;
import com.velvano.musicplayer.playback.PlaybackController;
import com.velvano.musicplayer.playback.PlayerHolder;
import com.velvano.musicplayer.playback.PlayerState;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaybackControlsScreen extends BaseScreen {

    private MenuItem reverseButton, fastForwardButton;
    private MenuItem nextDirectoryButton;
    private MenuItem restartButton;
    private MenuItem skipButton;
    private MenuItem previousDirectoryButton;

    /**
     * controlsGroup holds the directory buttons and infoGroup the seek buttons; updateButtons sets
     * their items again on each call.
     */
    private MenuGroup controlsGroup;
    private MenuGroup infoGroup;

    /**
     * Created once by getTrackManager and reused by every instance and by getOrInitUi.
     */
    private static TrackManager trackManager;

    int pressCount = 0;

    public PlaybackControlsScreen() {
        // Each new instance also becomes MusicActivity.currentPanel.
        trackManager = getTrackManager();
        MusicActivity.currentPanel = this;
    }

    /**
     * Returns a button that seeks while held. ACTION_DOWN records the press time and schedules a
     * task under the button's id through Log.schedule with 500, and ACTION_UP cancels it by the
     * same id. Each run of the task works out a step from the hold time and seeks by it on the UI
     * thread.
     */
    private MenuItem createSeekButton(final String id, final int increment, final float multiplier) {
        // A one-element array, so the anonymous handler can overwrite the press time.
        final Long[] pressTime = {null};
        final MenuItem seekButton = new MenuItem(id, id, null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) throws Exception {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.cancel(id, true);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressTime[0] = System.currentTimeMillis();
                    Log.schedule(id, new SafeRunnable() {
                                @Override
                                protected void execute() {
                                    long step = increment;
                                    long heldMs = System.currentTimeMillis() - pressTime[0];
                                    // Held longer than 2.5s: the step grows with the hold time, capped at 10x
                                    if (heldMs > 2500) {
                                        // Reverse (-1500, multiplier 2) held 4000 ms gives
                                        // timeDiff 3 and step -4500. Held 10000 ms gives timeDiff
                                        // 15 and step -22500, which is capped to -15000. Held 2600
                                        // ms gives timeDiff 0.2, and the long step truncates to
                                        // -300.
                                        float timeDiff = (heldMs - 2500) / 1000f * multiplier;
                                        step *= timeDiff;
                                        // The cap keeps the sign of increment, since it compares
                                        // absolute values and then sets increment * 10.
                                        if (Math.abs(step) > Math.abs(increment * 10)) {
                                            step = increment * 10;
                                        }
                                    }

                                    final long finalIncrement = step;
                                    // The seek itself runs on the UI thread.
                                    ActivityUtil.runOnUiThread(new SafeRunnable() {
                                        @Override
                                        public void execute() throws Exception {
                                            seekBy(finalIncrement);
                                        }
                                    });
                                }
                            },
                            500);
                }
            }
        };

        return seekButton;
    }

    /**
     * Builds a child group with the musicInfo id inside controlsId, at yPer with height heightPer
     * and borderWidth margins. It fills an InfoPanel with rows for the current file, the current
     * directory and a slider, using a grey background and a -0.02 height offset.
     */
    private void showInfoPanel(Activity context, String controlsId,
                               int borderWidth, float yPer, float heightPer) throws Exception {
        String spec = String.format("id=musicInfo,backgroundColor=0xff000000,xPer=0,yPer=" + yPer + ",widthPer=1,heightPer=" + heightPer + ",margins=%d,type=ViewGroup", borderWidth);
        ViewGroup infoParent = (ViewGroup) ViewBuilder.buildViewById(spec, controlsId);
        InfoPanel infoPanel = new InfoPanel(context);
        List<PanelItem> panelItems = new ArrayList<PanelItem>();
        PanelItem currentFile = PanelItem.createType(PanelType.CurrentFile);
        PanelItem currentDirectory = PanelItem.createType(PanelType.CurrentDirectory);
        PanelItem slider = PanelItem.createType(PanelType.Slide);
        panelItems.addAll(CollectionUtils.listOf(currentFile, currentDirectory, slider));
        String backgroundColor = "0xff666666";
        float heightOffset = -0.02f;
        infoPanel.bindInfoPanel(controlsId, infoParent, heightOffset, backgroundColor, panelItems);
    }


    private void updateButtons(MediaPlayerEvent eventType) throws Exception {
        List<MenuItem> items;
        // Tick updates return at once, so only other events rebuild the rows and their enabled
        // state.
        if (eventType == MediaPlayerEvent.TickUpdate) {
            return;
        }

        items = CollectionUtils.listOf(previousDirectoryButton, nextDirectoryButton);
        controlsGroup.setItems(items);

        items = CollectionUtils.listOf(reverseButton, fastForwardButton);
        infoGroup.setItems(items);

        // All buttons are enabled first, then a Stopped player disables the two seek buttons;
        // Playing and Paused keep them enabled.
        PlayerState state = PlayerHolder.getInstance().getController().getState();

        previousDirectoryButton.enable();
        nextDirectoryButton.enable();
        restartButton.enable();
        reverseButton.enable();
        fastForwardButton.enable();
        switch (state) {
            case Stopped:
                fastForwardButton.disable();
                reverseButton.disable();
                break;
        }
    }


    /**
     * isNext picks nextDirectory or previousDirectory before nextFile(true) is called in both cases.
     */
    private void changeDirectory(boolean isNext) throws Exception {
        // Uses the shared trackManager, so the UI is built on first use if needed.
        PlayerControls controls = PlayerHolder.getInstance().getOrInitUi(trackManager);
        if (isNext) {
            controls.nextDirectory();
        } else {
            controls.previousDirectory();
        }

        controls.nextFile(true);
        // The notification is refreshed after the file changes, so it shows the new directory's
        // file.
        PlaybackNotifier.refreshNotification();
    }

    private void rewindBy(long offset) throws Exception {
        PlaybackController playerController = PlayerHolder.getInstance().getController();
        MediaPlayer player = playerController.getPlayer();
        int currentPosition = player.getCurrentPosition();
        int duration = player.getDuration();
        // Only zero or negative offsets are accepted; seekBy passes its negative increment here
        // after moving to the previous track.
        if (offset > 0) {
            throw new Exception("Should be negative");
        }
        // Worked number: duration 200000 ms and offset = -1500 seeks to 198500.
        long seekTo = duration + offset;
        player.seekTo((int) seekTo);
    }

    /**
     * synchronized, so callers racing on first use still share one TrackManager.
     */
    public synchronized static TrackManager getTrackManager() {
        if (trackManager == null) {
            trackManager = new TrackManager();
        }
        return trackManager;
    }

    private void createButtons() {
        previousDirectoryButton = new MenuItem("Previous Directory",
                "Previous Directory",
                null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) throws Exception {
                // Directory buttons act on ACTION_UP only, so each tap changes the directory once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    changeDirectory(false);
                }
            }
        };

        nextDirectoryButton = new MenuItem("Next Directory",
                "Next Directory",
                null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) throws Exception {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    changeDirectory(true);
                }
            }
        };

        restartButton = new MenuItem("Restart",
                "Restart",
                null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SafeRunnable restart = new SafeRunnable() {
                        @Override
                        protected void execute() throws Exception {
                            try {
                                // Music events are queued while playback stops and starts again,
                                // and the finally block ends queueing even if starting fails.
                                MusicEventBus.startQueueing();
                                stopPlayback();
                                startPlayback();
                            } finally {
                                MusicEventBus.stopQueueing();
                            }
                        }
                    };
                    MusicActivity.currentInstance.runOnUiThread(restart);
                }
            }
        };

        skipButton = new MenuItem("Skip", "Skip", null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) throws Exception {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Seeks 5000 ms forward; past the end, seekBy moves to the next track.
                    long increment = 5000;
                    seekBy(increment);
                }
            }
        };

        // With scale 1, Reverse steps -1500 ms and Fast Forward 1000 ms, and both grow at
        // multiplier 2 when held.
        int scale = 1;
        reverseButton = createSeekButton("Reverse", -1500 * scale, 2f);
        fastForwardButton = createSeekButton("Fast Forward", 1000 * scale, 2f);
    }

    private void startPlayback() throws Exception {
        PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
        ui.play();
    }

    private void stopPlayback() {
        PlayerControls ui = PlayerHolder.getInstance().getOrInitUi(trackManager);
        ui.stop();
    }

    /**
     * Seeks the shared player by increment from its current position. Below 0, it selects the
     * previous track on the UI thread, restores the earlier state, and then rewindBy seeks
     * relative to that track's duration; if the player was neither playing nor paused, it returns
     * before seeking. Past the duration, it selects the next track on the calling thread and
     * restores the state, with no seek. Anything from 0 to the duration, ends included, is a
     * direct seek. At position 1000 with increment -1500, newPosition is -500, so the previous
     * track is selected.
     */
    public void seekBy(final long increment) throws Exception {
        final PlaybackController controller = PlayerHolder.getInstance().getController();
        MediaPlayer player = controller.getPlayer();
        long currentPosition = player.getCurrentPosition();
        long newPosition = currentPosition + increment;
        int duration = player.getDuration();
        // The state is read before any track change, so it can be restored afterwards.
        final boolean wasPlaying = controller.getState() == PlayerState.Playing;
        final boolean wasPaused = controller.getState() == PlayerState.Paused;
        if (newPosition < 0) {
            SafeRunnable restart = new SafeRunnable() {
                @Override
                protected void execute() throws Exception {
                    PlaybackNotifier.selectTrack(false);
                    if (wasPlaying) {
                        PlaybackNotifier.refreshNotification();
                    } else if (wasPaused) {
                        // For a paused player the track is rewound, started and paused again, so
                        // it stays paused on the new track.
                        PlaybackNotifier.rewindPlayback(false);
                        PlaybackNotifier.playNow(false);
                        PlaybackNotifier.pauseTrack();
                    } else {
                        return;
                    }

                    rewindBy(increment);
                }
            };
            MusicActivity.currentInstance.runOnUiThread(restart);
        } else if (newPosition > duration) {
            PlaybackNotifier.selectTrack(true);
            if (wasPlaying) {
                PlaybackNotifier.refreshNotification();
            } else if (wasPaused) {
                PlaybackNotifier.rewindPlayback(false);
                PlaybackNotifier.playNow(false);
                PlaybackNotifier.pauseTrack();
            }
        } else {
            player.seekTo((int) newPosition);
        }
    }

    @Override
    protected void onAttach(final Activity context, Object parent) throws Exception {
        createButtons();

        Integer backgroundColor = 0xff666666;
        // The controls row is 0.15 high when isVersionFourOrLater is true and 0.2 otherwise, and
        // the info row sits right below it; with 0.15 it spans 0.15 to 0.30.
        float controlsHeight = AudioFocusHelper.isVersionFourOrLater() ? 0.15f : 0.2f;
        float infoHeight = controlsHeight;
        float infoY = 0f + controlsHeight;
        String parentName = (String) parent;
        controlsGroup = MenuItemFactory.createMenuItem(parentName, "basic_controls_parent", backgroundColor, null, true, 0f, controlsHeight, null, 1);
        infoGroup = MenuItemFactory.createMenuItem(parentName, "basic_info_parent", backgroundColor, null, true, infoY, infoHeight, null, 1);

        // The info panel starts at 0.63 and is 0.37 high, so it reaches the bottom of the parent,
        // since 0.63 + 0.37 = 1.
        showInfoPanel(context, (String) parent, 5, 0.63f, 0.37f);


        // Called as for a state change, so the rows and enabled states are set before any music
        // event arrives.
        updateButtons(MediaPlayerEvent.StateChange);
    }

    @Override
    public void onMusicEvent(MusicEvent musicEvent) throws Exception {
        updateButtons(musicEvent.getMediaPlayerEventType());
    }

    @Override
    protected void onDetach() {
    }
}
