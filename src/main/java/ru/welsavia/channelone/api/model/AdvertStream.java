/*
 * Gson target for the advert response, exposing only the preroll URL read from the m_preroll key.
 */
package ru.welsavia.channelone.api.model;

import com.google.gson.annotations.SerializedName;

public class AdvertStream {
    @SerializedName("m_preroll")
    private String mPreRollUrl;

    public String getPreRollUrl() {
        return mPreRollUrl;
    }
}
