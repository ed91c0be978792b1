/*
 * Turns API model objects and plain values into Android ContentValues rows, keyed by column names
 * from Contract, for storing shows, downloads, teleprojects, news, telecasts, episodes and
 * rubrics. Each static factory reads the model's getters and puts one value per column, so the
 * caller decides whether the row is inserted or used for an update. Dates are stored as epoch
 * milliseconds via Date.getTime(), and nullable Boolean flags are written as false when null.
 * createDownloadLinkContentValues picks the download-id column by table name, and
 * getAsBooleanFromInteger reads an integer flag back as a Boolean.
 */
package ru.welsavia.channelone.storage.provider;

import android.content.ContentValues;

import ru.welsavia.channelone.api.model.News;
import ru.welsavia.channelone.api.model.SimpleShow;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.api.model.Teleproject;
import ru.welsavia.channelone.api.model.TeleprojectEpisode;
import ru.welsavia.channelone.api.model.TeleprojectRubric;

/**
 * Holder of static row builders; it keeps no state between calls.
 */
public class ContentHelper {

    /**
     * Private so the class is never instantiated; all use goes through its static methods.
     */
    private ContentHelper() {
    }

    /**
     * downloadLink may be null, in which case the download-id column is written as NULL rather
     * than left out of the row.
     */
    public static ContentValues createSimpleShowContentValues(SimpleShow simpleShow, Integer downloadLink) {
        ContentValues row = new ContentValues();
        row.put(Contract.SimpleShows.SHOW_ID, simpleShow.getVideoId());
        row.put(Contract.SimpleShows.SHOW_NAME, simpleShow.getVideoName());
        row.put(Contract.SimpleShows.SHOW_DESCRIPTION, simpleShow.getVideoDescription());
        row.put(Contract.SimpleShows.SHOW_IMAGE_URL, simpleShow.getVideoImage());
        row.put(Contract.SimpleShows.SHOW_VIDEO_URL, simpleShow.getVideoUrl());
        row.put(Contract.SimpleShows.SHOW_WEB_URL, simpleShow.getWebUrl());
        // Air and update dates must be non-null, since getTime() is called on them; they become
        // milliseconds since the epoch.
        row.put(Contract.SimpleShows.SHOW_AIR_DATE, simpleShow.getVideoAirDate().getTime());
        row.put(Contract.SimpleShows.SHOW_UPDATE_DATE, simpleShow.getVideoLastUpdateDate().getTime());
        row.put(Contract.SimpleShows.SHOW_PREROLL_URL, simpleShow.getPrerollUrl());
        row.put(Contract.SimpleShows.SHOW_POSTROLL_URL, simpleShow.getPostrollUrl());
        row.put(Contract.SimpleShows.SHOW_ADDITIONAL_INFO, simpleShow.getAdditionalInfoHtmlString());
        row.put(Contract.SimpleShows.SHOW_DOWNLOAD_ID, downloadLink);
        return row;
    }

    /**
     * Builds a complete downloads row with all five columns set, so every one of them is given on
     * insert.
     */
    public static ContentValues createDownloadContentValues(String type, int status, long index, String filePath, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(Contract.Downloads.DOWNLOAD_TYPE, type);
        values.put(Contract.Downloads.DOWNLOAD_STATE, status);
        values.put(Contract.Downloads.DOWNLOAD_INDEX, index);
        values.put(Contract.Downloads.DOWNLOAD_FILE_PATH, filePath);
        values.put(Contract.Downloads.DOWNLOAD_TIMESTAMP, timestamp);
        return values;
    }

    /**
     * Holds only the state column, so an update built from it changes the state and leaves the
     * other download columns as they are.
     */
    public static ContentValues createDownloadStateValues(int state) {
        ContentValues values = new ContentValues();
        values.put(Contract.Downloads.DOWNLOAD_STATE, state);
        return values;
    }

    /**
     * Maps a table name to the column that links its rows to a download, so one update can attach
     * or clear (downloadId null) a download on any of three tables.
     */
    public static ContentValues createDownloadLinkContentValues(String tableName, Long downloadId) {
        ContentValues values = new ContentValues();
        // A String switch compares by equals(), and a null tableName throws NullPointerException
        // before any case is tried.
        switch (tableName) {
            // For example, passing Contract.News.TABLE_NAME yields a row with only
            // NEWS_DOWNLOAD_ID set to downloadId.
            case Contract.News.TABLE_NAME:
                values.put(Contract.News.NEWS_DOWNLOAD_ID, downloadId);
                break;
            case Contract.SimpleShows.TABLE_NAME:
                values.put(Contract.SimpleShows.SHOW_DOWNLOAD_ID, downloadId);
                break;
            case Contract.TeleprojectEpisodes.TABLE_NAME:
                values.put(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID, downloadId);
                break;
            default:
                // Any other table has no download column here, so the caller gets an exception
                // instead of an empty row.
                throw new IllegalArgumentException("No table found tableName: " + tableName);
        }
        return values;
    }

    public static ContentValues createTeleprojectContentValues(Teleproject teleproject) {
        ContentValues row = new ContentValues();
        row.put(Contract.Teleprojects.TELEPROJECT_ID, teleproject.getId());
        row.put(Contract.Teleprojects.TELEPROJECT_NAME, teleproject.getName());
        // An upper-cased copy of the name is stored beside the original, so the name must be
        // non-null; toUpperCase() uses the default locale.
        row.put(Contract.Teleprojects.TELEPROJECT_NAME_UPPERCASE, teleproject.getName().toUpperCase());
        row.put(Contract.Teleprojects.TELEPROJECT_DESCRIPTION, teleproject.getDescription());
        row.put(Contract.Teleprojects.TELEPROJECT_IMAGE_URL, teleproject.getImageUrl());
        row.put(Contract.Teleprojects.TELEPROJECT_CATEGORY, teleproject.getCategory());
        row.put(Contract.Teleprojects.TELEPROJECT_WEB_URL, teleproject.getWebUrl());
        row.put(Contract.Teleprojects.TELEPROJECT_UPDATE_DATE, teleproject.getLastUpdateDate().getTime());
        row.put(Contract.Teleprojects.TELEPROJECT_VIDEO_COUNT, teleproject.getVideoCount());
        return row;
    }

    /**
     * Only the id and the favorite flag are set, so an update with this row changes the flag
     * alone.
     */
    public static ContentValues createTeleprojectFavoriteContentValues(int teleprojectId, boolean favorite) {
        ContentValues row = new ContentValues();
        row.put(Contract.Teleprojects.TELEPROJECT_ID, teleprojectId);
        row.put(Contract.Teleprojects.TELEPROJECT_FAVORITE, favorite);
        return row;
    }

    /**
     * Same shape as the teleproject favorite row, but keyed by episode id and writing the episode
     * favorite column.
     */
    public static ContentValues createTeleprojectEpisodeFavoriteContentValues(int videoId, boolean favorite) {
        ContentValues row = new ContentValues();
        row.put(Contract.TeleprojectEpisodes.EPISODE_ID, videoId);
        row.put(Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE, favorite);
        return row;
    }

    /**
     * downloadLink and isOnlyForDownload are nullable, while the news air and update dates must be
     * non-null because getTime() is called on them.
     */
    public static ContentValues createNewsContentValues(News news, Integer downloadLink, Boolean isOnlyForDownload) {
        ContentValues row = new ContentValues();
        row.put(Contract.News.NEWS_ID, news.getId());
        row.put(Contract.News.NEWS_AIR_DATE, news.getAirDate().getTime());
        row.put(Contract.News.NEWS_VIEW_COUNT, news.getViewCount());
        row.put(Contract.News.NEWS_URL, news.getNewsUrl());
        row.put(Contract.News.NEWS_TITLE, news.getTitle());
        row.put(Contract.News.NEWS_VIDEO_TITLE, news.getVideoTitle());
        row.put(Contract.News.NEWS_DESCRIPTION, news.getDescription());
        row.put(Contract.News.NEWS_UPDATE_DATE, news.getLastUpdateDate().getTime());
        row.put(Contract.News.NEWS_CATEGORY, news.getCategory());
        row.put(Contract.News.NEWS_IMAGE_URL, news.getImageUrl());
        row.put(Contract.News.NEWS_ISSUES_VIDEOS, news.getVideoUrl());
        row.put(Contract.News.NEWS_PREROLL_URL, news.getPrerollUrl());
        row.put(Contract.News.NEWS_POSTROLL_URL, news.getPostrollUrl());
        row.put(Contract.News.NEWS_DOWNLOAD_ID, downloadLink);
        // A null isOnlyForDownload is stored as false, so the flag column always gets a value.
        row.put(Contract.News.NEWS_FLAG_IS_ONLY_FOR_DOWNLOAD,
                isOnlyForDownload != null ? isOnlyForDownload : false);
        return row;
    }

    /**
     * Telecast rows get no id column from here; the air date must be non-null and is stored in
     * milliseconds.
     */
    public static ContentValues createTelecastContentValues(Telecast telecast) {
        ContentValues row = new ContentValues();
        row.put(Contract.Telecasts.TELECAST_TITLE, telecast.getTelecastTitle());
        row.put(Contract.Telecasts.TELECAST_AIR_DATE, telecast.getTelecastAirDate().getTime());
        row.put(Contract.Telecasts.TELECAST_PREVIEW_VIDEO_URL, telecast.getTelecastPreviewVideoUrl());
        row.put(Contract.Telecasts.TELECAST_PREVIEW_IMAGE_URL, telecast.getTelecastPreviewImageUrl());
        row.put(Contract.Telecasts.TELECAST_TYPE, telecast.getTelecastType());
        return row;
    }

    /**
     * The four Boolean flags and downloadId are nullable; every flag falls back to false, while a
     * null downloadId is written as NULL.
     */
    public static ContentValues createTeleprojectEpisodeContentValues(TeleprojectEpisode episode,
            Boolean isForTeleproject,
            Boolean isForTelecast,
            Integer downloadId,
            Boolean isForSearch,
            Boolean isFavorite) {
        ContentValues row = new ContentValues();
        row.put(Contract.TeleprojectEpisodes.EPISODE_ID, episode.getVideoId());
        row.put(Contract.TeleprojectEpisodes.EPISODE_NAME, episode.getVideoName());
        row.put(Contract.TeleprojectEpisodes.EPISODE_DESCRIPTION, episode.getVideoDescription());
        row.put(Contract.TeleprojectEpisodes.EPISODE_IMAGE_URL, episode.getVideoImage());
        row.put(Contract.TeleprojectEpisodes.EPISODE_VIDEO_URL, episode.getVideoUrl());
        row.put(Contract.TeleprojectEpisodes.EPISODE_AIR_DATE, episode.getVideoAirDate().getTime());
        row.put(Contract.TeleprojectEpisodes.EPISODE_UPDATE_DATE, episode.getVideoLastUpdateDate().getTime());
        row.put(Contract.TeleprojectEpisodes.EPISODE_PREROLL_URL, episode.getPrerollUrl());
        row.put(Contract.TeleprojectEpisodes.EPISODE_POSTROLL_URL, episode.getPostrollUrl());
        row.put(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_ID, episode.getTeleprojectId());
        row.put(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME, episode.getTeleprojectName());
        row.put(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_URL, episode.getTeleprojectUrl());
        row.put(Contract.TeleprojectEpisodes.EPISODE_WEB_URL, episode.getWebUrl());
        row.put(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_VIEW_COUNT, episode.getViewCount());
        // For example, isForTeleproject null stores false and Boolean.TRUE stores true; the same
        // rule holds for the next three flags.
        row.put(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT, isForTeleproject != null ? isForTeleproject : false);
        row.put(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST, isForTelecast != null ? isForTelecast : false);
        row.put(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID, downloadId);
        row.put(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH, isForSearch != null ? isForSearch : false);
        row.put(Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE, isFavorite != null ? isFavorite : false);
        row.put(Contract.TeleprojectEpisodes.EPISODE_RUBRIC_ID, episode.getRubricId());
        return row;
    }

    /**
     * Reads a flag stored as a number: 0 gives false, any other value such as 1 or 5 gives true,
     * and a missing or null value gives null rather than false.
     */
    public static Boolean getAsBooleanFromInteger(ContentValues row, String key) {
        final Integer asInteger = row.getAsInteger(key);
        return asInteger == null ? null : asInteger != 0;
    }

    /**
     * The teleproject id comes from the caller rather than from the rubric, and links the rubric
     * row to its teleproject; a null id is stored as NULL.
     */
    public static ContentValues createTeleprojectRubricContentValues(Integer teleprojectId, TeleprojectRubric rubric) {
        ContentValues row = new ContentValues();
        row.put(Contract.TeleprojectRubrics.RUBRIC_ID, rubric.getId());
        row.put(Contract.TeleprojectRubrics.RUBRIC_NAME, rubric.getName());
        row.put(Contract.TeleprojectRubrics.RUBRIC_TELEPROJECT_ID, teleprojectId);
        return row;
    }
}
