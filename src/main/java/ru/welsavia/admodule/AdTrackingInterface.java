package ru.welsavia.admodule;

/**
 * Set of methods for accurately tracking certain aspects of the playing ads.
 * <p />
 * Tracking means called of other server access (using the specified url with parameters)
 * to notify that ad is playing (or have been observed by user).
 */
public interface AdTrackingInterface {

    /**
     * Tag the start event.
     * Must be tag when creative "play" was start.
     */
    void adStarted();

    /**
     * Specifies a stop impression "play" of the creative.
     * May be tag manually (for example by pressing "pause" button during "play" ad)
     * or automatically (when screen becomes inactive).
     */
    void adPaused();

    /**
     * Specifies a continuation impression "play" of the creative.
     * See client points for tag adPaused().
     */
    void adResumed();

    /**
     * Tag event makes the creative impression mute.
     */
    void adMuted();

    /**
     * Tag the event during which the creative impression is on again.
     */
    void adUnmuted();

    /**
     * Tag the event when user close creative.
     */
    void adClosed();

    /**
     * Tag the event of premature completion impression creative.
     */
    void adSkipped();

    /**
     * Tag the event when clicked to the creative.
     */
    void adClickedThrough();

    /**
     * Tag the event of failure creatives.
     * This happens when trying to call of incorrectly playable creative.
     * <p />
     * After calling of this method creative is considered closed and is no longer available.
     * By using thins method can not continue playing this creative, same as call of {@link AdTrackingInterface#adClosed()}.
     */
    void adPlayError();

    /**
     * Tag the event when creative reached the first quartile of "play".
     * By default the first quartile is 25% of the playing time of the creative.
     */
    void adFirstQuartilePlayed();

    /**
     * Tag the event when creative reached the second quartile of "play".
     * By default the midpoint is 50% of the playing time of the creative.
     */
    void adMidpointPlayed();

    /**
     * Tag the event when creative reached the third quartile of "play".
     * By default the third quartile is 75% of the playing time of the creative.
     */
    void adThirdQuartilePlayed();

    /**
     * Tag the event when the creative was played to the end.
     * After this call the creative is considered closed.
     */
    void adCompleted();
}
