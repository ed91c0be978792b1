/*
 * Stand-in for the ad SDK's AdManager (com.ivengo.ads), which is not served: a plain stand-in
 * with only the members the app calls. It keeps the application context; ads load once it is set.
 */
package com.ivengo.ads;

import android.content.Context;

public class AdManager {

    public enum AccessRule {
        NO_ACCESS, ACCESS
    }

    private static final AdManager INSTANCE = new AdManager();

    private Context mContext;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setAccessToPersonalData(AccessRule accessRule) {
    }

    boolean isInitialized() {
        return mContext != null;
    }
}
