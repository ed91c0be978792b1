package ru.welsavia.admodule;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.welsavia.admodule.tracking.AdFoxTrackingType;

/**
 * Instances of this class fully represent chosen ad creative, this core object of {@link AdManager}.
 * <p />
 * Include current ad state and actual for it state methods for tracking events,
 * which will automatically respect the logic of all tracking handling.
 */
public class Ad implements AdTrackingInterface {

    private static final String TAG = "Ad";
    private static final boolean LOCAL_LOG = false;

    /**
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            AD_PLACEMENT_TYPE_PREROLL,
            AD_PLACEMENT_TYPE_POSTROLL})
    public @interface PlacementType {
    }

    /**
     * Constant indicating what this ad is <b>pre-roll</b> video ad.
     * <p />
     * Pre-roll ad is ad that presented at the start of the video.
     */
    public static final int AD_PLACEMENT_TYPE_PREROLL = 881;
    /**
     * Constant indicating what this ad is <b>post-roll</b> video ad.
     * <p />
     * Post-roll ad is ad that presented at the end of the video.
     */
    public static final int AD_PLACEMENT_TYPE_POSTROLL = 882;

    private final int mPlacementType;
    private final String mUrl;

    private AdManager mManager;
    private AdInfo mInfo;

    private AdState mState;

    /**
     * Every ad starts in AdNoState, which ignores all tracking calls until onLoaded() switches it
     * to AdLoadedState. The log tag looks like "Ad-3" for the third ad added to a manager.
     */
    private Ad(int placementType, String url, AdManager manager, int numberForLog) {
        mPlacementType = placementType;
        mUrl = url;
        mManager = manager;
        mState = new AdNoState("Ad-" + numberForLog);
    }

    /**
     * Creates new ad instance with specified type and url.
     * <p />
     * For get new ad instance with info, need to load it from server.
     *
     * @param placementType ad placement type. Must be one of the {@link Ad#PlacementType}.
     * @param url           url of the server that generates the content of the ad instance.
     */
    static Ad newEmptyAd(int placementType, @NonNull String url, AdManager manager, int numberForLog) {
        return new Ad(placementType, url, manager, numberForLog);
    }

    /**
     * Gets placement type (pre-roll or post-roll) of this ad.
     *
     * @return placement type
     * @see #AD_PLACEMENT_TYPE_PREROLL
     * @see #AD_PLACEMENT_TYPE_POSTROLL
     */
    public int getPlacementType() {
        return mPlacementType;
    }

    /**
     * Gets url of the server that generates the content of this ad.
     *
     * @return full server url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Gets loaded information of this ad. The info of this ad is its content: videos, images, audios, etc.
     * <p />
     * If info was not loaded yet or error occurred on loading it, the returned value will be {@code null}.
     *
     * @return loaded info of this ad or {@code null}
     */
    public AdInfo getInfo() {
        return mInfo;
    }

    /**
     * Sets current ad creative.
     *
     * @param info loaded info of this ad
     * @return this ad
     */
    Ad setInfo(AdInfo info) {
        mInfo = info;
        return this;
    }

    /**
     * Indicates whether info of this ad already loaded or not.
     *
     * @return {@code true} if ad info already loaded, {@code false} otherwise
     */
    public boolean hasAdInfo() {
        return mInfo != null;
    }

    @Override
    public String toString() {
        String type;
        switch (mPlacementType) {
            case AD_PLACEMENT_TYPE_PREROLL: {
                type = "Pre-roll";
                break;
            }
            case AD_PLACEMENT_TYPE_POSTROLL: {
                type = "Post-roll";
                break;
            }
            // Any value other than the two placement constants still gets a printable label, so
            // toString() never throws.
            default: {
                type = "Undefined type";
            }
        }
        return type + ": " + mUrl;
    }

    /**
     * The logic of the method execution is to call all the "on ad loaded" events for example tracking: "ad loaded tracking".
     * <p />
     * Method calls in {@link AdManager} when processing successfully retrieved ad creative.
     */
    void onLoaded() {
        // ON_VAST_LOAD is sent before the state changes. The manager only sends it while this ad
        // is current and its info is set, so setInfo() must be called before this method.
        mManager.track(this, AdFoxTrackingType.ON_VAST_LOAD.toString());
        // The new state keeps the log tag of the AdNoState it replaces.
        mState = new AdLoadedState(this, mState.mAdTagForLog);
    }


    /********************************************************************************
     *                       {@link AdTrackingInterface} methods                    *
     * ******************************************************************************/


    @Override
    public void adStarted() {
        mState.adStarted();
    }

    @Override
    public void adPaused() {
        mState.adPaused();
    }

    @Override
    public void adResumed() {
        mState.adResumed();
    }

    @Override
    public void adMuted() {
        mState.adMuted();
    }

    @Override
    public void adUnmuted() {
        mState.adUnmuted();
    }

    @Override
    public void adClosed() {
        mState.adClosed();
    }

    @Override
    public void adSkipped() {
        mState.adSkipped();
    }

    @Override
    public void adClickedThrough() {
        mState.adClickedThrough();
    }

    @Override
    public void adPlayError() {
        mState.adPlayError();
    }

    @Override
    public void adFirstQuartilePlayed() {
        mState.adFirstQuartilePlayed();
    }

    @Override
    public void adMidpointPlayed() {
        mState.adMidpointPlayed();
    }

    @Override
    public void adThirdQuartilePlayed() {
        mState.adThirdQuartilePlayed();
    }

    @Override
    public void adCompleted() {
        mState.adCompleted();
    }

    void setState(AdState state) {
        mState = state;
    }

    AdManager getManager() {
        return mManager;
    }

    /**
     * Represents information of presented ad: its content including text, video, audio, images, etc.
     */
    public interface AdInfo {

        /**
         * @hide
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                TYPE_LINEAR_VIDEO})
        @interface Type {
        }

        /**
         * Constant indicating that this ad info is info of the <b>linear video</b> ad.
         */
        int TYPE_LINEAR_VIDEO = 991;

        /**
         * Returns the info type.
         *
         * @return type of the ad info. Must be one of the {@link Ad.AdInfo#Type}.
         */
        int getType();
    }

    /**
     * Base state. Every event handler here only logs and does nothing else, so an event is ignored
     * unless the current state overrides it. Each state decides which events move the ad to
     * another state.
     */
    private static abstract class AdState implements AdTrackingInterface {

        private static final boolean LOCAL_LOG = false;

        enum PlayedPart {
            NONE, FIRST_QUARTILE, MIDDLE, THIRD_QUARTILE, ALL
        }

        enum Volume {
            UNMUTED, MUTED
        }

        /**
         * Progress and volume belong to the state object. A new state starts at NONE and UNMUTED,
         * unless it takes over those of the state it replaces (pause and resume).
         */
        PlayedPart mPlayedPart = PlayedPart.NONE;
        Volume mVolume = Volume.UNMUTED;

        final Ad mAd;
        final String mAdTagForLog;

        AdState(@NonNull Ad ad, String adTagForLogs) {
            mAd = ad;
            mAdTagForLog = adTagForLogs;
        }

        private void logUnsupportedActionCall(String action) {
        }

        void logAction(String info) {
        }

        void moveTo(AdState state) {
            state.mPlayedPart = mPlayedPart;
            state.mVolume = mVolume;
            mAd.setState(state);
        }

        @Override
        public void adStarted() {
            logUnsupportedActionCall("start");
        }

        @Override
        public void adPaused() {
            logUnsupportedActionCall("pause");
        }

        @Override
        public void adResumed() {
            logUnsupportedActionCall("resume");
        }

        @Override
        public void adMuted() {
            logUnsupportedActionCall("mute");
        }

        @Override
        public void adUnmuted() {
            logUnsupportedActionCall("unmute");
        }

        @Override
        public void adClosed() {
            logUnsupportedActionCall("close");
        }

        @Override
        public void adSkipped() {
            logUnsupportedActionCall("skip");
        }

        @Override
        public void adClickedThrough() {
            logUnsupportedActionCall("click through");
        }

        @Override
        public void adPlayError() {
            logUnsupportedActionCall("report error of");
        }

        @Override
        public void adFirstQuartilePlayed() {
            logUnsupportedActionCall("report first quartile of");
        }

        @Override
        public void adMidpointPlayed() {
            logUnsupportedActionCall("report midpoint of");
        }

        @Override
        public void adThirdQuartilePlayed() {
            logUnsupportedActionCall("report third quartile of");
        }

        @Override
        public void adCompleted() {
            logUnsupportedActionCall("report complete of");
        }

        /**
         * The manager is told before the state changes. Its CLOSE tracking is sent only while this
         * ad is still the current ad, and that is true only until it moves to the next ad.
         */
        void onAdPlayError() {
            logAction("Ad play error");
            mAd.getManager().onAdError(mAd);
            mAd.setState(new AdClosedState(mAdTagForLog));
        }

        /**
         * Repeated mute calls send a single MUTE tracking. Another one is sent only after an
         * unmute.
         */
        void onAdMuted() {
            if (mVolume == Volume.UNMUTED) {
                mVolume = Volume.MUTED;
                logAction("Ad muted");
                mAd.getManager().track(mAd, AdFoxTrackingType.MUTE.toString());
            }
        }

        void onAdUnmuted() {
            if (mVolume == Volume.MUTED) {
                mVolume = Volume.UNMUTED;
                logAction("Ad unmuted");
                mAd.getManager().track(mAd, AdFoxTrackingType.UNMUTE.toString());
            }
        }

        protected void onAdClosed() {
            logAction("Ad closed");
            mAd.getManager().track(mAd, AdFoxTrackingType.CLOSE.toString());
            mAd.setState(new AdClosedState(mAdTagForLog));
        }

        /**
         * A click-through is tracked as CLOSE. No separate click tracking type is sent from here.
         */
        protected void onAdClickedThrough() {
            logAction("Ad clicked through");
            mAd.getManager().trackCloseAndLoadNextAd(mAd);
            mAd.setState(new AdClosedState(mAdTagForLog));
        }

        /**
         * A skip is handled the same way as a click-through. It sends CLOSE, asks for the next ad,
         * and ends in the closed state.
         */
        protected void onAdSkipped() {
            logAction("Ad skipped");
            mAd.getManager().trackCloseAndLoadNextAd(mAd);
            mAd.setState(new AdClosedState(mAdTagForLog));
        }
    }

    /**
     * The simplest state of the state machine. Instances of this class is for empty ads.
     */
    private static class AdNoState extends AdState {

        /**
         * The ad is null in this state. It overrides no handler, and none of the base handlers it
         * keeps reads mAd.
         */
        AdNoState(String adTagForLogs) {
            super(null, adTagForLogs);
        }
    }

    /**
     * State of the state machine when ad creative has been loaded.
     */
    private static class AdLoadedState extends AdState {

        AdLoadedState(@NonNull Ad ad, String adTagForLogs) {
            super(ad, adTagForLogs);
            logAction("Ad loaded");
        }

        /**
         * IMPRESSION is sent first. In the manager it is the tracking whose delivery result
         * controls when the next ad may be loaded.
         */
        @Override
        public void adStarted() {
            logAction("Ad started");
            mAd.getManager().track(mAd, AdFoxTrackingType.IMPRESSION.toString());
            mAd.getManager().track(mAd, AdFoxTrackingType.CREATIVE_VIEW.toString());
            mAd.getManager().track(mAd, AdFoxTrackingType.START.toString());
            mAd.setState(new AdPlayingState(mAd, mAdTagForLog));
        }

        @Override
        public void adPlayError() {
            onAdPlayError();
        }

        /**
         * Closing before playback starts sends no tracking and does not ask the manager for the
         * next ad.
         */
        @Override
        public void adClosed() {
            mAd.setState(new AdClosedState(mAdTagForLog));
        }
    }

    /**
     * State of the state machine when ad is playing. Entered during ad becomes playing on the screen.
     */
    private static class AdPlayingState extends AdState {

        public AdPlayingState(@NonNull Ad ad, String adTagForLog) {
            super(ad, adTagForLog);
        }

        @Override
        public void adPlayError() {
            onAdPlayError();
        }

        /**
         * Completion counts only after the third quartile was reached. An earlier adCompleted() is
         * ignored and the ad keeps playing.
         */
        @Override
        public void adCompleted() {
            if (mPlayedPart == PlayedPart.THIRD_QUARTILE) {
                mPlayedPart = PlayedPart.ALL;
                logAction("Ad completed");
                mAd.getManager().track(mAd, AdFoxTrackingType.COMPLETE.toString());
                // COMPLETE is sent before loadNextAd(). Loading the next ad can change which ad is
                // current, and tracking is sent only for the current ad.
                mAd.getManager().loadNextAd();
                mAd.setState(new AdClosedState(mAdTagForLog));
            }
        }

        @Override
        public void adMuted() {
            onAdMuted();
        }

        @Override
        public void adUnmuted() {
            onAdUnmuted();
        }

        @Override
        public void adClosed() {
            onAdClosed();
        }

        @Override
        public void adSkipped() {
            onAdSkipped();
        }

        @Override
        public void adClickedThrough() {
            onAdClickedThrough();
        }

        @Override
        public void adPaused() {
            logAction("Ad paused");
            mAd.getManager().track(mAd, AdFoxTrackingType.PAUSE.toString());
            moveTo(new AdPausedState(mAd, mAdTagForLog));
        }

        /**
         * Quartiles must arrive strictly in order, and each is sent at most once. For example, a
         * midpoint reported before the first quartile is ignored, and it is not sent later either.
         */
        @Override
        public void adFirstQuartilePlayed() {
            if (mPlayedPart == PlayedPart.NONE) {
                mPlayedPart = PlayedPart.FIRST_QUARTILE;
                logAction("Ad first quartile played");
                mAd.getManager().track(mAd, AdFoxTrackingType.FIRST_QUARTILE.toString());
            }
        }

        @Override
        public void adMidpointPlayed() {
            if (mPlayedPart == PlayedPart.FIRST_QUARTILE) {
                mPlayedPart = PlayedPart.MIDDLE;
                logAction("Ad midpoint played");
                mAd.getManager().track(mAd, AdFoxTrackingType.MIDPOINT.toString());
            }
        }

        @Override
        public void adThirdQuartilePlayed() {
            if (mPlayedPart == PlayedPart.MIDDLE) {
                mPlayedPart = PlayedPart.THIRD_QUARTILE;
                logAction("Ad third quartile played");
                mAd.getManager().track(mAd, AdFoxTrackingType.THIRD_QUARTILE.toString());
            }
        }
    }

    /**
     * State of the state machine when ad is stopped (paused) playing.
     * Entered during ad is playing and ad was stopped.
     */
    private static class AdPausedState extends AdState {

        /**
         * While paused, quartile, completion and play error events are ignored. Only resume, mute,
         * unmute, close, skip and click-through are handled.
         */
        public AdPausedState(@NonNull Ad ad, String adTagForLog) {
            super(ad, adTagForLog);
        }

        @Override
        public void adResumed() {
            logAction("Ad resumed");
            mAd.getManager().track(mAd, AdFoxTrackingType.RESUME.toString());
            moveTo(new AdPlayingState(mAd, mAdTagForLog));
        }

        @Override
        public void adMuted() {
            onAdMuted();
        }

        @Override
        public void adUnmuted() {
            onAdUnmuted();
        }

        @Override
        public void adClosed() {
            onAdClosed();
        }

        @Override
        public void adSkipped() {
            onAdSkipped();
        }

        @Override
        public void adClickedThrough() {
            onAdClickedThrough();
        }
    }

    /**
     * State of the state machine when ad is closed and can't be resumed again.
     * <p />
     * Final state of the state machine.
     */
    static class AdClosedState extends AdState {

        /**
         * Terminal state. The ad is null, and every event is only logged.
         */
        public AdClosedState(String adTagForLog) {
            super(null, adTagForLog);
        }
    }
}
