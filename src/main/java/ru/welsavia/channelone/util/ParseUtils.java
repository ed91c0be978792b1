/*
 * Holds the string keys shared by push messages (channel names and alert, title and teleproject
 * extras) and the entry points for subscribing to push channels.
 */
package ru.welsavia.channelone.util;

public class ParseUtils {

    public static final String TIME_ZONE_DIFF = "timeZoneDiff";

    private static final String CHANNEL_KEY_ALL = "all";
    public static final String ANDROID_PANIC_KEY = "android_panic";

    public static final String PUSH_EXTRA_ALERT = "alert";
    public static final String PUSH_EXTRA_TITLE = "title";
    public static final String PUSH_EXTRA_TELEPROJECT_ID = "teleprojectId";

    private static final String TELEPROJECT_CHANNEL_KEY = "project_";

    private final static String TAG = ParseUtils.class.getSimpleName();

    public static void subscribeToChannelAll() {
    }

    public static void subscribeToTeleprojectChannel(int teleprojectId, boolean isFavorite) {
        // The channel name is the prefix followed by the id, so teleproject 42 gives "project_42".
        final String channelName = TELEPROJECT_CHANNEL_KEY + teleprojectId;
    }
}
