/*
 * Static wrapper over android.util.Log: every call is dropped unless logging has been enabled, and
 * every line goes out under one shared tag with the caller's tag as a prefix. setTag and
 * setIsEnabled change global state for all callers.
 */
package ru.welsavia.channelone.util;

import android.util.Log;

/**
 * The app's log: writes through android.util.Log under one application tag, each line led by the
 * caller's tag, and only while enabled.
 */
public final class Loggi {

    private static String sTag = "Loggi";
    /**
     * Starts disabled, so nothing is logged until setIsEnabled(true).
     */
    private static boolean sIsEnabled = false;

    private Loggi() {
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void setIsEnabled(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    public static void v(String tag, String msg) {
        // The line reads "tag: msg"; tag "VideoActivity" with msg "x" gives "VideoActivity: x".
        if (sIsEnabled) Log.v(sTag, tag + ": " + msg);
    }

    public static void d(String tag, String msg) {
        if (sIsEnabled) Log.d(sTag, tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        if (sIsEnabled) Log.i(sTag, tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        if (sIsEnabled) Log.w(sTag, tag + ": " + msg);
    }

    public static void w(String msg) {
        if (sIsEnabled) Log.w(sTag, msg);
    }

    public static void w(String msg, Throwable tr) {
        if (sIsEnabled) Log.w(sTag, msg, tr);
    }

    /**
     * Here the caller's tag is used as the whole message.
     */
    public static void e(String tag, Throwable tr) {
        if (sIsEnabled) Log.e(sTag, tag, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sIsEnabled) Log.e(sTag, tag + ": " + msg, tr);
    }
}
