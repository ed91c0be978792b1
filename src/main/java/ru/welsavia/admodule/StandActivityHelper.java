/*
 * A public entry point that lets callers outside the package read a video ad's tracking set.
 */
package ru.welsavia.admodule;

import java.util.Set;

import ru.welsavia.admodule.tracking.Tracking;

public final class StandActivityHelper {
    /**
     * Returns the same live set the ad info holds, so changes made by the caller show up in that
     * ad info.
     */
    public static Set<Tracking> getTrackings(VideoAdInfo videoAdInfo) {
        return videoAdInfo.getTrackings();
    }
}
