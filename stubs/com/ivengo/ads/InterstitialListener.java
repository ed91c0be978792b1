/*
 * Stand-in for the ad SDK's InterstitialListener (com.ivengo.ads): the events of one interstitial.
 */
package com.ivengo.ads;

import java.net.URL;

public interface InterstitialListener {
    void onInterstitialReceiveAd(Interstitial interstitial);

    void onInterstitialFailWithError(Interstitial interstitial, Error error);

    void onInterstitialShowAd(Interstitial interstitial);

    void onInterstitialSkipAd(Interstitial interstitial);

    void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url);

    void onInterstitialWillReturnToApplication(Interstitial interstitial);

    void onInterstitialDidFinishAd(Interstitial interstitial);
}
