/*
 * Stand-in for the ad SDK's Interstitial (com.ivengo.ads), which is not served: a plain stand-in.
 * A request is answered on the main looper with a received ad (or an error while the SDK is not
 * initialized); showing the ad reports it shown and then finished, with nothing drawn.
 */
package com.ivengo.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener mListener;
    private boolean mIsLoaded;

    public Interstitial(AdType adType) {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void loadRequest(Request request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (AdManager.getInstance().isInitialized()) {
                    mIsLoaded = true;
                    mListener.onInterstitialReceiveAd(Interstitial.this);
                } else {
                    mListener.onInterstitialFailWithError(Interstitial.this, new Error("AdManager is not initialized"));
                }
            }
        });
    }

    public void showFromActivity(Activity activity) {
        if (!mIsLoaded) {
            return;
        }
        mIsLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShowAd(Interstitial.this);
                    mListener.onInterstitialDidFinishAd(Interstitial.this);
                }
            }
        });
    }
}
