/*
 * On each finger lift, builds a new instance of the configured screen class and records it in the
 * static lastCreated field. It then shows the screen through the activity with a main-menu
 * ScreenTarget. Because every release builds a fresh instance, screen state is not reused between
 * taps.
 */
package com.velvano.musicplayer.gui.navigation;

import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.settings.NavigationAction;
import com.velvano.musicplayer.gui.settings.ScreenTarget;

public class NewScreenAction extends MenuItem {
    private final MusicActivity activity;
    /**
     * Shared by every NewScreenAction. It holds the most recent screen any of them created and
     * stays null until the first release.
     */
    public static BaseScreen lastCreated;

    public NewScreenAction(String code, String title, MusicActivity activity, Class<? extends BaseScreen> viewClass) {
        // The superclass value is null, so the activity is kept in this class's own field.
        super(code, title, null);
        this.activity = activity;

        this.viewClass = viewClass;
    }

    private final Class<? extends BaseScreen> viewClass;


    @Override
    public void onGesture(View view, String itemName, TouchEvent touchEvent, DragTracker tracker) throws IllegalAccessException, InstantiationException {
        if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
            // Class.newInstance needs an accessible no-argument constructor. Failures propagate as
            // the IllegalAccessException or InstantiationException that onGesture declares.
            BaseScreen newInstance = viewClass.newInstance();
            lastCreated = newInstance;
            activity.showPanel(newInstance, false, new ScreenTarget(NavigationAction.MainMenu));
        }
    }
}
