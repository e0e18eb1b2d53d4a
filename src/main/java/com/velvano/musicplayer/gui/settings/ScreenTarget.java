/*
 * Pairs a navigation action with a screen to return to; the one-argument constructor leaves that
 * screen null, and SettingsScreen reads it only for Previous.
 */
package com.velvano.musicplayer.gui.settings;

import com.velvano.musicplayer.gui.BaseScreen;

public class ScreenTarget {
    private final NavigationAction type;
    private final BaseScreen previous;

    public ScreenTarget(NavigationAction type) {
        this(type, null);
    }

    public ScreenTarget(NavigationAction type, BaseScreen previous) {
        this.type = type;
        this.previous = previous;
    }

    public NavigationAction getType() {
        return type;
    }

    public BaseScreen getPrevious() {
        return previous;
    }
}
