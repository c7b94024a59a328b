/*
 * Turns counts of seconds or milliseconds, and timestamps, into display strings. Some duration
 * helpers do the arithmetic themselves. Others format a Date in UTC, so no zone offset shifts the
 * result. Calendar dates are formatted in the device's default zone, with a new SimpleDateFormat
 * on each call.
 */
package com.pelmebex.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    /**
     * convert total seconds to time style
     *
     * @return time format like: 00:01-99:59:59
     */
    public static String convertSecondsToTime(long totalSeconds) {
        String timeStr;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Zero and negative input both give "00:00".
        if (totalSeconds <= 0)
            return "00:00";
        else {
            minute = (int) totalSeconds / 60;
            // Under an hour the result is mm:ss, e.g. 125 gives "02:05". From an hour on it is
            // hh:mm:ss: 3725 gives minute 62, so hour 1, minute 2, second 5, "01:02:05".
            if (minute < 60) {
                second = (int) totalSeconds % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                // Capped at "99:59:59" once hours pass 99, that is from 360000 seconds on.
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = (int) (totalSeconds - hour * 3600 - minute * 60);
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    /**
     * convert long to format string
     *
     * @return format string for time
     */
    public static String convertSecondsToFormat(long date, String dateFormat) {
        // Returns "" for a null or empty pattern. Otherwise date is read as epoch milliseconds and
        // formatted in the default locale and zone.
        if (TextUtils.isEmpty(dateFormat)) {
            return "";
        } else {
            Date time = new Date(date);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
                    Locale.getDefault());
            return sdf.format(time);
        }
    }

    private static String unitFormat(int i) {
        String retStr = null;
        // Pads 0 to 9 with a leading zero; negatives and values of 10 or more are printed as they
        // are.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    public static String paserTimeToYM(Long time) {
        // The input is epoch seconds, scaled to milliseconds before formatting in the default
        // zone.
        Date date = new Date(time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd");
        return sdf.format(date);
    }


    public static String paserTimeMillisToYMHM(Long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        // The input is epoch milliseconds; format accepts the Long as a Number.
        return sdf.format(time);
    }

    public static String parseTimeMinSec(int time) {
        String result = "";
        int minute = 0;
        int second = 0;

        minute = time / 60;
        second = time % 60;

        // Builds each part from its tens and units digits: 125 gives "02:05". Minutes are not
        // wrapped at 60, so 3725 gives "62:05".
        result = "" + (minute / 10) + minute % 10 + ":" + (second / 10) + second % 10;

        return result;
    }

    public static String getTimeString(int time) {
        // time is in milliseconds. The HH pattern is chosen once it reaches an hour, and it wraps
        // at 24 hours because a Date is formatted.
        int hours = (time / 1000) / 3600;
        SimpleDateFormat df = null;
        if (hours != 0) {
            df = new SimpleDateFormat("HH:mm:ss");
        } else {
            df = new SimpleDateFormat("mm:ss");
        }
        // A duration, not a time of day: formatted in UTC so no zone offset is added.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(time));
    }

    public static String formatTime(int time) {
        // Treats time as milliseconds and prints only minutes and seconds, so 3,725,000 ms shows
        // "02:05".
        java.sql.Date date = new java.sql.Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // A duration, not a time of day: formatted in UTC so no zone offset is added.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String formatDuration(long time) {
        // The input is seconds: 3725 gives "01:02:05", 125 gives "02:05" and 45 gives "45''".
        if (time >= 3600L) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", time / 3600L, (time % 3600L) / 60L, time % 60L);
        } else if (time >= 60L) {
            return String.format(Locale.getDefault(), "%02d:%02d", time / 60L, time % 60L);
        } else {
            return String.format(Locale.getDefault(), "%02d''", time);
        }
    }

    public static String formatInterval(long millisecond, boolean withTenths) {
        // Hours are not wrapped. 3,725,450 ms gives 1 h, 2 min, 5 s and 450 ms, so tenths is 4 and
        // the result is "01:02:05.4".
        long hours = TimeUnit.MILLISECONDS.toHours(millisecond);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisecond) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisecond) % 60;
        long millis = TimeUnit.MILLISECONDS.toMillis(millisecond) % 1000;
        long tenths = millis / 100;
        if (withTenths) {
            if (hours == 0) {
                return String.format("%02d:%02d.%01d", minutes, seconds, tenths);
            } else {
                return String.format("%02d:%02d:%02d.%01d", hours, minutes, seconds, tenths);
            }
        } else {
            if (hours == 0) {
                return String.format("%02d:%02d", minutes, seconds);
            } else {
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
        }
    }

    /**
     * 格式化播放时间显示 时分秒
     */
    public static String stringForTime(int timeMs) {
        // Sub-second remainders are dropped, and hours get no padding: 3,725,000 ms gives
        // "1:02:05", 125,000 ms gives "02:05".
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        Formatter formatter = new Formatter();
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public static String getTodayFormat() {
        // Today's date in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return simpleDateFormat.format(date);
    }
}
