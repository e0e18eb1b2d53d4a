package com.velvano.drag;

import android.view.View;

import com.velvano.menu.item.MenuItem;

/**
 * Implements both drag callbacks with empty bodies, for callers that need a listener but no
 * reaction to drags.
 */
public class NoOpDragListener implements DragListener {
    @Override
    public void onDragStateChanged(View body,String nodeName, MenuItem item, TouchEvent e, DragTracker tracker) throws Exception {

    }

    @Override
    public void onDragMoved(View body,String nodeName, TouchEvent event, DragTracker tracker) {

    }
}
