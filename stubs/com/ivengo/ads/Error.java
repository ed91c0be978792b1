/*
 * Stand-in for the ad SDK's Error (com.ivengo.ads): why an ad request failed.
 */
package com.ivengo.ads;

public class Error {

    private final String mMessage;

    Error(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
