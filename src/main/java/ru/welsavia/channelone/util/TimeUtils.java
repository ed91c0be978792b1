/*
 * Formats durations and show start times as Russian-locale text for the schedule. All calendar
 * math and output are fixed to GMT+3, whatever the device's zone. getDateName gives the time plus
 * a relative day word or a date. getDateNameWithYearOnlyIfNeeded gives the date and time, and adds
 * the year only outside the current year.
 */
package ru.welsavia.channelone.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.welsavia.channelone.R;

public final class TimeUtils {

    /**
     * For example, 3,725,000 ms is 1 h 2 min 5 s and gives "01:02:05". 125,000 ms has no hours and
     * gives "02:05".
     */
    public static String getFormattedTime(int milliseconds) {

        int seconds = (milliseconds / 1000) % 60;

        int minutes = (milliseconds / 1000 / 60) % 60;

        // Hours do not wrap at a day, so 90,000,000 ms shows as "25:00:00".
        int hours = (milliseconds / 1000 / 60 / 60);
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String getDateName(long startTime, Context ctx) {
        // Day, year and the printed text are all in GMT+3, as the schedule shows them.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"), new Locale("ru"));
        // Days are counted from the epoch in GMT+3, so neighbouring days across a new year compare
        // as neighbours and the same day of another year does not pass for today.
        long today = (calendar.getTimeInMillis() + calendar.getTimeZone().getRawOffset()) / DateUtils.DAY_IN_MILLIS;
        // The current year is read before setTimeInMillis replaces the calendar's "now" with the
        // start time.
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(startTime);
        // Adding the 10,800,000 ms offset moves the day boundary to GMT+3 midnight. For example,
        // 22:00 UTC counts as the following day, because it is 01:00 there.
        long day = (startTime + calendar.getTimeZone().getRawOffset()) / DateUtils.DAY_IN_MILLIS;
        int year = calendar.get(Calendar.YEAR);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", new Locale("ru"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        String dateName = dateFormat.format(calendar.getTime());
        // A word is used only within two days of today. Any other day gets "d MMMM", with the year
        // added when the day falls outside the current year.
        if (day != today) {
            if (day == today - 1) {
                dateName += ", " + ctx.getString(R.string.schedule_yesterday);
            } else if (day == today - 2) {
                dateName += ", " + ctx.getString(R.string.schedule_before_yesterday);
            } else if (day == today + 1) {
                dateName += ", " + ctx.getString(R.string.schedule_tomorrow);
            } else if (day == today + 2) {
                dateName += ", " + ctx.getString(R.string.schedule_after_tomorrow);
            } else if (year == thisYear) {
                dateFormat = new SimpleDateFormat("d MMMM", new Locale("ru"));
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
                dateName += ", " + dateFormat.format(calendar.getTime());
            } else {
                dateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("ru"));
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
                dateName += ", " + dateFormat.format(calendar.getTime());
            }
        }
        return dateName;
    }

    /**
     * The year check and the formatting both use GMT+3.
     */
    public static String getDateNameWithYearOnlyIfNeeded(long startTime) {
        // getInstance starts at the current time, which gives this year in GMT+3.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"), new Locale("ru"));
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(startTime);
        int year = calendar.get(Calendar.YEAR);
        String dateName;
        // The year is taken in GMT+3, so a start at 23:30 UTC on 31 December counts as the next
        // year.
        if (year == thisYear) {
            SimpleDateFormat dateFormat;
            dateFormat = new SimpleDateFormat("d MMMM, HH:mm", new Locale("ru"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            dateName = dateFormat.format(calendar.getTime());
        } else {
            SimpleDateFormat dateFormat;
            dateFormat = new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale("ru"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            dateName = dateFormat.format(calendar.getTime());
        }
        return dateName;
    }

}
