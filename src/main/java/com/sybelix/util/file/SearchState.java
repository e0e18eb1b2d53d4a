package com.sybelix.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchState {

  private Integer index = null;
  private List<File> files = null;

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

  /**
   * Shares the same files list instance with the copy.
   */
  public SearchState copy() {
    return new SearchState(index, files);
  }

}
