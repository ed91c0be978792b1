/*
 * Lists the tracking events the ad module knows, each tied to its VAST event name. toString
 * returns that name, so a constant can be written wherever the name is expected, and isAllowed
 * checks a parsed name against the list.
 */
package ru.welsavia.admodule.tracking;

/**
 * Tracking events of an ad. Each one's text is its event name in the VAST document: the "event"
 * of a Tracking element, or the element it comes from (Impression, Error).
 */
public enum AdFoxTrackingType {
    ON_VAST_LOAD("onVastLoad"),
    IMPRESSION("impression"),
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    PAUSE("pause"),
    RESUME("resume"),
    MUTE("mute"),
    UNMUTE("unmute"),
    CLOSE("close"),
    ERROR("error");

    private final String mEventName;

    AdFoxTrackingType(String eventName) {
        mEventName = eventName;
    }

    @Override
    public String toString() {
        return mEventName;
    }

    /**
     * Whether the event name is one of these types.
     */
    public static boolean isAllowed(String eventName) {
        // Linear scan over every constant with a case-sensitive match: "start" is accepted,
        // "Start" is rejected, and a null name returns false because equals is called on the
        // constant's own name.
        for (AdFoxTrackingType type : values()) {
            if (type.mEventName.equals(eventName)) {
                return true;
            }
        }
        return false;
    }
}
