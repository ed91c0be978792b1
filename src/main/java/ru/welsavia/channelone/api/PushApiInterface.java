/*
 * Registers a device token and device type with the push server; returning the raw Response skips
 * body conversion.
 */
package ru.welsavia.channelone.api;

import retrofit.client.Response;
import retrofit.http.POST;
import retrofit.http.Query;

public interface PushApiInterface {

    @POST("/api/v1/apps/ShowApp/devices")
    Response setDevice(@Query("deviceToken") String deviceToken, @Query("deviceType") String deviceType);

}
