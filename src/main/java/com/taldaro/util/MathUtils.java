/*
 * Small numeric helpers for distances, clamping and inclusive range tests on float, int and long.
 */
package com.taldaro.util;

public class MathUtils {
  /**
   * Compares magnitudes, not positions: (-3, 5) gives 5 - 3 = 2, not 8.
   */
  public static float floatDistance(float value1, float value2) {
    float abs1 = Math.abs(value1);
    float abs2 = Math.abs(value2);
    return abs1 > abs2 ? abs1 - abs2 : abs2 - abs1;
  }

  public static int intDistance(int value1, int value2) {
    int abs1 = Math.abs(value1);
    int abs2 = Math.abs(value2);
    return abs1 > abs2 ? abs1 - abs2 : abs2 - abs1;
  }

  public static int diagonalLength(float left, float right, float top, float bottom) {
    // Uses the larger value of each pair as width and height: (3, 1, 4, 2) gives w 3, h 4 and
    // sqrt(25) = 5; the cast drops any fraction.
    float w = Math.max(left, right);
    float h = Math.max(top, bottom);
    return (int) Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
  }

  /**
   * Clamps the given value by the given range.
   *
   * @param x     value to clamp
   * @param lower lower bound
   * @param upper upper bound
   * @return clamped value
   */
  public static float clampFloat(float lower, float x, float upper) {
    return Math.min(Math.max(x, lower), upper);
  }

  public static int clampInt(int lower, int x, int upper) {
    // max runs before min, so when lower exceeds upper the result is upper.
    return Math.min(Math.max(x, lower), upper);
  }

  public static long clampLong(long lower, long x, long upper) {
    return Math.min(Math.max(x, lower), upper);
  }

  public static boolean isFloatInRange(float lower, float x, float upper) {
    // Both bounds are inclusive, so x equal to lower or upper counts as in range.
    return x >= lower && x <= upper;
  }

  public static boolean isIntInRange(int lower, int x, int upper) {
    return x >= lower && x <= upper;
  }

  public static boolean isLongInRange(long lower, long x, long upper) {
    return x >= lower && x <= upper;
  }
}
