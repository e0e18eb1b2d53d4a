/*
 * Callback given a file and whether the change was recorded.
 */
package com.sybelix.util.file;

import java.io.File;

public interface FileChangeListener {
    void onChanged(File source, boolean moved) throws Exception;
}
