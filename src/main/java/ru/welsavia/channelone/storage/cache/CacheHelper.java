/*
 * Keeps two timestamps in a private preferences file and compares each with a fixed maximum age.
 * Each save method writes the time it is given under one key, and the matching should-update check
 * reads that key and compares it with System.currentTimeMillis, all in milliseconds.
 */
package ru.welsavia.channelone.storage.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the schedule and the project list were last stored, and says when they are old
 * enough to be fetched again.
 */
public final class CacheHelper {

    private static final String PREFS_NAME = "cache_prefs";
    private static final String KEY_SCHEDULE_UPDATE_TIME = "last_schedule_update_time";
    private static final String KEY_TELEPROJECTS_UPDATE_TIME = "last_teleprojects_update_time";

    /**
     * How old a stored schedule may get before it is fetched again.
     */
    public static final long SCHEDULE_MAX_AGE_MILLIS = 60 * 60 * 1000L;
    /**
     * How old a stored project list may get before it is fetched again.
     */
    public static final long TELEPROJECTS_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    private CacheHelper() {
    }

    public static void saveLastScheduleUpdateTime(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_SCHEDULE_UPDATE_TIME, time).apply();
    }

    public static void saveLastTeleprojectsUpdateTime(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_TELEPROJECTS_UPDATE_TIME, time).apply();
    }

    public static boolean shouldUpdateSchedule(Context context) {
        // The default of 0 means a schedule time that was never saved always counts as stale.
        return isOlderThan(getPrefs(context).getLong(KEY_SCHEDULE_UPDATE_TIME, 0), SCHEDULE_MAX_AGE_MILLIS);
    }

    public static boolean shouldUpdateTeleprojects(Context context) {
        return isOlderThan(getPrefs(context).getLong(KEY_TELEPROJECTS_UPDATE_TIME, 0), TELEPROJECTS_MAX_AGE_MILLIS);
    }

    private static boolean isOlderThan(long time, long maxAgeMillis) {
        // Stale once at least the max age has passed: a time saved as 1,000,000 with the one-hour
        // maximum of 3,600,000 turns true when the clock reads 4,600,000. A saved time in the
        // future gives a negative age, so the answer is false.
        return System.currentTimeMillis() - time >= maxAgeMillis;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
