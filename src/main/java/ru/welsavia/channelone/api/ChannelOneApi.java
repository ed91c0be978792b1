/*
 * Declares the synchronous Retrofit calls of the main JSON API, which ApiHolder binds to its base
 * URL and Gson converter. Each method blocks the calling thread and returns the decoded body.
 * Paths and query names are constants so that the annotations can reference them.
 */
package ru.welsavia.channelone.api;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import ru.welsavia.channelone.api.model.AdvertStream;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.api.response.NewsResponse;
import ru.welsavia.channelone.api.response.TeleprojectEpisodesResponse;
import ru.welsavia.channelone.api.response.TeleprojectRubricsResponse;
import ru.welsavia.channelone.api.response.TeleprojectsResponse;

public interface ChannelOneApi {
    String GET_SCHEDULE = "/shed/list";
    String GET_NEWS_LIST = "/news/list";
    /**
     * The rubrics flag is part of the path, so the project list always asks for rubrics, which
     * fill Teleproject's rubric list.
     */
    String GET_TELEPROJECT_LIST = "/projects/list?rubrics=yes";
    String GET_TELEPROJECT_EPISODE_LIST = "/projects/video";
    String GET_TELEPROJECT_RUBRIC_LIST = "/projects/rubrics";
    String GET_ADVERT_STREAM = "/advert/stream";

    String AIR_DATE = "air_date";
    String LIMIT = "limit";
    String ID = "id";
    String PROJECT_ID = "project_id";
    String SEARCH_TEXT = "s";
    String RUBRIC_ID = "rubric";


    /**
     * The air date is passed as a plain string rather than a Date, so the caller must format it
     * the way the server expects.
     */
    @GET(GET_NEWS_LIST)
    NewsResponse getNewsList(@Query(AIR_DATE) String date, @Query(LIMIT) int itemsNumber);

    @GET(GET_TELEPROJECT_LIST)
    TeleprojectsResponse getTeleprojectList();

    /**
     * Retrofit 1 leaves out a query parameter whose value is null, so passing null for
     * searchString or rubricId drops that filter, while the int parameters are always sent.
     */
    @GET(GET_TELEPROJECT_EPISODE_LIST)
    TeleprojectEpisodesResponse getTeleprojectEpisodesList(@Query(ID) int teleprojectId,
                                                           @Query(AIR_DATE) String date,
                                                           @Query(LIMIT) int itemsNumber,
                                                           @Query(SEARCH_TEXT) String searchString,
                                                           @Query(RUBRIC_ID) Integer rubricId);

    @GET(GET_TELEPROJECT_RUBRIC_LIST)
    TeleprojectRubricsResponse getTeleprojectRubricList(@Query(PROJECT_ID) int teleprojectId);

    /**
     * The schedule arrives as a bare JSON array, and each element goes through
     * Telecast.TelecastDeserializer, registered in ApiHolder.
     */
    @GET(GET_SCHEDULE)
    List<Telecast> getSchedule();

    @GET(GET_ADVERT_STREAM)
    AdvertStream getAdvertisingForLiveStreaming();
}
