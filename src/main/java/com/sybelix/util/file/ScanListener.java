/*
 * Base for scan observers: dispatch stores the depth, then forwards each event to onEvent, which
 * subclasses implement; NoOpScanListener ignores every event.
 */
package com.sybelix.util.file;

import java.io.File;

public abstract class ScanListener {

    public static class NoOpScanListener extends ScanListener {
        @Override
        protected void onEvent(int depth, ScanEvent event, FileEntry file, File target) {
            //No-op
        }


    }

    /**
     * Depth of the most recent dispatch.
     */
    private int level;

    protected abstract void onEvent(int depth, ScanEvent event, FileEntry file, File target) throws Exception;

    public void dispatch(int depth, ScanEvent event, FileEntry file, File target) throws Exception {
        level = depth;
        onEvent(depth, event, file, target);
    }
}
