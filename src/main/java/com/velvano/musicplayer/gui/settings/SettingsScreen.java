/*
 * Builds a bottom bar with a navigation button chosen by the ScreenTarget and a Settings button.
 * When debug logging is on, Settings gets a dev-mode title and, on release, replays a recorded
 * touch log from the app's playback folder. Otherwise it is disabled and its text size is set to
 * 0. Static fields keep the last instance and its Settings button, plus optional labels that are
 * applied on attach.
 */
package com.velvano.musicplayer.gui.settings;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.EventLog;
import com.velvano.drag.TouchEvent;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.navigation.BackNavigationAction;
import com.velvano.musicplayer.gui.navigation.ExitConfirmAction;
import com.velvano.musicplayer.gui.theme.MenuItemFactory;
import com.velvano.musicplayer.playback.MusicEvent;
import com.sybelix.util.CollectionUtils;
import com.sybelix.util.Log;
import com.sybelix.util.file.FileUtils;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

public class SettingsScreen extends BaseScreen {

    /**
     * devModeLabel replaces the default debug title; labelText overrides the Settings button text
     * in either mode.
     */
    public static String devModeLabel, labelText;

    public static SettingsScreen instance;
    public static MenuItem settingsButton;
    ScreenTarget navTarget;
    MenuItem backButton;
    static int openCount;
    private final MusicActivity activity;

    public SettingsScreen(MusicActivity activity, ScreenTarget screenType) {
        this.activity = activity;
        navTarget = screenType;
        instance = this;
    }

    // Replays a recorded touch event log
    private void sendRecording(String recording) {
        EventLog eventLog = com.velvano.util.FileUtils.parseJson(recording, EventLog.class);
        ViewBuilder.replayEvents(eventLog);
    }

    @Override
    protected void onAttach(final Activity context, Object parent) throws Exception {
        openCount++;

        // Exit gets an exit confirmation, MainMenu a back action with a null target, and Previous
        // a back action to the stored screen. Any other value throws, so a new enum constant needs
        // its own branch here.
        NavigationAction type = navTarget.getType();
        MenuItem settingsItem;
        if (type == NavigationAction.Exit) {
            settingsItem = new ExitConfirmAction("Exit", "Exit_" + "bottom_parent", context);
        } else if (type == NavigationAction.MainMenu) {
            settingsItem = new BackNavigationAction("Menu", "Back_" + "bottom_parent", activity, null);
        } else if (type == NavigationAction.Previous) {
            settingsItem = new BackNavigationAction("Back", "Back_" + "bottom_parent", activity, navTarget.getPrevious());
        } else {
            throw new Exception("Not implemented: " + navTarget);
        }
        backButton = settingsItem;


        settingsItem = new MenuItem("Settings",
                "Settings", null) {
            @Override
            public void onGesture(View view, String name, TouchEvent event, DragTracker dragTracker) throws Exception {
                // Gestures are ignored while a replay runs, so a replayed tap on this button
                // cannot start another replay.
                if (ViewBuilder.replaying) {
                    return;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // listFiles returns null if the playback folder is missing; there is nothing to
                    // replay then.
                    File[] recordingFiles = new File(com.velvano.util.FileUtils.getFilePath(context, "playback")).listFiles();
                    if (recordingFiles == null) {
                        return;
                    }
                    // Only paths containing one fixed recording path are kept; the TreeSet sorts
                    // them, so last() picks the greatest matching path.
                    TreeSet<String> logSet = new TreeSet<String>();
                    for (File logFile : recordingFiles) {
                        String path = logFile.getAbsolutePath();
                        if (path.contains("data/data/com.velvano.musicplayer/files/playback/2018-Dec-1 04-23-57 662_recording.json")) {
                            logSet.add(path);
                        }
                    }

                    String recordingPath = logSet.last();
                    String recording = FileUtils.readText(recordingPath);
                    sendRecording(recording);

                }
            }
        };

        // Debug builds relabel both buttons. Otherwise Settings is disabled and its text hidden at
        // font size 0, while the back button keeps its title.
        if (Log.isDebug()) {
            settingsItem.setTitle(devModeLabel == null ? "DEV MODE settings" : devModeLabel);
            backButton.setTitle("DEV MODE back");
        } else {
            settingsItem.setEnabled(false);
            settingsItem.setEnabledText("fontSize=0");
            settingsItem.setDisabledText("fontSize=0");
        }

        settingsButton = settingsItem;
        // The back button comes first, then Settings, in the full-height bottom_parent group.
        List<MenuItem> settingsResult = CollectionUtils.listOf(backButton, settingsItem);
        MenuGroup settingsParent = MenuItemFactory.createMenuItem((String) parent, "bottom_parent", null, null, true, 0f, 1f, null, 5);
        settingsParent.setItems(settingsResult);

        // Applied last, so it replaces the title set above in either mode.
        if (labelText != null) {
            settingsButton.getButton().setText(labelText);
        }


    }

    public MenuItem getBackButton() {
        return backButton;
    }

    @Override
    public void onMusicEvent(MusicEvent musicEvent) {

    }

    @Override
    protected void onDetach() {

    }
}
