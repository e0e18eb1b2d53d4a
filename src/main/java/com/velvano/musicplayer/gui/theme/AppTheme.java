/*
 * Static colors, names and a scroll delay shared across the UI. Colors are ARGB ints, so a leading
 * 0xFF is opaque, while overlayColor's 0xCC is partly transparent. getScrollDelay returns 1000
 * when debug logging is on and 10000 otherwise.
 */
package com.velvano.musicplayer.gui.theme;

import com.sybelix.util.Log;

public class AppTheme {

    public static int colorDeleted = 0xFF111111;
    public static int colorFocused = 0xFF440044;
    public static int colorDefault = 0xff444466;
    public static int colorBookmarked = 0xFF333355;
    static boolean debugMode;
    public static boolean isFirstRun;
    public static final Integer overlayColor = 0xCCFFFFFF;
    public static boolean isDebug = false;
    public static String appName = "SF Music Player";
    public static String appVersion = "1.81";
    /**
     * Built once when the class initializes, so later changes to appName or appVersion do not
     * update it.
     */
    public static String appTitle = appName + " " + appVersion;

    public static int getScrollDelay(){
        if( Log.isDebug() )
            return 1000;
        else
            return 10000;
    }

    public static final Integer colorSearch = 0xFF665544;

    public static final Integer colorMenuText = 0xff777777;
}
