/*
 * Receives drag callbacks: state changes such as press and release, and each movement, with its
 * tracker.
 */
package com.velvano.drag;

import android.view.View;

import com.velvano.menu.item.MenuItem;

public interface DragListener {
    void onDragStateChanged(View body, String nodeName,MenuItem item, TouchEvent e, DragTracker tracker) throws Exception;
    void onDragMoved(View body, String nodeName,TouchEvent event, DragTracker tracker);
}
