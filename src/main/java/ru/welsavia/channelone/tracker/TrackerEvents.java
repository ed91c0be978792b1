/*
 * Declares the statistics calls for one viewing, opened by startSession and closed by endSession,
 * with the advert calls keyed by AdPosition.
 */
package ru.welsavia.channelone.tracker;

/**
 * The playback statistics of one viewing: a session with its advert blocks and the video.
 */
public interface TrackerEvents {

    /**
     * Where an advert plays; its text goes into the statistics URL.
     */
    enum AdPosition {
        /**
         * toString returns this lower-case text rather than the constant name, so string
         * concatenation gives "preroll".
         */
        PRE_ROLL("preroll"),
        POST_ROLL("postroll");

        private final String mName;

        AdPosition(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    void startSession(int videoId, int videoType);

    void advertBlock(AdPosition adPosition, int count);

    void play();

    void playing(int timeSec);

    void advert(AdPosition adPosition);

    void advertClick(AdPosition adPosition);

    void middle();

    void end();

    void endSession();
}
