/*
 * Acts only when the finger lifts and shows a two-button confirm dialog asking whether to exit.
 * Confirming stops the lock-screen overlay and then exits through the current music activity.
 * Declining does nothing, and other touch actions are ignored.
 */
package com.velvano.musicplayer.gui.navigation;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.velvano.drag.ActivityUtil;
import com.velvano.drag.DragTracker;
import com.velvano.drag.TouchEvent;
import com.velvano.menu.item.MenuItem;
import com.velvano.musicplayer.MusicActivity;
import com.velvano.musicplayer.gui.lockscreen.LockScreenTextService;
import com.velvano.musicplayer.gui.theme.AppTheme;

public class ExitConfirmAction extends MenuItem<Activity> {
    public ExitConfirmAction(String code, String title, Activity activity) {
        super(code, title, activity);
    }

    @Override
    public void onGesture(View view, String itemName, TouchEvent touchEvent, DragTracker tracker) {
        if (touchEvent.getAction() == MotionEvent.ACTION_UP) {

            // The dialog is shown on the static current MusicActivity, not on the activity passed
            // to the constructor, and it uses AppTheme.appTitle as its title.
            ActivityUtil.showConfirm(MusicActivity.currentInstance, AppTheme.appTitle, "Do you want to exit?", "Exit", "No", new ActivityUtil.ConfirmListener() {
                @Override
                public void onConfirm(boolean confirm) {
                    if (confirm){
                        // The overlay is stopped first, before exitApp is called on the activity.
                        LockScreenTextService.stopOverlay();
                        MusicActivity.currentInstance.exitApp();
                    }
                }
            });
        }
    }
}
