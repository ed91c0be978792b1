/*
 * Runs the app-wide setup when the process starts: logging tag and switch, default font, analytics
 * dry run and the ad SDK with personal-data access off. It also keeps a static reference to itself
 * and lazily builds one shared analytics tracker.
 */
package ru.welsavia.channelone;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ivengo.ads.AdManager;

import solletia.hunky.core.HunkyApplication;

import ru.welsavia.channelone.util.Loggi;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ChannelOneApplication extends HunkyApplication {

    private static ChannelOneApplication INSTANCE;
    Tracker mAppTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance returns null until this onCreate has run.
        INSTANCE = this;
        Loggi.setTag(getString(R.string.app_name));
        // Logging follows DEBUG, as does the analytics dry run set below.
        Loggi.setIsEnabled(BuildConfig.DEBUG);
        initializeCalligraphy();
        initGoogleAnalytics();
        initIvengo();
    }

    public static ChannelOneApplication getInstance() {
        return INSTANCE;
    }

    private void initializeCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath(getString(R.string.font_main_regular))
            .setFontAttrId(R.attr.fontPath)
            .build());
    }

    private void initIvengo() {
        AdManager.getInstance().initialize(this);
        AdManager.getInstance().setAccessToPersonalData(AdManager.AccessRule.NO_ACCESS);
    }

    /**
     * Synchronized so concurrent first calls still build one tracker; sessions time out after 600
     * seconds.
     */
    synchronized public Tracker getTracker() {
        if (mAppTracker == null) {
            mAppTracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.GA_TRACKING_ID);
            mAppTracker.setSessionTimeout(600);
            mAppTracker.enableExceptionReporting(true);
        }
        return mAppTracker;
    }

    private void initGoogleAnalytics() {
        GoogleAnalytics.getInstance(this).setDryRun(BuildConfig.DEBUG);
    }

}
