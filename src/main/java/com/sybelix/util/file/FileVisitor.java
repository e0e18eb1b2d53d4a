/*
 * Callback invoked with each visited file; it may throw.
 */
package com.sybelix.util.file;

import java.io.File;

public interface FileVisitor {
    void visit(File file) throws Exception;
}
