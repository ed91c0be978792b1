/*
 * Gson target for the HLS session response, holding the single string read from key s.
 */
package ru.welsavia.channelone.api.model;

import com.google.gson.annotations.SerializedName;

public class LiveStreamSession {
    @SerializedName("s")
    private String mSession;

    public String getSession() {
        return mSession;
    }
}
