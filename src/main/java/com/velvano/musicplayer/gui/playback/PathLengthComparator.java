/*
 * Orders path strings by length first and by natural string order among equal lengths, so
 * "/sdcard" (7 characters) sorts before "/storage" (8). A non-String argument fails the cast in
 * compare.
 */
package com.velvano.musicplayer.gui.playback;

import java.util.Comparator;

public class PathLengthComparator implements Comparator
{
    public int compareByLength(String f1, String f2)
    {
        int l1 = f1.length();
        int l2 = f2.length();
        if (l1 < l2)
        {
            return -1;
        }
        else if (l1 > l2)
        {
            return 1;
        }
        else
        {
            return f1.compareTo(f2);
        }
    }

    @Override
    public int compare(Object f1, Object f2)
    {
        return compareByLength((String) f1, (String) f2);
    }
}
