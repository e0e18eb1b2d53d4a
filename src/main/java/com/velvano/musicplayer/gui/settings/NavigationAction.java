/*
 * Actions for the settings screen's navigation button: exit, main menu, or previous screen.
 */
package com.velvano.musicplayer.gui.settings;

public enum NavigationAction {
    Exit,
    MainMenu,
    Previous
}
