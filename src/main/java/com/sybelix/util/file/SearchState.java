/*
 * Mutable search parameters: an index, a file list, a maximum depth and a list of excluded files.
 * Both lists are created on the first add, so the getters return null until then.
 */
package com.sybelix.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchState {

  private Integer index = null;
  private List<File> files = null;
  private Integer maxDepth = null;
  private List<File> excluded = null;

  public SearchState(Integer index, List<File> files) {
    this.index = index;
    this.files = files;
  }

  public Integer getIndex() {
    return index;
  }

  public void addFile(File file) {
    if (files == null) {
      files = new ArrayList();
    }
    files.add(file);
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  public List<File> getFiles() {
    return files;
  }

  public void setDepth(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  public Integer getMaxDepth() {
    return maxDepth;
  }

  public void exclude(File file) {
    if (excluded == null) {
      excluded = new ArrayList();
    }
    excluded.add(file);
  }

  public List<File> getExcluded() {
    return excluded;
  }

  /**
   * The copy keeps the index and the same files list object, and starts with no maxDepth and no
   * exclusions.
   */
  public SearchState copy() {
    return new SearchState(index, files);
  }

}
