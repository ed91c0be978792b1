/*
 * Stores a single flag in a private preferences file that is fetched on every call through the
 * application singleton, so callers pass no context; needShowRubricsHelp reads the flag and
 * rubricsHelpWasShown sets it.
 */
package ru.welsavia.channelone.storage;

import android.content.Context;
import android.content.SharedPreferences;

import ru.welsavia.channelone.ChannelOneApplication;

/**
 * The app's settings that outlive a screen, in the application's preferences.
 */
public final class Prefs {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_RUBRICS_HELP_SHOWN = "rubrics_help_shown";

    private Prefs() {
    }

    public static boolean needShowRubricsHelp() {
        // A missing key reads as false, so the help keeps showing until the flag is first written.
        return !getPrefs().getBoolean(KEY_RUBRICS_HELP_SHOWN, false);
    }

    public static void rubricsHelpWasShown() {
        // apply writes to disk in the background, but the new value is visible to the next read at
        // once.
        getPrefs().edit().putBoolean(KEY_RUBRICS_HELP_SHOWN, true).apply();
    }

    private static SharedPreferences getPrefs() {
        return ChannelOneApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
