/*
 * Stand-in for the ad SDK's AdType (com.ivengo.ads): the two kinds of interstitial the app asks for.
 */
package com.ivengo.ads;

public enum AdType {
    VIDEO_FULLSCREEN, BANNER_FULLSCREEN
}
