/*
 * Builds one shared Gson instance and two Retrofit REST clients from it, all created once when the
 * class is first loaded and exposed as static fields. Both clients decode responses with the same
 * Gson, so the date pattern and the custom Telecast deserializer apply to every model that either
 * client returns.
 */
package ru.welsavia.channelone.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import ru.welsavia.channelone.api.model.Telecast;

public class ApiHolder {
    /**
     * Gson uses this pattern for every Date field in the models: milliseconds plus a numeric zone
     * offset.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The system properties channelone.api.url and channelone.stream.api.url point the clients at
     * another server.
     */
    private static final String API_URL =
            System.getProperty("channelone.api.url", "http://json-api.broadcaster.example/json-api/");
    private static final String STREAM_API_URL =
            System.getProperty("channelone.stream.api.url", "http://stream.broadcaster.example/");

    private static Gson sGson = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .registerTypeAdapter(Telecast.class, new Telecast.TelecastDeserializer())
            .create();

    /**
     * Only this client logs at FULL level; the stream client keeps Retrofit's default log level.
     */
    public static final ChannelOneApi CHANNEL_ONE_API = new RestAdapter.Builder()
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .setEndpoint(API_URL)
            .setConverter(new GsonConverter(sGson))
            .build()
            .create(ChannelOneApi.class);

    public static final ChannelOneLiveStreamApi CHANNEL_ONE_STREAM_API = new RestAdapter.Builder()
            .setEndpoint(STREAM_API_URL)
            .setConverter(new GsonConverter(sGson))
            .build()
            .create(ChannelOneLiveStreamApi.class);

}
