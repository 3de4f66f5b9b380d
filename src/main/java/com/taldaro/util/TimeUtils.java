/*
 * Date and time helpers built on SimpleDateFormat: reformatting between patterns, parsing and
 * formatting in UTC, comparing UTC date strings with now or with each other, placing epoch millis
 * relative to now, and formatting durations. Comparison methods without a pattern guess one from
 * the string length. They then parse through parseUtcDate, which falls back to the current moment,
 * so unparseable input compares as "now". Each call builds a fresh formatter.
 */
package com.taldaro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
  private static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
  /**
   * 86,400,000 ms per day still fits in an int.
   */
  private static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

  public static String reformatDate(String dateString, String fromPattern, String toPattern) {
    String result = null;
    try {
      SimpleDateFormat fromFormat = new SimpleDateFormat(fromPattern, Locale.ENGLISH);
      SimpleDateFormat toFormat = new SimpleDateFormat(toPattern, Locale.ENGLISH);
      Date date = fromFormat.parse(dateString);
      result = toFormat.format(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Using "UTC" timezone to prevent returning current timezone.
   *
   * @param pattern  date pattern string
   * @param dateUtc  date string in UTC
   * @return parsed date, or the current date if parsing fails
   */
  public static Date parseUtcDate(String pattern, String dateUtc) {
    Date date = new Date();
    try {
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // A null pattern or date string throws NullPointerException, which is caught too and leaves
      // the current date.
      date = format.parse(dateUtc);
    } catch (ParseException ignored) {
    } catch (NullPointerException ex) {
    }
    return date;
  }

  public static String nowUtcString() {
    return formatUtcNow("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  }

  public static String formatUtcNow(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static String guessDatePattern(String dateUtcString) {
    String pattern = "yyyy-MM-dd";
    if (dateUtcString != null) {
      // 23 characters fit a date, a space, HH:mm:ss and three fraction digits (10 + 1 + 8 + 1 +
      // 3), and 22 fit two fraction digits. Any other length gets the date-only pattern; since
      // parse reads only the leading text it matches, such strings resolve to midnight UTC of
      // their date.
      if (dateUtcString.length() == 23) {
        pattern += " HH:mm:ss.SSS";
      } else if (dateUtcString.length() == 22) {
        pattern += " HH:mm:ss.SS";
      }
    }
    return pattern;
  }

  public static long currentTimeMillisUtc() {
    // Epoch millis do not depend on the calendar's time zone, so this equals
    // System.currentTimeMillis().
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
  }

  public static boolean isPastDate(String dateUtcString) {
    return isPastDateWithPattern(dateUtcString, guessDatePattern(dateUtcString));
  }

  public static boolean isPastDateWithPattern(String dateUtcString, String pattern) {
    Date date = parseUtcDate(pattern, dateUtcString);
    Date today = new Date();
    // Only a time strictly earlier than now counts as past.
    return today.getTime() > date.getTime();
  }

  /**
   * Checks if given date is in the future.
   *
   * @param dateUtcString given utc date time string.
   * @return true if given date is in the future.
   */
  public static boolean isFutureDate(String dateUtcString) {
    Date date = parseUtcDate(guessDatePattern(dateUtcString), dateUtcString);
    Date today = new Date();
    return date.getTime() > today.getTime();
  }

  public static boolean isBeforeDate(String date1, String date2) {
    // The pattern is guessed from date1 alone and applied to both strings.
    return isBeforeDateWithPattern(date1, date2, guessDatePattern(date1));
  }

  public static boolean isBeforeDateWithPattern(String date1, String date2, String pattern) {
    Date dateObj1 = parseUtcDate(pattern, date1);
    Date dateObj2 = parseUtcDate(pattern, date2);
    // True when the first date is strictly later than the second.
    return dateObj1.getTime() > dateObj2.getTime();
  }

  public static boolean isPastMillis(long millis) {
    return millis < System.currentTimeMillis();
  }

  public static boolean isToday(long millis) {
    long nowMillis = System.currentTimeMillis();
    // The offset counts whole 24-hour spans from now, not calendar days. Now + 30 h gives
    // floor(1.25) = 1 (tomorrow); now - 1 h gives floor(-0.04) = -1. So "today" covers the next 24
    // hours.
    long daysOffset = (long) Math.floor((millis - nowMillis) / (double) (MILLIS_PER_DAY));
    return daysOffset == 0;
  }

  public static boolean isTomorrow(long millis) {
    long nowMillis = System.currentTimeMillis();
    long daysOffset = (long) Math.floor((millis - nowMillis) / (double) (MILLIS_PER_DAY));
    return daysOffset == 1;
  }

  public static String formatDuration(long millis) {
    // Negative or zero input shows as zero, and fractions of a second are dropped.
    long seconds = millis > 0 ? (millis / 1000) : 0;
    // 3,725,000 ms gives 3725 s and "1:02:05"; 125,000 ms gives "02:05" with padded minutes.
    if (seconds >= 3600) {
      return String.format(Locale.ENGLISH, "%d:%02d:%02d",
          seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    } else {
      return String.format(Locale.ENGLISH, "%02d:%02d", (seconds % 3600) / 60, seconds % 60);
    }
  }

  public static String formatMillisUtc(long timeInMillis, String pattern) {
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date(timeInMillis));
  }

  public static String formatDateUtc(Date date, String dateFormat) {
    SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

}
