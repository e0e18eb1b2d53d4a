/*
 * Text helpers for picking the nth line that matches a regex (with an exclusion pattern),
 * splitting text into a range of lines, splitting on a regex with optional trimming, and testing
 * for blank text.
 */
package com.sybelix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {


  public static String findMatch(Collection<String> list, String matchText, int offset) {
    return findMatchExcluding(list, matchText, null, offset);
  }

  /**
   * Lines that fully match excludePattern are skipped. The remaining lines are counted when
   * patternText is found anywhere in them, and the (offset+1)th counted line is returned, or null
   * if there is none. With offset -1, the first non-excluded line is returned whatever its
   * content.
   */
  public static String findMatchExcluding(Collection<String> list, String patternText, String excludePattern, int offset) {
    Pattern p = Pattern.compile(patternText);
    Pattern e = excludePattern == null ? null : Pattern.compile(excludePattern);
    int matchId = 0;
    for (String item : list) {
      if (e == null || !e.matcher(item).matches()) {
        if (p.matcher(item).find()) {
          matchId++;
        }
        if (matchId == offset + 1) {
          return item;
        }
      }
    }
    return null;
  }

  public static List<String> splitLines(String text) {
    return splitLinesRange(text, 0, Integer.MAX_VALUE);
  }

  public static List<String> splitLinesRange(String text, int start, int end) {
    List<String> list = new LinkedList();
    // String.split drops trailing empty lines, while empty text still yields one empty line.
    // Indices run from start (inclusive) to end (exclusive): "a\nb\nc" with 1 and 2 gives [b].
    String[] lines = text.split("\n");
    if (lines == null || lines.length <= 0) {
      return list;
    }
    int i = -1;
    for (String line : lines) {
      i++;
      if (i < start) {
        continue;
      } else if (i >= end) {
        break;
      }
      list.add(line);
    }
    return list;
  }

  public static List<String> splitBy(String descriptor, String splitter, boolean trim) {
    List<String> list = new ArrayList();
    // splitter is treated as a regular expression.
    for (String column : descriptor.split(splitter)) {
      if (trim) column = column.trim();
      list.add(column);
    }
    return list;
  }

  public static boolean isBlank(String text) {
    return text == null || text.trim().length() == 0;
  }
}
