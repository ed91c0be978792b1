/*
 * Reports video playback and ad events to a stats server as URLs, and hands each URL to
 * TrackingService through an Intent. Each public TrackerEvents call is forwarded to the current
 * TrackerState object. That state decides whether the event is valid now, builds the URL and swaps
 * in the next state. The flow runs Empty to Started on startSession, Started to Advert on
 * advertBlock, Started or Advert to Video on play, and Video back to Started on end. endSession
 * returns any state except Empty to Empty. A call the current state does not override only logs a
 * warning and sends nothing.
 */
package ru.welsavia.channelone.tracker;

import android.content.Context;
import android.content.Intent;

import ru.welsavia.admodule.tracking.TrackingService;
import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.util.Loggi;

public class ChanneloneTracker implements TrackerEvents {

    private static final String TAG = "ChanneloneTracker";

    /**
     * Event names sent as the value of the event parameter; each state method uses exactly one of
     * them.
     */
    private static final String EVENT_ADVERT_BLOCK = "advertBlock";
    private static final String EVENT_PLAY = "play";
    private static final String EVENT_PLAYING = "playing";
    private static final String EVENT_ADVERT = "advert";
    private static final String EVENT_ADVERT_CLICK = "advertClick";
    private static final String EVENT_MIDDLE = "middle";
    private static final String EVENT_END = "end";
    private static final String EVENT_START_SESSION = "startSession";
    private static final String EVENT_END_SESSION = "endSession";

    /**
     * Query keys carry their own '=' so builders only append the value after them; the first pair
     * is preceded by '?' and every later pair by '&'.
     */
    private static final String PARAM_EVENT = "event=";
    private static final String PARAM_SID = "sid=";
    private static final String PARAM_AD_POSITION = "adPosition=";
    private static final String PARAM_AD_COUNT = "adCount=";
    private static final String PARAM_TIME = "time=";
    private static final String PARAM_VERSION = "version=";
    private static final String PARAM_PLAYER = "player=";
    private static final String PARAM_LOCATION = "location=";
    private static final String PARAM_UID = "uid=";
    private static final String PARAM_ID = "id=";

    /**
     * The system property channelone.tracker.url points it at another server.
     */
    private static final String SERVER_URL = System.getProperty("channelone.tracker.url", "http://stats.tracking.example/vod2/");
    /**
     * Version and player name are fixed at build time and, with the constant location, go only
     * into the startSession URL.
     */
    private static final String PLAYER_VERSION = BuildConfig.VERSION_NAME;
    private static final String PLAYER_NAME = BuildConfig.CHANNEL_ONE_TRACKER_NAME;
    private static final String PLAYER_LOCATION = "android";
    /**
     * Sent as the tracking type extra on every Intent, next to the URL.
     */
    private static final String TRACKING_TYPE = "ChanneloneTracker";

    private Context mContext;
    /**
     * Built by startSession and read by every later event as the sid parameter; set back to null
     * by endSession.
     */
    private String mSessionId;
    /**
     * Current state; every TrackerEvents call goes through it, and only the state classes replace
     * it, through setState.
     */
    private TrackerState mState;

    public ChanneloneTracker(Context context) {
        // A new tracker has no session, so only startSession does anything until it has run.
        this.mState = new EmptyState(this);
        this.mContext = context;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Each event becomes one startService call carrying the full URL and the tracking type; the
     * request itself is left to TrackingService.
     */
    private void sendTrackingUrlToService(String url) {
        Loggi.d(TAG, "sendTrackingUrlToService url=" + url);
        Intent serviceIntent = new Intent(mContext, TrackingService.class);
        serviceIntent.putExtra(TrackingService.EXTRA_TRACKING_URL, url);
        serviceIntent.putExtra(TrackingService.EXTRA_TRACKING_TYPE, TRACKING_TYPE);
        mContext.startService(serviceIntent);
    }

    //-------------------------------------------------
    // TrackerEvents impl
    //-------------------------------------------------

    @Override
    public void startSession(int videoId, int videoType) {
        mState.startSession(videoId, videoType);
    }

    @Override
    public void advertBlock(AdPosition adPosition, int count) {
        mState.advertBlock(adPosition, count);
    }

    @Override
    public void play() {
        mState.play();
    }

    @Override
    public void playing(int timeSec) {
        mState.playing(timeSec);
    }

    @Override
    public void advert(AdPosition adPosition) {
        mState.advert(adPosition);
    }

    @Override
    public void advertClick(AdPosition adPosition) {
        mState.advertClick(adPosition);
    }

    @Override
    public void middle() {
        mState.middle();
    }

    @Override
    public void end() {
        mState.end();
    }

    @Override
    public void endSession() {
        mState.endSession();
    }

    /**
     * Called only by the state objects after they have sent their event, so the next call already
     * sees the new state.
     */
    private void setState(TrackerState state) {
        this.mState = state;
    }

    //-------------------------------------------------
    // TrackerState
    //-------------------------------------------------

    private static abstract class TrackerState implements TrackerEvents {

        /**
         * Base behaviour shared by all states: every event is rejected with a warning and the
         * state stays as it is; subclasses override only the events valid for them.
         */
        protected static final String TAG = "TrackerState";

        /**
         * Back-reference used to read the session id, send URLs and switch the tracker's state.
         */
        protected final ChanneloneTracker mTracker;

        public TrackerState(ChanneloneTracker tracker) {
            mTracker = tracker;
        }

        private void logUnsupportedActionCall(String action) {
            // For example, play() in EmptyState logs "Can't play the ad in state EmptyState".
            Loggi.w(TAG, String.format("Can't %s the ad in state %s", action, getClass().getSimpleName()));
        }

        @Override
        public void startSession(int videoId, int videoType) {
            logUnsupportedActionCall("startSession");
        }

        @Override
        public void advertBlock(AdPosition adPosition, int count) {
            logUnsupportedActionCall("advertBlock");
        }

        @Override
        public void play() {
            logUnsupportedActionCall("play");
        }

        @Override
        public void playing(int timeSec) {
            logUnsupportedActionCall("playing");
        }

        @Override
        public void advert(AdPosition adPosition) {
            logUnsupportedActionCall("advert");
        }

        @Override
        public void advertClick(AdPosition adPosition) {
            logUnsupportedActionCall("advertClick");
        }

        @Override
        public void middle() {
            logUnsupportedActionCall("middle");
        }

        @Override
        public void end() {
            logUnsupportedActionCall("end");
        }

        @Override
        public void endSession() {
            logUnsupportedActionCall("endSession");
        }
    }

    /**
     * No session open: startSession is the only event it handles.
     */
    private static class EmptyState extends TrackerState {

        public EmptyState(ChanneloneTracker tracker) {
            super(tracker);
        }

        @Override
        public void startSession(int videoId, int videoType) {
            Loggi.i(TAG, "call startSession videoId=" + videoId + " videoType=" + videoType);

            // The session id joins millis, user id, video id and video type with ':'; videoId 42
            // and type 1 give "<millis>:<uid>:42:1", and videoType reaches the server only inside
            // this id.
            long mills = System.currentTimeMillis();
            StringBuilder sessionIdSb = new StringBuilder();
            sessionIdSb.append(mills).append(":").append(TrackerSettings.getUserId());
            sessionIdSb.append(":").append(videoId).append(":").append(videoType);
            mTracker.setSessionId(sessionIdSb.toString());

            // Only the start URL carries version, player, location, uid and video id; later events
            // send the sid plus their own values.
            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_START_SESSION);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());
            sb.append("&").append(PARAM_VERSION).append(PLAYER_VERSION);
            sb.append("&").append(PARAM_PLAYER).append(PLAYER_NAME);
            sb.append("&").append(PARAM_LOCATION).append(PLAYER_LOCATION);
            sb.append("&").append(PARAM_UID).append(TrackerSettings.getUserId());
            sb.append("&").append(PARAM_ID).append(videoId);

            mTracker.sendTrackingUrlToService(sb.toString());

            // Switched after sending, so a repeated startSession now only logs a warning instead
            // of opening a second session.
            mTracker.setState(new StartedState(mTracker));
        }

    }

    /**
     * Session open with no ad block or video running; it can begin an ad block, begin playback or
     * close the session.
     */
    private static class StartedState extends TrackerState {

        public StartedState(ChanneloneTracker tracker) {
            super(tracker);
        }

        @Override
        public void advertBlock(AdPosition adPosition, int count) {
            Loggi.i(TAG, "call advertBlock adPosition=" + adPosition + " adCount=" + count);

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_ADVERT_BLOCK);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());
            // adPosition is appended in its string form, and count is sent as given.
            sb.append("&").append(PARAM_AD_POSITION).append(adPosition);
            sb.append("&").append(PARAM_AD_COUNT).append(count);

            mTracker.sendTrackingUrlToService(sb.toString());

            // Each advertBlock creates a fresh AdvertState, so the click flag starts cleared for
            // every block.
            mTracker.setState(new AdvertState(mTracker));
        }

        @Override
        public void play() {
            Loggi.i(TAG, "call play");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_PLAY);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            // playing, middle and end are accepted only in VideoState, so play must come before
            // them.
            mTracker.setState(new VideoState(mTracker));
        }

        @Override
        public void endSession() {
            Loggi.i(TAG, "call endSession");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_END_SESSION);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            // Cleared only after the URL is built, so the endSession event still carries the old
            // sid.
            mTracker.setSessionId(null);

            // Back to EmptyState; any further event except startSession is only logged.
            mTracker.setState(new EmptyState(mTracker));
        }

    }

    /**
     * Inside an ad block: reports each ad and at most one click, then moves to video on play.
     */
    private static class AdvertState extends TrackerState {

        /**
         * Set by the first advertClick; later clicks in the same block send nothing, whatever
         * their position.
         */
        private boolean isAdvertClicked = false;

        public AdvertState(ChanneloneTracker tracker) {
            super(tracker);
        }

        @Override
        public void play() {
            Loggi.i(TAG, "call play");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_PLAY);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            mTracker.setState(new VideoState(mTracker));
        }

        @Override
        public void advert(AdPosition adPosition) {
            Loggi.i(TAG, "call advert adPosition=" + adPosition);

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_ADVERT);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());
            sb.append("&").append(PARAM_AD_POSITION).append(adPosition);

            // advert leaves the state unchanged, so it can be reported once for each ad in a
            // block.
            mTracker.sendTrackingUrlToService(sb.toString());
        }

        @Override
        public void advertClick(AdPosition adPosition) {
            if (!isAdvertClicked) {
                isAdvertClicked = true;

                Loggi.i(TAG, "call advertClick adPosition=" + adPosition);

                StringBuilder sb = new StringBuilder();
                sb.append(SERVER_URL);
                sb.append("?").append(PARAM_EVENT).append(EVENT_ADVERT_CLICK);
                sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());
                sb.append("&").append(PARAM_AD_POSITION).append(adPosition);

                mTracker.sendTrackingUrlToService(sb.toString());
            }
        }

        @Override
        public void endSession() {
            Loggi.i(TAG, "call endSession");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_END_SESSION);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            mTracker.setSessionId(null);

            mTracker.setState(new EmptyState(mTracker));
        }

    }

    /**
     * Video running: progress, midpoint and end events; end returns to StartedState so another ad
     * block or video can follow in the same session.
     */
    private static class VideoState extends TrackerState {

        public VideoState(ChanneloneTracker tracker) {
            super(tracker);
        }

        @Override
        public void end() {
            Loggi.i(TAG, "call end");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_END);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            // The session stays open, so a new play or advertBlock can follow.
            mTracker.setState(new StartedState(mTracker));
        }

        @Override
        public void playing(int timeSec) {
            Loggi.i(TAG, "call playing: timeSec=" + timeSec);

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_PLAYING);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());
            sb.append("&").append(PARAM_TIME).append(timeSec);

            // playing keeps the state, so it can be sent any number of times with any timeSec.
            mTracker.sendTrackingUrlToService(sb.toString());
        }

        @Override
        public void middle() {
            Loggi.i(TAG, "call middle");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_MIDDLE);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            // middle is not de-duplicated; each call sends one URL.
            mTracker.sendTrackingUrlToService(sb.toString());
        }

        @Override
        public void endSession() {
            Loggi.i(TAG, "call endSession");

            StringBuilder sb = new StringBuilder();
            sb.append(SERVER_URL);
            sb.append("?").append(PARAM_EVENT).append(EVENT_END_SESSION);
            sb.append("&").append(PARAM_SID).append(mTracker.getSessionId());

            mTracker.sendTrackingUrlToService(sb.toString());

            // Same teardown as the other states: send endSession with the current sid, then clear
            // it.
            mTracker.setSessionId(null);

            mTracker.setState(new EmptyState(mTracker));
        }

    }

}
