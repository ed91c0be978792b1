package ru.welsavia.channelone.storage.provider;

import android.content.ContentValues;

import ru.welsavia.channelone.api.model.News;
import ru.welsavia.channelone.api.model.SimpleShow;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.api.model.Teleproject;
import ru.welsavia.channelone.api.model.TeleprojectEpisode;
import ru.welsavia.channelone.api.model.TeleprojectRubric;

/**
 * Static builders that map model objects to ContentValues keyed by provider column names. Column
 * names here must match the table schema.
 */
public class ContentHelper {

    /**
     * Private constructor because this class only has static helpers.
     */
    private ContentHelper() {
    }

    public static ContentValues createSimpleShowContentValues(SimpleShow simpleShow, Integer downloadLink) {
        ContentValues row = new ContentValues();
        row.put("show_video_id", simpleShow.getVideoId());
        row.put("show_video_name", simpleShow.getVideoName());
        row.put("show_video_description", simpleShow.getVideoDescription());
        row.put("show_video_image", simpleShow.getVideoImage());
        row.put("show_video_url", simpleShow.getVideoUrl());
        row.put("show_web_url", simpleShow.getWebUrl());
        // Dates are stored as epoch milliseconds. A null date throws a NullPointerException here.
        row.put("show_video_air_date", simpleShow.getVideoAirDate().getTime());
        row.put("show_video_updated", simpleShow.getVideoLastUpdateDate().getTime());
        row.put("show_m_preroll", simpleShow.getPrerollUrl());
        row.put("show_m_postroll", simpleShow.getPostrollUrl());
        row.put("show_additional_info", simpleShow.getAdditionalInfoHtmlString());
        // A null downloadLink writes an explicit null into the column rather than omitting the
        // key.
        row.put("show_download_id", downloadLink);
        return row;
    }

    public static ContentValues createDownloadContentValues(String type, int status, long index, String filePath, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("download_type", type);
        values.put("download_state", status);
        values.put("download_index", index);
        values.put("download_file_path", filePath);
        values.put("download_timestamp", timestamp);
        return values;
    }

    /**
     * Holds only the state column, so an update with these values leaves the other download
     * columns unchanged.
     */
    public static ContentValues createDownloadStateValues(int state) {
        ContentValues values = new ContentValues();
        values.put("download_state", state);
        return values;
    }

    public static ContentValues createDownloadLinkContentValues(String tableName, Long downloadId) {
        ContentValues values = new ContentValues();
        // Only these three tables have a download link column. Any other name throws, and a null
        // name throws a NullPointerException from the string switch.
        switch (tableName) {
            case "news":
                values.put("news_download_id", downloadId);
                break;
            case "simple_shows":
                values.put("show_download_id", downloadId);
                break;
            case "teleproject_episodes":
                values.put("episode_download_id", downloadId);
                break;
            default:
                throw new IllegalArgumentException("No table found tableName: " + tableName);
        }
        return values;
    }

    public static ContentValues createTeleprojectContentValues(Teleproject teleproject) {
        ContentValues row = new ContentValues();
        row.put("teleproject_id", teleproject.getId());
        row.put("teleproject_name", teleproject.getName());
        // The uppercase copy uses the default locale, so the result can differ between device
        // locales. A null name throws here.
        row.put("teleproject_name_uppercase", teleproject.getName().toUpperCase());
        row.put("teleproject_description", teleproject.getDescription());
        row.put("teleproject_image", teleproject.getImageUrl());
        row.put("teleproject_category", teleproject.getCategory());
        row.put("teleproject_url_web", teleproject.getWebUrl());
        row.put("teleproject_last_updated", teleproject.getLastUpdateDate().getTime());
        row.put("teleproject_video_count", teleproject.getVideoCount());
        return row;
    }

    public static ContentValues createTeleprojectFavoriteContentValues(int teleprojectId, boolean favorite) {
        ContentValues row = new ContentValues();
        row.put("teleproject_id", teleprojectId);
        row.put("teleproject_favorite", favorite);
        return row;
    }

    public static ContentValues createTeleprojectEpisodeFavoriteContentValues(int videoId, boolean favorite) {
        ContentValues row = new ContentValues();
        row.put("episode_video_id", videoId);
        row.put("episode_flag_favorite", favorite);
        return row;
    }

    public static ContentValues createNewsContentValues(News news, Integer downloadLink, Boolean isOnlyForDownload) {
        ContentValues row = new ContentValues();
        row.put("news_id", news.getId());
        row.put("news_air_date", news.getAirDate().getTime());
        row.put("news_view_count", news.getViewCount());
        row.put("news_url", news.getNewsUrl());
        row.put("news_title", news.getTitle());
        row.put("news_title_a", news.getVideoTitle());
        row.put("news_description", news.getDescription());
        row.put("news_updated", news.getLastUpdateDate().getTime());
        row.put("news_category", news.getCategory());
        row.put("news_image", news.getImageUrl());
        row.put("news_issues_videos", news.getVideoUrl());
        row.put("news_m_preroll", news.getPrerollUrl());
        row.put("news_m_postroll", news.getPostrollUrl());
        // A null downloadLink writes an explicit null, so an update through these values clears
        // the link.
        row.put("news_download_id", downloadLink);
        // A null argument is written as false, so the column always gets a value.
        row.put("news_flag_is_only_for_download",
                isOnlyForDownload != null ? isOnlyForDownload : false);
        return row;
    }

    public static ContentValues createTelecastContentValues(Telecast telecast) {
        ContentValues row = new ContentValues();
        row.put("telecast_title", telecast.getTelecastTitle());
        row.put("telecast_air_date", telecast.getTelecastAirDate().getTime());
        row.put("telecast_preview_video", telecast.getTelecastPreviewVideoUrl());
        row.put("telecast_preview_image", telecast.getTelecastPreviewImageUrl());
        row.put("telecast_type", telecast.getTelecastType());
        return row;
    }

    /**
     * Every Boolean flag may be null and then defaults to false. The episode's own dates must be
     * non-null.
     */
    public static ContentValues createTeleprojectEpisodeContentValues(TeleprojectEpisode episode,
            Boolean isForTeleproject,
            Boolean isForTelecast,
            Integer downloadId,
            Boolean isForSearch,
            Boolean isFavorite) {
        ContentValues row = new ContentValues();
        row.put("episode_video_id", episode.getVideoId());
        row.put("episode_video_name", episode.getVideoName());
        row.put("episode_video_description", episode.getVideoDescription());
        row.put("episode_video_image", episode.getVideoImage());
        row.put("episode_video_url", episode.getVideoUrl());
        row.put("episode_video_air_date", episode.getVideoAirDate().getTime());
        row.put("episode_video_updated", episode.getVideoLastUpdateDate().getTime());
        row.put("episode_m_preroll", episode.getPrerollUrl());
        row.put("episode_m_postroll", episode.getPostrollUrl());
        row.put("episode_teleproject_id", episode.getTeleprojectId());
        row.put("episode_teleproject_name", episode.getTeleprojectName());
        row.put("episode_teleproject_url", episode.getTeleprojectUrl());
        row.put("episode_web_url", episode.getWebUrl());
        row.put("episode_teleproject_view_count", episode.getViewCount());
        // A null flag is stored as false, so these flag columns are never written as null.
        row.put("episode_flag_teleproject", isForTeleproject != null ? isForTeleproject : false);
        row.put("episode_flag_telecast", isForTelecast != null ? isForTelecast : false);
        // A null downloadId is put as an explicit null, which clears any existing link on update
        // instead of leaving the column untouched.
        row.put("episode_download_id", downloadId);
        row.put("episode_flag_is_for_search", isForSearch != null ? isForSearch : false);
        row.put("episode_flag_favorite", isFavorite != null ? isFavorite : false);
        row.put("episode_rubric_id", episode.getRubricId());
        return row;
    }

    public static Boolean getAsBooleanFromInteger(ContentValues row, String key) {
        final Integer asInteger = row.getAsInteger(key);
        // Returns null when the key is missing or holds null, so callers can tell "not set" from
        // false. Any nonzero integer counts as true, so 0 gives false and both 1 and 2 give true.
        return asInteger == null ? null : asInteger != 0;
    }

    public static ContentValues createTeleprojectRubricContentValues(Integer teleprojectId, TeleprojectRubric rubric) {
        ContentValues row = new ContentValues();
        row.put("rubric_id", rubric.getId());
        row.put("rubric_name", rubric.getName());
        // The owner id comes from the argument, not from the rubric, so the caller decides which
        // teleproject the row belongs to.
        row.put("rubric_teleproject_id", teleprojectId);
        return row;
    }
}
