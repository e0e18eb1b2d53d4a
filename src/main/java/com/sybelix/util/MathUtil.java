package com.sybelix.util;

public class MathUtil {

  private static final double MM_PER_INCH = 25.4;

  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    // Straight-line distance, e.g. (0, 0) to (3, 4) gives 5.
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Millimetres to inches, the unit sizes are given in on screen, e.g. 25.4 gives 1.
   */
  public static double convert(double millimetres) {
    return millimetres / MM_PER_INCH;
  }
}
