/*
 * Holds two shared float ratio constants, a lower one and a higher one.
 */
package com.belsalin.util2;

public class ScoreRatios {
    public static final float RATIO_LOW = 0.9f;
    public static final float RATIO_HIGH = 0.93f;
}
