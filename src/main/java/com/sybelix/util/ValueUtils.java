package com.sybelix.util;

public class ValueUtils {

  private static long debugId;

  /**
   * Null or text that is not a decimal integer gives the default.
   */
  public static Integer toInteger(String text, Integer defaultValue) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Never null to unbox here: the default passed in is already a boxed int.
   */
  public static int parseIntOrDefault(String text, int defaultValue) {
    return toInteger(text, defaultValue);
  }

  public static void setDebugId(long id) {
    debugId = id;
  }
}
