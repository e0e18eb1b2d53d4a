/*
 * Orders files by absolute path using String.compareTo, so the order is case-sensitive and goes
 * character by character.
 */
package com.sybelix.util.file;

import java.io.File;

public class FileComparator extends FileSortComparator {

  public int compareFiles(File a, File b) {
    return a.getAbsolutePath().compareTo(b.getAbsolutePath());
  }

  @Override
  public int compare(File o1, File o2) {
    return compareFiles(o1, o2);
  }
}
