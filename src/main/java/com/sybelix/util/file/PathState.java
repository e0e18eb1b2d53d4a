/*
 * Holds a base directory, a current file and a file list; only current can be changed after
 * construction.
 */
package com.sybelix.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathState {

  private File base;
  private File current;
  private List<File> files;

  public PathState(File base, File current, List<File> files) {
    this.base = base;
    this.current = current;
    this.files = files;
  }

  public PathState copy() {
    // The list is copied, so the copy's list can change on its own; files must not be null.
    return new PathState(base, current, new ArrayList(files));
  }

  public void setCurrent(File file) {
    current = file;
  }

  public File getBase() {
    return base;
  }

  public File getCurrent() {
    return current;
  }

  public List<File> getFiles() {
    return files;
  }

  public String toString() {
    return "dir: " + base + "\nfile: " + current;
  }

}
