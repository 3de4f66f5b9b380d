/*
 * Turns timestamps into display strings: getRelativeTime picks a bucket from how long ago a
 * millisecond time was, and the ISO helpers parse one fixed pattern. Elapsed milliseconds are
 * converted by integer division through the unit constants, so each unit rounds down. Date
 * patterns for relative times come from string resources, while the ISO output patterns are fixed.
 */
package com.belsalin.util2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.belsalin.res.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class TimeFormatter {
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int HOURS_PER_DAY = 24;
    private static final int DAYS_PER_YEAR = 365;

    public static String getRelativeTime(Context context, long time) {
        // Negative for future times, which then fail every check below and fall through to just
        // now.
        long timeDiff = System.currentTimeMillis() - time;
        // Buckets are tested from largest to smallest. Example: 90 minutes is 0 days and 1 hour,
        // which gives the singular hours string, while 3 minutes is below the 6-minute floor and
        // gives just now.
        if (isOverOneYear(timeDiff)) {
            return formatLongDate(context, time);
        } else if (isDaysAgo(timeDiff)) {
            return formatMediumDate(context, time);
        } else if (isYesterday(timeDiff)) { // 1 to 2days ago.
            return context.getString(R.string.bookshelf_list_date_yesterday, formatShortDate(context, time));
        } else if (isHoursAgo(timeDiff)) {
            long hours = toHours(timeDiff);
            // Exactly 1 hour uses the singular string; 2 to 23 hours use the plural.
            if (hours > 1) {
                return context.getString(R.string.bookshelf_list_date_hours_ago_plural, toHours(timeDiff));
            }
            return context.getString(R.string.bookshelf_list_date_hours_ago_singular, toHours(timeDiff));
        } else if (isMinutesAgo(timeDiff)) {
            return context.getString(R.string.bookshelf_list_date_mins_ago, toMinutes(timeDiff));
        } else {
            return context.getString(R.string.bookshelf_list_date_just_now);
        }
    }

    public static long parseIsoTimestamp(String iso) {
        // Stays 0 when parsing fails, so callers get 0 rather than an exception.
        long result = 0;
        // 'Z' is quoted, so it is matched as a literal and the text is parsed in the default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        try {
            Date date = dateFormat.parse(iso);

            // Adds the default zone's offset at that instant to the parsed time.
            result = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
            date.setTime(result);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String formatShortDate(Context context, long time) {
        Date date = new Date();
        date.setTime(time);
        DateFormat formatter = new SimpleDateFormat(context.getString(R.string.bookshelf_list_date_pattern));
        return formatter.format(date);
    }

    private static String formatLongDate(Context context, long time) {
        Date date = new Date();
        date.setTime(time);
        DateFormat formatter = new SimpleDateFormat(context.getString(R.string.bookshelf_list_date_pattern_year));
        return formatter.format(date);
    }

    private static String formatMediumDate(Context context, long time) {
        Date date = new Date();
        date.setTime(time);
        DateFormat formatter = new SimpleDateFormat(context.getString(R.string.bookshelf_list_date_pattern_day));
        return formatter.format(date);
    }

    public static String formatIsoDate(String iso) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        try {
            date = dateFormat.parse(iso);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure yields an empty string instead of a date.
        if (date == null) {
            return "";
        }
        DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        return formatter.format(date);
    }

    public static String formatIsoDateTime(String iso) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        try {
            date = dateFormat.parse(iso);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return "";
        }
        // Formats in the default time zone and includes the time of day down to seconds.
        DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return formatter.format(date);

    }

    private static boolean isOverOneYear(long timeDiff) {
        return toYears(timeDiff) >= 1;
    }

    private static boolean isDaysAgo(long timeDiff) {
        // Needs at least 2 whole days, so 47 hours 59 minutes is still 1 day and falls through to
        // isYesterday.
        return toDays(timeDiff) >= 2;
    }

    private static boolean isYesterday(long timeDiff) {
        long hours = toHours(timeDiff);
        // Accepts 24 to 47 whole hours, that is one full day but not two.
        return hours >= 24 && hours < 48;
    }

    private static boolean isHoursAgo(long timeDiff) {
        long hours = toHours(timeDiff);
        return hours >= 1 && hours < HOURS_PER_DAY;
    }

    private static boolean isMinutesAgo(long timeDiff) {
        long minutes = toMinutes(timeDiff);
        // Under 6 minutes counts as just now.
        return minutes >= 6 && minutes < MINUTES_PER_HOUR;
    }

    private static long toYears(long time) {
        // Years are 365 days long, so 364 days and 23 hours is still 0 years.
        return time / MILLIS_PER_SECOND / SECONDS_PER_MINUTE / MINUTES_PER_HOUR / HOURS_PER_DAY / DAYS_PER_YEAR;
    }

    private static long toDays(long time) {
        return time / MILLIS_PER_SECOND / SECONDS_PER_MINUTE / MINUTES_PER_HOUR / HOURS_PER_DAY;
    }

    private static long toHours(long time) {
        return time / MILLIS_PER_SECOND / SECONDS_PER_MINUTE / MINUTES_PER_HOUR;
    }

    private static long toMinutes(long time) {
        return time / MILLIS_PER_SECOND / SECONDS_PER_MINUTE;
    }
}
