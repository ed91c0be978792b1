/*
 * Holds the Tracking elements that a custom-tracking extension of an ad carries, storing the list
 * reference exactly as passed in.
 */
package ru.welsavia.admodule.parse;

import java.util.List;

/**
 * The CustomTracking extension: further Tracking elements of the ad.
 */
public class AdFoxCustomTrackingExtension implements Vast.Ad.Extension {

    final List<Vast.Ad.Tracking> customTrackings;

    public AdFoxCustomTrackingExtension(List<Vast.Ad.Tracking> customTrackings) {
        this.customTrackings = customTrackings;
    }
}
