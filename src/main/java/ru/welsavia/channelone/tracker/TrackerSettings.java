/*
 * Keeps one random UUID per app install in private shared preferences and returns it as the
 * tracker's user id.
 */
package ru.welsavia.channelone.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import ru.welsavia.channelone.ChannelOneApplication;

public class TrackerSettings {

    private static final String SHARED_PREFERENCES_NAME = "tracker_sp_name";
    private static final String KEY_USER_ID = "ts_key_user_id";

    private TrackerSettings() {
    }

    /**
     * Called twice per startSession; once an id exists, both calls return the stored value.
     */
    static String getUserId() {
        SharedPreferences sp = getSharedPreferences(ChannelOneApplication.getInstance());

        // generate and persist a user id on first use
        if (!sp.contains(KEY_USER_ID)) {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so getString below already returns the new id.
            sp.edit().putString(KEY_USER_ID, UUID.randomUUID().toString()).apply();
        }

        return sp.getString(KEY_USER_ID, "");
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
