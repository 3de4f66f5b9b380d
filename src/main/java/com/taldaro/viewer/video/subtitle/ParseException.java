package com.taldaro.viewer.video.subtitle;

/**
 * A subtitle stream that cannot be read as its format.
 */
public class ParseException extends Exception {
}
