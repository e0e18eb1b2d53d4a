/*
 * Kinds of events a scan reports to a ScanListener.
 */
package com.sybelix.util.file;

public enum ScanEvent {
    Start, Finish, ScanningNewFile, FoundNewFile
}
