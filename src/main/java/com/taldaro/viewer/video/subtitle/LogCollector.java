/*
 * Returns at most one line: the result's error header when hasErrors is set, otherwise an empty
 * array.
 */
package com.taldaro.viewer.video.subtitle;

/**
 * The parse log of a result: the error header when parsing skipped something, else nothing.
 */
public class LogCollector {
  public String[] collect(ParseResult result) {
    return result.hasErrors ? new String[]{result.nonFatalErrorsHeader} : new String[0];
  }
}
