/*
 * Builds every content URI, MIME type, table name, column name and default sort order that the
 * content provider and its callers share, as compile-time constants. Each nested class describes
 * one path under the common authority. The plain classes map to a single table, and the classes
 * with "Join" in their name map to a SQL join expression and a fixed projection built from the
 * plain classes' column constants. The build and get helpers form a matched pair: a builder
 * appends "id" and a numeric segment, and the getter reads that segment back by position.
 */
package ru.welsavia.channelone.storage.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs, tables and columns of the content provider.
 */
public class Contract {
    /**
     * Private constructor, so the class only serves as a holder for static constants and nested
     * classes.
     */
    private Contract() {}

    /**
     * The authority that every CONTENT_URI and MIME type below is built from; it must match the
     * authority the provider is registered under, or resolving these URIs will not reach it.
     */
    public static final String AUTHORITY = "ru.inventos.apps.ort.evening_urgant.storage.provider.ChannelOneContentProvider";

    /**
     * Scheme prefix of every content URI built here; it is package-private, so only code in this
     * package can use it.
     */
    static final String SCHEME = "content://";

    private static final String PATH_ID = "id";

    private static final String CONTENT_URI_PREFIX =
            SCHEME
                    + AUTHORITY
                    + "/";

    /**
     * Directory MIME type prefix; ContentResolver.CURSOR_DIR_BASE_TYPE is
     * "vnd.android.cursor.dir", so the news type becomes
     * vnd.android.cursor.dir/vnd.AUTHORITY.news.
     */
    private static final String CONTENT_TYPE_PREFIX =
            ContentResolver.CURSOR_DIR_BASE_TYPE
                    + "/vnd."
                    + AUTHORITY
                    + ".";

    /**
     * Single-row MIME type prefix built like the directory one but from CURSOR_ITEM_BASE_TYPE
     * ("vnd.android.cursor.item"), so each class's item type differs from its directory type only
     * in that base part.
     */
    private static final String CONTENT_ITEM_TYPE_PREFIX =
            ContentResolver.CURSOR_ITEM_BASE_TYPE
                    + "/vnd."
                    + AUTHORITY
                    + ".";

    /**
     * Separator used to name join paths; for example "simple_shows" + JOIN + "downloads" gives the
     * path "simple_shows_join_downloads".
     */
    private static final String JOIN = "_join_";

    /**
     * Column and URI constants for the simple_shows table; implementing BaseColumns adds the _ID
     * and _COUNT column names.
     */
    public static final class SimpleShows implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + SimpleShows.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + SimpleShows.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + SimpleShows.PATH;

        public static Uri buildSimpleShowUri(int simpleShowId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(simpleShowId + "").build();
        }

        /**
         * Reads the third path segment, the one after "simple_shows" and "id"; for a URI from
         * buildSimpleShowUri(7) the segments are [simple_shows, id, 7], so this returns "7". A URI
         * with fewer than three segments makes List.get throw IndexOutOfBoundsException.
         */
        static String getSimpleShowId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static final String TABLE_NAME = "simple_shows";

        static final String PATH = "simple_shows";

        /**
         * Newest air date first; the column name is written unqualified, which SQLite accepts as
         * long as no other table in the query has a column with the same name.
         */
        static final String DEFAULT_SORT_ORDER = SimpleShows.SHOW_AIR_DATE + " DESC";

        public static final String SHOW_ID = "show_video_id";

        public static final String SHOW_NAME = "show_video_name";

        public static final String SHOW_DESCRIPTION = "show_video_description";

        public static final String SHOW_IMAGE_URL = "show_video_image";

        public static final String SHOW_VIDEO_URL = "show_video_url";

        public static final String SHOW_WEB_URL = "show_web_url";

        public static final String SHOW_AIR_DATE = "show_video_air_date";

        public static final String SHOW_UPDATE_DATE = "show_video_updated";

        public static final String SHOW_PREROLL_URL = "show_m_preroll";

        public static final String SHOW_POSTROLL_URL = "show_m_postroll";

        public static final String SHOW_ADDITIONAL_INFO = "show_additional_info";

        public static final String SHOW_DOWNLOAD_ID = "show_download_id";

        private SimpleShows() {}
    }

    /**
     * Column and URI constants for the downloads table; the content tables point at its rows by
     * _id through their download-id columns.
     */
    public static final class Downloads implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + Downloads.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + Downloads.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + Downloads.PATH;

        static final String TABLE_NAME = "downloads";

        static final String PATH = "downloads";

        /**
         * Most recent timestamp first; DownloadsJoinContained reuses this order for its joined
         * rows.
         */
        static final String DEFAULT_SORT_ORDER = Downloads.DOWNLOAD_TIMESTAMP + " DESC";

        public static final String DOWNLOAD_TYPE = "download_type";

        public static final String DOWNLOAD_STATE = "download_state";

        /**
         * Fixed integer codes; values written or compared under these names must use exactly these
         * numbers, since nothing maps them to other values.
         */
        public static final int STATE_DOWNLOADING_IN_PROGRESS = 440;
        public static final int STATE_DOWNLOADED = 441;

        public static final String DOWNLOAD_INDEX = "download_index";

        public static final String DOWNLOAD_FILE_PATH = "download_file_path";

        public static final String DOWNLOAD_TIMESTAMP = "download_timestamp";

        private Downloads() {}
    }

    /**
     * Column and URI constants for the telecasts table; it has no build or get helper, so no
     * id-style URI is built for it here.
     */
    public static final class Telecasts implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + Telecasts.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + Telecasts.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + Telecasts.PATH;

        public static final String TABLE_NAME = "telecasts";

        static final String PATH = "telecasts";

        /**
         * Ascending air date, the only plain table here sorted oldest first;
         * TelecastsJoinTheObjects inherits this order.
         */
        static final String DEFAULT_SORT_ORDER = Telecasts.TELECAST_AIR_DATE + " ASC";

        public static final String TELECAST_TITLE = "telecast_title";

        public static final String TELECAST_AIR_DATE = "telecast_air_date";

        public static final String TELECAST_PREVIEW_VIDEO_URL = "telecast_preview_video";

        public static final String TELECAST_PREVIEW_IMAGE_URL = "telecast_preview_image";

        public static final String TELECAST_TYPE = "telecast_type";

        /**
         * Holds an _id that TelecastsJoinTheObjects matches against both simple_shows._id and
         * teleproject_episodes._id.
         */
        public static final String TELECAST_SHOW_ID = "show_id";

        private Telecasts() {}
    }

    /**
     * Column and URI constants for the teleproject_episodes table; its flag columns are selected
     * by both join projections that include episodes.
     */
    public static class TeleprojectEpisodes implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + TeleprojectEpisodes.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + TeleprojectEpisodes.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + TeleprojectEpisodes.PATH;

        public static Uri buildTeleprojectEpisodeUri(int episodeId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(episodeId + "").build();
        }

        static String getTeleprojectEpisodeId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static final String TABLE_NAME = "teleproject_episodes";

        static final String PATH = "teleproject_episodes";

        /**
         * Newest episode air date first; TeleprojectEpisodesJoinDownloads copies this string, so
         * changing it changes both orders.
         */
        static final String DEFAULT_SORT_ORDER = TeleprojectEpisodes.EPISODE_AIR_DATE + " DESC";

        public static final String EPISODE_ID = "episode_video_id";

        public static final String EPISODE_NAME = "episode_video_name";

        public static final String EPISODE_DESCRIPTION = "episode_video_description";

        public static final String EPISODE_IMAGE_URL = "episode_video_image";

        public static final String EPISODE_VIDEO_URL = "episode_video_url";

        public static final String EPISODE_WEB_URL = "episode_web_url";

        public static final String EPISODE_AIR_DATE = "episode_video_air_date";

        public static final String EPISODE_UPDATE_DATE = "episode_video_updated";

        public static final String EPISODE_PREROLL_URL = "episode_m_preroll";

        public static final String EPISODE_POSTROLL_URL = "episode_m_postroll";

        public static final String EPISODE_TELEPROJECT_ID = "episode_teleproject_id";

        public static final String EPISODE_TELEPROJECT_NAME = "episode_teleproject_name";

        public static final String EPISODE_TELEPROJECT_URL = "episode_teleproject_url";

        public static final String EPISODE_TELEPROJECT_VIEW_COUNT = "episode_teleproject_view_count";

        public static final String EPISODE_RUBRIC_ID = "episode_rubric_id";

        public static final String EPISODE_FLAG_IS_FOR_TELEPROJECT = "episode_flag_teleproject";

        public static final String EPISODE_FLAG_IS_FOR_TELECAST = "episode_flag_telecast";

        public static final String EPISODE_FLAG_IS_FOR_SEARCH = "episode_flag_is_for_search";

        public static final String EPISODE_DOWNLOAD_ID = "episode_download_id";

        public static final String EPISODE_FLAG_FAVORITE = "episode_flag_favorite";

        private TeleprojectEpisodes() {}
    }

    /**
     * Column and URI constants for the news table; NewsJoinDownloads and DownloadsJoinContained
     * both select its columns.
     */
    public static final class News implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + News.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + News.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + News.PATH;

        public static Uri buildNewsUri(int newsId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(newsId + "").build();
        }

        static String getNewsId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static final String TABLE_NAME = "news";

        static final String PATH = "news";

        static final String DEFAULT_SORT_ORDER = News.NEWS_AIR_DATE + " DESC";

        public static final String NEWS_ID = "news_id";

        public static final String NEWS_AIR_DATE = "news_air_date";

        public static final String NEWS_VIEW_COUNT = "news_view_count";

        public static final String NEWS_URL = "news_url";

        public static final String NEWS_TITLE = "news_title";

        /**
         * The Java name and the stored column name differ ("news_title_a"), so queries must use
         * the constant rather than a name derived from it.
         */
        public static final String NEWS_VIDEO_TITLE = "news_title_a";

        public static final String NEWS_DESCRIPTION = "news_description";

        public static final String NEWS_UPDATE_DATE = "news_updated";

        public static final String NEWS_CATEGORY = "news_category";

        public static final String NEWS_IMAGE_URL = "news_image";

        public static final String NEWS_ISSUES_VIDEOS = "news_issues_videos";

        public static final String NEWS_PREROLL_URL = "news_m_preroll";

        public static final String NEWS_POSTROLL_URL = "news_m_postroll";

        public static final String NEWS_DOWNLOAD_ID = "news_download_id";

        public static final String NEWS_FLAG_IS_ONLY_FOR_DOWNLOAD = "news_flag_is_only_for_download";

        private News() {}
    }

    /**
     * Column and URI constants for the show_notifications table; it has no id helpers.
     */
    public static final class ShowNotifications implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + ShowNotifications.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + ShowNotifications.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + ShowNotifications.PATH;

        public static final String TABLE_NAME = "show_notifications";

        static final String PATH = "show_notifications";

        /**
         * Sorts by the computed expression show_begin_time - notify_before rather than a column,
         * so rows come out in order of begin time minus lead time; begin 1000 with notify_before
         * 100 gives 900 and sorts before begin 950 with notify_before 0, which gives 950.
         */
        static final String DEFAULT_SORT_ORDER = ShowNotifications.SHOW_NOTIFICATION_SHOW_BEGIN_TIME + " - "
                + ShowNotifications.SHOW_NOTIFICATION_NOTIFY_BEFORE + " ASC";

        public static final String SHOW_NOTIFICATION_SHOW_NAME = "show_name";

        public static final String SHOW_NOTIFICATION_IS_NEWS = "show_is_news";

        public static final String SHOW_NOTIFICATION_SHOW_BEGIN_TIME = "show_begin_time";

        public static final String SHOW_NOTIFICATION_NOTIFY_BEFORE = "notify_before";

        private ShowNotifications() {}
    }

    /**
     * Column and URI constants for the teleproject_rubrics table, sorted by rubric name.
     */
    public static final class TeleprojectRubrics implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + TeleprojectRubrics.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + TeleprojectRubrics.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + TeleprojectRubrics.PATH;

        public static final String TABLE_NAME = "teleproject_rubrics";

        static final String PATH = "teleproject_rubrics";

        static final String DEFAULT_SORT_ORDER = TeleprojectRubrics.RUBRIC_NAME + " ASC";

        public static final String RUBRIC_NAME = "rubric_name";

        public static final String RUBRIC_ID = "rubric_id";

        public static final String RUBRIC_TELEPROJECT_ID = "rubric_teleproject_id";

        private TeleprojectRubrics() {}
    }

    /**
     * Column and URI constants for the teleprojects table, the only one offering a build helper
     * that takes a String id.
     */
    public static final class Teleprojects implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + Teleprojects.PATH);

        public static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + Teleprojects.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + Teleprojects.PATH;

        public static Uri buildTeleprojectUri(int teleprojectId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(teleprojectId + "").build();
        }

        /**
         * Appends the given string as one path segment; Uri.Builder.appendPath encodes it, so a
         * value containing "/" still stays a single segment that getTeleprojectId returns at index
         * 2.
         */
        public static Uri buildTeleprojectUri(String teleprojectId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(teleprojectId).build();
        }

        static String getTeleprojectId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static final String TABLE_NAME = "teleprojects";

        static final String PATH = "teleprojects";

        /**
         * Sorts by the name column as stored, in ascending order; the uppercase column below is a
         * separate column and is not part of this order.
         */
        static final String DEFAULT_SORT_ORDER = Teleprojects.TELEPROJECT_NAME + " ASC";

        public static final String TELEPROJECT_NAME_UPPERCASE = "teleproject_name_uppercase";

        public static final String TELEPROJECT_ID = "teleproject_id";

        public static final String TELEPROJECT_NAME = "teleproject_name";

        public static final String TELEPROJECT_DESCRIPTION = "teleproject_description";

        public static final String TELEPROJECT_IMAGE_URL = "teleproject_image";

        public static final String TELEPROJECT_CATEGORY = "teleproject_category";

        public static final String TELEPROJECT_UPDATE_DATE = "teleproject_last_updated";

        public static final String TELEPROJECT_WEB_URL = "teleproject_url_web";

        public static final String TELEPROJECT_VIDEO_COUNT = "teleproject_video_count";

        public static final String TELEPROJECT_FAVORITE = "teleproject_favorite";

        private Teleprojects() {}
    }

    /**
     * URI, join expression and projection for simple shows together with their download row, if
     * any; it does not implement BaseColumns, so _id comes from the projection alias.
     */
    public static final class SimpleShowsJoinDownloads {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + SimpleShowsJoinDownloads.PATH);

        static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + SimpleShowsJoinDownloads.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + SimpleShowsJoinDownloads.PATH;

        /**
         * Evaluates to "simple_shows_join_downloads", the path segment that distinguishes this
         * join from the plain simple_shows URI.
         */
        static final String PATH = SimpleShows.PATH + JOIN +  Downloads.PATH;

        /**
         * Expands to "simple_shows LEFT JOIN downloads ON show_download_id = downloads._id"; the
         * LEFT JOIN keeps shows with no matching download, and their download columns come back
         * NULL.
         */
        static final String TABLE_NAME = SimpleShows.TABLE_NAME + " LEFT JOIN " + Downloads.TABLE_NAME +
                " ON " + SimpleShows.SHOW_DOWNLOAD_ID + " = " + Downloads.TABLE_NAME + "." + Downloads._ID;

        /**
         * Reuses the simple_shows order because show_video_air_date exists only in that table, so
         * the unqualified name is not ambiguous in the join.
         */
        static final String DEFAULT_SORT_ORDER = SimpleShows.DEFAULT_SORT_ORDER;

        /**
         * Both joined tables have an _id column, so the first entry qualifies it with the table
         * name to avoid an ambiguous-column error and aliases it back to _id, the column name
         * Android cursor adapters look up.
         */
        static final String[] DEFAULT_PROJECTION = {
                SimpleShows.TABLE_NAME + "." + SimpleShows._ID + " AS " + SimpleShows._ID,
                SimpleShows.SHOW_ID,
                SimpleShows.SHOW_NAME,
                SimpleShows.SHOW_DESCRIPTION,
                SimpleShows.SHOW_IMAGE_URL,
                SimpleShows.SHOW_VIDEO_URL,
                SimpleShows.SHOW_WEB_URL,
                SimpleShows.SHOW_AIR_DATE,
                SimpleShows.SHOW_UPDATE_DATE,
                SimpleShows.SHOW_PREROLL_URL,
                SimpleShows.SHOW_POSTROLL_URL,
                SimpleShows.SHOW_ADDITIONAL_INFO,
                SimpleShows.SHOW_DOWNLOAD_ID,
                Downloads.DOWNLOAD_STATE,
                Downloads.DOWNLOAD_INDEX,
                Downloads.DOWNLOAD_FILE_PATH,
                Downloads.DOWNLOAD_TIMESTAMP
        };

        private SimpleShowsJoinDownloads() {}

        /**
         * Builds the same id shape as SimpleShows, but under the join path, so the id segment
         * still sits at index 2 for getSimpleShowId.
         */
        public static Uri buildSimpleShowJoinDownloadUri(int simpleShowId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(simpleShowId + "").build();
        }

        static String getSimpleShowId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    /**
     * URI, join expression and projection for news rows together with their download row, if any;
     * it follows the same layout as SimpleShowsJoinDownloads.
     */
    public static final class NewsJoinDownloads {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + NewsJoinDownloads.PATH);

        static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + NewsJoinDownloads.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + NewsJoinDownloads.PATH;

        static final String PATH = News.PATH + JOIN +  Downloads.PATH;

        /**
         * LEFT JOIN on news_download_id = downloads._id keeps news rows whose download id matches
         * nothing, with NULL download columns.
         */
        static final String TABLE_NAME = News.TABLE_NAME + " LEFT JOIN " + Downloads.TABLE_NAME +
                " ON " + News.NEWS_DOWNLOAD_ID + " = " + Downloads.TABLE_NAME + "." + Downloads._ID;

        static final String DEFAULT_SORT_ORDER = News.DEFAULT_SORT_ORDER;

        /**
         * Only _id is table-qualified and aliased; the other names are unique to one of the two
         * tables, so SQLite resolves them without a prefix.
         */
        static final String[] DEFAULT_PROJECTION = {
                News.TABLE_NAME + "." + News._ID + " AS " + News._ID,
                News.NEWS_ID,
                News.NEWS_AIR_DATE,
                News.NEWS_VIEW_COUNT,
                News.NEWS_URL,
                News.NEWS_TITLE,
                News.NEWS_VIDEO_TITLE,
                News.NEWS_DESCRIPTION,
                News.NEWS_UPDATE_DATE,
                News.NEWS_CATEGORY,
                News.NEWS_IMAGE_URL,
                News.NEWS_ISSUES_VIDEOS,
                News.NEWS_PREROLL_URL,
                News.NEWS_POSTROLL_URL,
                News.NEWS_DOWNLOAD_ID,
                News.NEWS_FLAG_IS_ONLY_FOR_DOWNLOAD,
                Downloads.DOWNLOAD_STATE,
                Downloads.DOWNLOAD_INDEX,
                Downloads.DOWNLOAD_FILE_PATH,
                Downloads.DOWNLOAD_TIMESTAMP
        };

        private NewsJoinDownloads() {}

        public static Uri buildNewsJoinDownloadUri(int newsId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(newsId + "").build();
        }

        static String getNewsId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    /**
     * URI, join expression and projection for teleproject episodes together with their download
     * row, if any.
     */
    public static final class TeleprojectEpisodesJoinDownloads {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + TeleprojectEpisodesJoinDownloads.PATH);

        static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + TeleprojectEpisodesJoinDownloads.PATH;

        public static final String CONTENT_ITEM_TYPE =
                CONTENT_ITEM_TYPE_PREFIX + TeleprojectEpisodesJoinDownloads.PATH;

        static final String PATH = TeleprojectEpisodes.PATH + JOIN +  Downloads.PATH;

        /**
         * LEFT JOIN on episode_download_id = downloads._id; episodes without a matching download
         * still appear, with NULL download columns.
         */
        static final String TABLE_NAME = TeleprojectEpisodes.TABLE_NAME + " LEFT JOIN " + Downloads.TABLE_NAME +
                " ON " + TeleprojectEpisodes.EPISODE_DOWNLOAD_ID + " = " + Downloads.TABLE_NAME + "." + Downloads._ID;

        static final String DEFAULT_SORT_ORDER = TeleprojectEpisodes.DEFAULT_SORT_ORDER;

        /**
         * Selects episode columns plus the four download columns; _id is qualified with
         * teleproject_episodes and aliased back to _id, so cursors get the episode's id, not the
         * download's.
         */
        static final String[] DEFAULT_PROJECTION = {
                TeleprojectEpisodes.TABLE_NAME + "." + TeleprojectEpisodes._ID + " AS " + TeleprojectEpisodes._ID,
                TeleprojectEpisodes.EPISODE_ID,
                TeleprojectEpisodes.EPISODE_NAME,
                TeleprojectEpisodes.EPISODE_DESCRIPTION,
                TeleprojectEpisodes.EPISODE_IMAGE_URL,
                TeleprojectEpisodes.EPISODE_VIDEO_URL,
                TeleprojectEpisodes.EPISODE_AIR_DATE,
                TeleprojectEpisodes.EPISODE_UPDATE_DATE,
                TeleprojectEpisodes.EPISODE_PREROLL_URL,
                TeleprojectEpisodes.EPISODE_POSTROLL_URL,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_ID,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_URL,
                TeleprojectEpisodes.EPISODE_WEB_URL,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_VIEW_COUNT,
                TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT,
                TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST,
                TeleprojectEpisodes.EPISODE_DOWNLOAD_ID,
                TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH,
                TeleprojectEpisodes.EPISODE_FLAG_FAVORITE,
                Downloads.DOWNLOAD_STATE,
                Downloads.DOWNLOAD_INDEX,
                Downloads.DOWNLOAD_FILE_PATH,
                Downloads.DOWNLOAD_TIMESTAMP
        };

        private TeleprojectEpisodesJoinDownloads() {}

        public static Uri buildTeleprojectEpisodeJoinDownloadUri(int teleprojectEpisodeId) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(teleprojectEpisodeId + "").build();
        }

        static String getTeleprojectEpisodeId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    /**
     * Reverse direction of the three join classes above: starts from downloads and joins each
     * content table that points at a download.
     */
    public static final class DownloadsJoinContained {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + DownloadsJoinContained.PATH);

        static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + DownloadsJoinContained.PATH;

        /**
         * Evaluates to "downloads_join_contained", a path that names no table.
         */
        static final String PATH = Downloads.PATH + JOIN +  "contained";

        /**
         * Chains three LEFT JOINs from downloads._id to show_download_id, news_download_id and
         * episode_download_id; a download with no match in a table gets NULL for that table's
         * columns, and more than one match in a table yields one row per match.
         */
        static final String TABLE_NAME = Downloads.TABLE_NAME + " LEFT JOIN " + SimpleShows.TABLE_NAME +
                " ON " + Downloads.TABLE_NAME + "." + Downloads._ID + " = " + SimpleShows.SHOW_DOWNLOAD_ID +
                " LEFT JOIN " + News.TABLE_NAME +
                " ON " + Downloads.TABLE_NAME + "." + Downloads._ID + " = " + News.NEWS_DOWNLOAD_ID +
                " LEFT JOIN " + TeleprojectEpisodes.TABLE_NAME +
                " ON " + Downloads.TABLE_NAME + "." + Downloads._ID + " = " + TeleprojectEpisodes.EPISODE_DOWNLOAD_ID;

        static final String DEFAULT_SORT_ORDER = Downloads.DEFAULT_SORT_ORDER;

        /**
         * Alias names for the three content tables' _id columns; all four tables have _id, so each
         * needs its own alias to stay separate in the result cursor.
         */
        public static final String NEWS_INTERNAL_ID = "news_internal_id";

        public static final String SHOW_INTERNAL_ID = "show_internal_id";

        public static final String EPISODE_INTERNAL_ID = "episode_internal_id";

        /**
         * Downloads _id keeps the name _id, while the _id columns of simple_shows, news and
         * teleproject_episodes come back under the three alias names, so callers can tell which
         * table matched by which alias is non-NULL.
         */
        static final String[] DEFAULT_PROJECTION = {
                Downloads.TABLE_NAME + "." + Downloads._ID + " AS " + Downloads._ID,
                Downloads.DOWNLOAD_TYPE,
                Downloads.DOWNLOAD_STATE,
                Downloads.DOWNLOAD_INDEX,
                Downloads.DOWNLOAD_FILE_PATH,
                Downloads.DOWNLOAD_TIMESTAMP,

                SimpleShows.TABLE_NAME + "." + SimpleShows._ID + " AS " + SHOW_INTERNAL_ID,
                SimpleShows.SHOW_ID,
                SimpleShows.SHOW_NAME,
                SimpleShows.SHOW_DESCRIPTION,
                SimpleShows.SHOW_IMAGE_URL,
                SimpleShows.SHOW_VIDEO_URL,
                SimpleShows.SHOW_WEB_URL,
                SimpleShows.SHOW_AIR_DATE,
                SimpleShows.SHOW_UPDATE_DATE,
                SimpleShows.SHOW_PREROLL_URL,
                SimpleShows.SHOW_POSTROLL_URL,
                SimpleShows.SHOW_ADDITIONAL_INFO,

                News.TABLE_NAME + "." + News._ID + " AS " + NEWS_INTERNAL_ID,
                News.NEWS_ID,
                News.NEWS_AIR_DATE,
                News.NEWS_VIEW_COUNT,
                News.NEWS_URL,
                News.NEWS_TITLE,
                News.NEWS_VIDEO_TITLE,
                News.NEWS_DESCRIPTION,
                News.NEWS_UPDATE_DATE,
                News.NEWS_CATEGORY,
                News.NEWS_IMAGE_URL,
                News.NEWS_ISSUES_VIDEOS,
                News.NEWS_PREROLL_URL,
                News.NEWS_POSTROLL_URL,

                TeleprojectEpisodes.TABLE_NAME + "." + TeleprojectEpisodes._ID + " AS " + EPISODE_INTERNAL_ID,
                TeleprojectEpisodes.EPISODE_ID,
                TeleprojectEpisodes.EPISODE_NAME,
                TeleprojectEpisodes.EPISODE_DESCRIPTION,
                TeleprojectEpisodes.EPISODE_IMAGE_URL,
                TeleprojectEpisodes.EPISODE_VIDEO_URL,
                TeleprojectEpisodes.EPISODE_AIR_DATE,
                TeleprojectEpisodes.EPISODE_UPDATE_DATE,
                TeleprojectEpisodes.EPISODE_PREROLL_URL,
                TeleprojectEpisodes.EPISODE_POSTROLL_URL,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_ID,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_URL,
                TeleprojectEpisodes.EPISODE_WEB_URL,
                TeleprojectEpisodes.EPISODE_TELEPROJECT_VIEW_COUNT,
                TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT,
                TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST,
                TeleprojectEpisodes.EPISODE_FLAG_FAVORITE,
        };

        private DownloadsJoinContained() {}
    }

    /**
     * Joins telecasts to both simple_shows and teleproject_episodes through one show-id column,
     * and merges their video URLs into one column.
     */
    public static final class TelecastsJoinTheObjects {
        public static final Uri CONTENT_URI =
                Uri.parse(CONTENT_URI_PREFIX + TelecastsJoinTheObjects.PATH);

        static final String CONTENT_TYPE =
                CONTENT_TYPE_PREFIX + TelecastsJoinTheObjects.PATH;

        static final String PATH = Telecasts.PATH + JOIN +  "the_objects";

        /**
         * Both LEFT JOINs compare telecasts.show_id with an _id from a different table, so a
         * telecast row keeps every matching row from either table, with NULL columns where nothing
         * matches.
         */
        static final String TABLE_NAME = Telecasts.TABLE_NAME + " LEFT JOIN " + SimpleShows.TABLE_NAME +
                " ON " + Telecasts.TABLE_NAME + "." + Telecasts.TELECAST_SHOW_ID + " = " + SimpleShows.TABLE_NAME + "." + SimpleShows._ID +
                " LEFT JOIN " + TeleprojectEpisodes.TABLE_NAME +
                " ON " + Telecasts.TABLE_NAME + "." + Telecasts.TELECAST_SHOW_ID + " = " + TeleprojectEpisodes.TABLE_NAME + "." + TeleprojectEpisodes._ID;

        static final String DEFAULT_SORT_ORDER = Telecasts.DEFAULT_SORT_ORDER;

        /**
         * Alias for the merged video URL column computed in the projection below.
         */
        public static final String OBJECT_VIDEO_URL = "object_video_url";

        /**
         * SQLite ifnull returns its first non-NULL argument: a telecast whose matched show has a
         * video URL gets that URL, otherwise it gets the episode's URL, and NULL if neither
         * exists; _id is aliased from telecasts so the joined tables' _id columns do not collide
         * with it.
         */
        static final String[] DEFAULT_PROJECTION = {
                Telecasts.TABLE_NAME + "." + Telecasts._ID + " AS " + Telecasts._ID,
                Telecasts.TELECAST_TITLE,
                Telecasts.TELECAST_AIR_DATE,
                Telecasts.TELECAST_PREVIEW_VIDEO_URL,
                Telecasts.TELECAST_PREVIEW_IMAGE_URL,
                Telecasts.TELECAST_TYPE,
                Telecasts.TELECAST_SHOW_ID,
                "ifnull(" + SimpleShows.SHOW_VIDEO_URL + ", " + TeleprojectEpisodes.EPISODE_VIDEO_URL + ") AS " + OBJECT_VIDEO_URL
        };

        private TelecastsJoinTheObjects() {}
    }
}
