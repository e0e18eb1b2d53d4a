/*
 * Abstract cursor-based file search. Subclasses supply the navigation (current, next, previous,
 * findParent, getFiles and the goTo methods), and this class walks that cursor, testing each
 * candidate with matches. The single-result find steps forward or backward until a candidate
 * passes. It returns null when navigation runs out, when it returns to its starting position, or
 * when it reaches the matcher's root. The list-producing find repeats that search, wraps each hit
 * in a FileEntry, and reports Start, ScanningNewFile, FoundNewFile and Finish events to a
 * ScanListener.
 */
package com.sybelix.util.file;

import com.sybelix.util.CollectionUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileFinder {

  /**
   * Returns -1 for null input or when there is no hit. Example: "ReadMe.TXT" with "txt" from index
   * 0 gives 7.
   */
  public static int indexOfIgnoreCase(String text, String needle, int start) {
    if (text == null || needle == null) return -1;
    int needleLength = needle.length();
    int end = text.length() - needleLength;
    for (int i = start; i <= end; i++) {
      if (text.regionMatches(true, i, needle, 0, needleLength)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Collects non-overlapping [start, end) ranges, searching again right after each hit: "abab"
   * with "ab" gives [0,2] and [2,4]. Returns null, not an empty list, when there is no hit.
   */
  private List<Integer[]> findAllOccurrences(String text, String needle) {

    int start = 0;
    List<Integer[]> list = null;
    while (true) {
      int pos = indexOfIgnoreCase(text, needle, start);
      if (pos == -1) {
        break;
      }
      if (list == null) {
        list = new ArrayList();
      }
      start = pos + needle.length();
      Integer[] range = new Integer[]{pos, start};
      list.add(range);
    }
    return list;
  }

  /**
   * Counts parent links up to the root: "/a/b/c" gives 3, and a bare relative name gives 0.
   */
  public static int depthOf(File file) {
    int level = 0;
    while ((file = file.getParentFile()) != null) {
      level++;
    }
    return level;
  }

  public EntryList find(FilterEntry filter, ScanListener listener, boolean includeBase, boolean[] configs) throws Exception {

    if (configs != null) {
      configs[0] = false;
    }
    if (listener == null) {
      listener = new ScanListener.NoOpScanListener();
    }
    // The count is kept in an array so the anonymous visitor can increment it.
    final int[] scanCount = new int[]{0};
    listener.dispatch(scanCount[0], ScanEvent.Start, null, null);
    EntryList list = new EntryList();
    try {
      Long[] identity = new Long[1];
      FileMatcher matcher = filter.getFilter();
      int limit = filter.getIndex();
      File base = null;
      // Holds the id of the position before scanning; seeing that id again means the scan has
      // wrapped around.
      Long[] start = new Long[]{null};
      current(start);
      ScanListener theListener = listener;
      FileVisitor visitor = new FileVisitor() {
        @Override
        public void visit(File target) throws Exception {
          scanCount[0]++;
          theListener.dispatch(scanCount[0], ScanEvent.ScanningNewFile, null, target);
        }
      };
      int matchCount = -1;
      while (true) {
        matchCount++;
        Selection sel = new Selection(true, false);
        // Only the first search may accept the current file without moving. identity receives the
        // id of the hit.
        File thisOne = find(matcher, includeBase && (matchCount == 0), visitor, sel, identity);
        if (thisOne == null) {
          break;
        } else if (thisOne == null) {
          if (configs != null) {
            configs[0] = true;
          }
          break;
        }
        // When no position id is available, wrap-around is detected by seeing the first hit again.
        if (base == null) {
          base = thisOne;
        } else {
          // Detect scroll around
          if (start[0] != null) {
            if (start[0].equals(identity[0])) {
              break;
            }
          } else if (thisOne.equals(base)) {
            // Loop
            break;
          }
        }
        FileEntry entry = new FileEntry(thisOne, sel, identity[0]);
        listener.dispatch(scanCount[0], ScanEvent.FoundNewFile, entry, null);
        list.getEntries().add(entry);
        // The limit is checked after the add, so a limit of 0 or less still returns one entry.
        if (list.getEntries().size() >= limit) {
          break;
        }
      }
      return list;
    } finally {
      // Finish is dispatched even when the search throws.
      listener.dispatch(scanCount[0], ScanEvent.Finish, null, null);
    }
  }

  public abstract File next(FileNavigator.Flag flag, Long[] currentId, SearchState state) throws Exception;

  public synchronized File find(FileMatcher fm) throws Exception {
    return find(fm, false, null, null, null);
  }

  public synchronized File find(FileMatcher fm, boolean includeBase) throws Exception {
    return find(fm, includeBase, null, null, null);
  }

  public File find(FileMatcher fm, boolean includeBase, FileVisitor visitor, Selection sel, Long[] match) throws Exception {

    synchronized (this) {
      Long[] currentId = new Long[]{null};
      // currentId and base record the starting point used for loop detection.
      File base = current(currentId);
      boolean[] sameParent = new boolean[1];
      if (match == null) {
        match = new Long[1];
      }
      int i = -1;
      while (true) {

        i++;

        File toTest;
        // With includeBase, the first pass tests the start file without moving; every later pass
        // moves one step.
        if (!includeBase || i != 0) {
          if (fm.isDescending()) {
            toTest = previous(match, fm.getOptions());
          } else {
            // An ascending step clears match first, so that next can fill it with the id of the
            // new position.
            match[0] = null;
            toTest = next(null, match, fm.getOptions());
          }
          if (toTest == null) {
            return null;
          }
          if (currentId[0] != null) {
            if (currentId[0].equals(match[0])) {
              // Full loop
              return null;
            }
          } else if (toTest.equals(base)) {
            // Full loop
            return null;
          }
        } else {
          if (base == null) {
            // Have nothing to check
            return null;
          }
          toTest = base;
          if (match != null) {
            match[0] = currentId[0];
          }
        }
        // Reaching the root ends the search, and the root itself is not tested.
        File limit = fm.getRoot();
        if (limit != null && limit.equals(toTest)) {
          // If we've reached the limit, stop
          return null;
        }

        if (visitor != null) {
          visitor.visit(toTest);
        }

        // A recursive matcher accepts a candidate only if it is the first entry of getFiles().
        // With follow-links it must be the last entry, and when both are set both conditions must
        // hold.
        if (fm.isRecursive()) {
          // Only accept the first listed file
          List<File> list = getFiles();
          if (CollectionUtils.isEmpty(list)) {
            continue;
          }
          File firstOne = list.get(0);
          if (!firstOne.equals(toTest)) {
            continue;
          }
        }

        if (fm.isFollowLinks()) {
          // Only accept the last listed file
          List<File> list = getFiles();
          if (CollectionUtils.isEmpty(list)) {
            continue;
          }
          File tail = list.get(list.size() - 1);
          if (!tail.equals(toTest)) {
            continue;
          }
        }

        if (matches(base, toTest, fm, sameParent, sel)) {
          return toTest;
        } else {
          // With includeHidden true, a failed candidate outside the start file's parent ends the
          // search instead of stepping further.
          if (fm.getIncludeHidden() != null && fm.getIncludeHidden() && !sameParent[0]) {
            break;
          }
        }
      }
      return null;
    }
  }

  protected abstract File findParent(File f) throws Exception;

  public abstract File current(Long[] id);

  public abstract File previous(Long[] id, SearchState state) throws Exception;

  /**
   * Tests each file with no start file and no selection, and keeps the passing files in input
   * order.
   */
  public List<File> filterList(List<File> files, FileMatcher fm) throws Exception {

    List<File> list = new ArrayList();
    for (File file : files) {
      if (matches(null, file, fm, null, null)) {
        list.add(file);
      }
    }
    return list;
  }

  public abstract void goToBase(SearchState state) throws Exception;

  public abstract void goToFile(File f, SearchState state) throws Exception;

  /**
   * The match rule decides first; NoResponse falls through to type, parent, pattern and text
   * checks. A null sameParent or start with includeHidden set fails.
   */
  public boolean matches(File start, File toTest, FileMatcher fm, boolean[] sameParent, Selection sel) throws Exception {
    if (toTest == null) throw new Exception("toTest must be set");

    FileMatchRule rule = fm.getMatchRule();
    if (rule != null) {
      MatchResult result = rule.evaluate(toTest, fm);
      switch (result) {
        case Match:
          return true;
        case PreventMatch:
          return false;
        default:
          break;
      }
    }

    if (fm.getTargetType() == TargetType.Directory && !toTest.isDirectory()) {
      return false;
    }

    // A File target rejects only existing non-files, while a Directory target also rejects paths
    // that do not exist.
    if (fm.getTargetType() == TargetType.File && toTest.exists() && !toTest.isFile()) {
      return false;
    }

    // includeHidden true requires the same parent as start, and false requires a different parent.
    // sameParent reports which case applied.
    if (fm.getIncludeHidden() != null) {
      File startParent = findParent(start);
      File testParent = findParent(toTest);
      boolean parentMatches = startParent.equals(testParent);
      sameParent[0] = parentMatches;
      if (fm.getIncludeHidden()) {
        // If we're hidden, the parent must match
        if (!parentMatches) {
          return false;
        }
      } else {
        // If we're visible, the parent must not match
        if (parentMatches) {
          return false;
        }
      }
    }

    String compareToText = null;
    if (fm.getPattern() != null || fm.getText() != null) {
      // With ignoreCase, only the name is compared; otherwise the absolute path is compared. The
      // pattern must match the whole string.
      if (fm.isIgnoreCase()) {
        compareToText = toTest.getName();
      } else {
        compareToText = toTest.getAbsolutePath();
      }
    }

    if (fm.getPattern() != null) {
      if (!fm.getPattern().matcher(compareToText).matches()) {
        return false;
      }
      if (sel != null && sel.isHidden()) {
        throw new Exception("Not implemented");
      }
    }

    if (fm.getText() != null) {
      String match = compareToText;
      // The default readName returns null, so unless a subclass supplies content, the text is
      // searched in the name or path.
      String contentSearchString = readName(toTest);
      String searchBase = (contentSearchString == null) ? compareToText : contentSearchString;
      // Empty text passes without searching; the selection is just configured.
      if (fm.getText().length() == 0) {
        // No need to search the text
        if (sel != null) {
          if (contentSearchString != null) {
            sel.configure(searchBase, true, compareToText);
          } else {
            sel.configure(searchBase, false, compareToText);
          }
        }
        return true;
      }
      List<Integer[]> list = findAllOccurrences(searchBase, fm.getText());
      if (list == null) {
        return false;
      } else if (sel == null || !sel.isLocked()) {
        return true;
      } else {
        sel.setRanges(list);
        boolean isFromContent = (contentSearchString != null);
        if (isFromContent) {
          match = contentSearchString;
        }
        sel.configure(match, isFromContent, compareToText);
        return true;
      }
    }
    return true;
  }

  public abstract FileFinder duplicate() throws Exception;

  protected String readName(File toTest) throws Exception {
    return null;
  }

  public synchronized void goToPreviousDirectory(FileMatcher from) throws Exception {

    // The four searches run in this order and their returned files are ignored. isDescending is
    // read after the first search and before from.descending() is called.
    find(FileMatcher.DEFAULT.descending());
    boolean isDescending = from.isDescending();
    find(from.descending(), true);
    find(new FileMatcher(TargetType.File, true, null, null, true).withRecursive(), true);
    find(from.ascending(), true);
    // Re-assert direction
    if (isDescending) {
      from.descending();
    }
  }

  public abstract List<File> getFiles() throws Exception;
}
