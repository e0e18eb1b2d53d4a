/*
 * A menu item that acts only when the finger lifts and either returns to a stored screen or asks
 * to leave the app. On release, a non-null menuTarget is opened through the activity's showPanel
 * with a main-menu ScreenTarget. A null target makes the activity show its exit panel instead.
 * Every other touch action is ignored.
 */
package com.velvano.musicplayer.gui.navigation;

import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.BaseScreen;
import com.velvano.musicplayer.gui.search.BaseSearchScreen;
import com.velvano.musicplayer.gui.settings.NavigationAction;
import com.velvano.musicplayer.gui.settings.ScreenTarget;
import com.sybelix.util.Log;

public class BackNavigationAction extends MenuItem<MusicActivity> {
    /**
     * The screen to return to. Null means there is nothing to go back to, so a release shows the
     * exit panel.
     */
    private BaseScreen menuTarget;

    public BackNavigationAction(String code, String title, MusicActivity activity, BaseScreen menuTarget) {
        super(code, title, activity);
        this.menuTarget = menuTarget;
    }

    @Override
    public void onGesture(View view, String itemName, TouchEvent touchEvent, DragTracker tracker) {
        if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
            if (this.menuTarget != null) {
                if (Log.isDebug())
                    Log.error("This needs its own method so it eventually can have a history  GET RID OF PREVIOUS in this class.  Have activity handle that.");
                // The second argument is true only when the target is a search screen. The item's
                // MusicActivity-typed value is the object that opens the panel.
                this.value.showPanel(this.menuTarget, menuTarget instanceof BaseSearchScreen, new ScreenTarget(NavigationAction.MainMenu));
            } else {
                this.value.showExitPanel();
            }

        }
    }
}
