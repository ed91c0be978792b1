/*
 * Sends Google Analytics screen views and events through the tracker held by
 * ChannelOneApplication. Each call fetches that tracker from the Application it is given, so the
 * Application must be a ChannelOneApplication. The schedule's page positions map to screen names
 * through a fixed table.
 */
package ru.welsavia.channelone.util;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.welsavia.channelone.ChannelOneApplication;

/**
 * Screen views and events, sent through the application's Google Analytics tracker.
 */
public final class GoogleAnalyticsUtils {

    /**
     * The schedule's pages, from the day before yesterday to the day after tomorrow.
     */
    private static final String[] SCHEDULE_SCREEN_NAMES = {
            "schedule_before_yesterday", "schedule_yesterday", "schedule_today",
            "schedule_tomorrow", "schedule_after_tomorrow"};

    private GoogleAnalyticsUtils() {
    }

    public static void trackScreenView(Application application, String screenName) {
        // The cast throws ClassCastException unless the application is a ChannelOneApplication.
        Tracker tracker = ((ChannelOneApplication) application).getTracker();
        // The screen name stays set on the tracker, so later hits from it carry this screen as
        // well.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static String scheduleScreenNameByPosition(int position) {
        // Valid positions are 0 to 4, with 2 for today; any other position throws
        // ArrayIndexOutOfBoundsException.
        return SCHEDULE_SCREEN_NAMES[position];
    }

    public static void trackEvent(Application application, String category, String action, String label, Long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // A null label or value is left out of the hit instead of being sent empty.
        if (label != null) {
            builder.setLabel(label);
        }
        if (value != null) {
            builder.setValue(value);
        }
        ((ChannelOneApplication) application).getTracker().send(builder.build());
    }
}
