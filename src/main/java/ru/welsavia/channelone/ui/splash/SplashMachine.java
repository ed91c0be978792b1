/*
 * Lists the splash events that SplashActivity dispatches and each SplashState handles or ignores.
 */
package ru.welsavia.channelone.ui.splash;

import com.ivengo.ads.Interstitial;

public interface SplashMachine {
    void startLoadAdvert();
    void onAdvertLoaded(Interstitial interstitial);
    void onAdvertError();
    void onSplashIntervalCompleted();
    void onMaxSplashTimeCompleted();
    void returnFromAdvert();
    void onActivityPause();
}
