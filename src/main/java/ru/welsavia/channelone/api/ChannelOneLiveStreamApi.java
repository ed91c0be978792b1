/*
 * Retrofit calls against the stream server, bound in ApiHolder: one fetches the live playlist as a
 * LiveStreamList, the other a LiveStreamSession.
 */
package ru.welsavia.channelone.api;

import retrofit.http.GET;

import ru.welsavia.channelone.api.model.LiveStreamList;
import ru.welsavia.channelone.api.model.LiveStreamSession;

public interface ChannelOneLiveStreamApi {
    @GET("/n2playlist/1tvch.json")
    LiveStreamList getStreamList();

    @GET("/get_hls_session")
    LiveStreamSession getLiveStreamSession();
}
