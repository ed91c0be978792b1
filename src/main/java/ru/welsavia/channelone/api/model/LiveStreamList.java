/*
 * Gson target for the live playlist; each item's HLS URL needs @SerializedName because its JSON
 * key is not a valid Java name.
 */
package ru.welsavia.channelone.api.model;

import com.google.gson.annotations.SerializedName;

public class LiveStreamList {

    private Item[] items;

    public Item[] getItems() {
        return items;
    }

    public static class Item {
        @SerializedName("video/x-hls-live")
        private String hls;

        public String getHls() {
            return hls;
        }
    }
}
