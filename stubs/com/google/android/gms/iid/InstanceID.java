/*
 * Stand-in for Google Cloud Messaging's InstanceID (play-services-gcm and its iid part are not
 * served), with the called members only: it hands out a random token, the same for every call
 * while the app runs.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final InstanceID sInstance = new InstanceID();

    private final String mToken = UUID.randomUUID().toString();

    public static InstanceID getInstance(Context context) {
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        // Both arguments are ignored and the call never fails; the real InstanceID fetches its
        // token over the network.
        return mToken;
    }
}
