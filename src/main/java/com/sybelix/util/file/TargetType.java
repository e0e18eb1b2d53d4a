/*
 * Whether a matcher targets files, directories, or either.
 */
package com.sybelix.util.file;

public enum TargetType {

    File,
    Directory,
    Either
}
