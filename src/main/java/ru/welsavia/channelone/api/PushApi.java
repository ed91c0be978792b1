/*
 * Holds a static Retrofit push client built once when the enum loads, with full logging and an
 * endpoint that the channelone.push.url property can override.
 */
package ru.welsavia.channelone.api;

import retrofit.RestAdapter;

public enum PushApi {
    get;
    public static final PushApiInterface service = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("channelone.push.url", "https://push.broadcaster.example"))
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .build()
            .create(PushApiInterface.class);

}
