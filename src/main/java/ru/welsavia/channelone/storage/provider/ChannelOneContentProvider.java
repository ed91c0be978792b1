/*
 * Serves the app's SQLite data through content URIs: a static UriMatcher turns each incoming URI
 * into an integer code, and every operation switches on that code. query, updateInTransaction and
 * deleteInTransaction each build a UriDependentSelection, which picks the table or joined view,
 * adds WHERE terms taken from the URI, fills a default projection and sort order, and then runs
 * the statement against the database from the DatabaseHelper. insertInTransaction and getType
 * switch on the code themselves. DatabaseHelper creates eight tables directly at version 4 and
 * upgrades older files one version at a time. Join URIs are read-only, and their cursors watch the
 * authority root so that notifications for URIs under it reach them.
 */
package ru.welsavia.channelone.storage.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.util.Loggi;

/**
 * The no-argument getDatabaseHelper() called by every operation below comes from
 * SQLiteContentProvider, as does postNotifyUri, which receives the URIs of completed writes.
 */
public class ChannelOneContentProvider extends SQLiteContentProvider {

    private static final String TAG = "ChannelOneContentProvider";

    /**
     * Shared by insertInTransaction, getType and UriDependentSelection. With NO_MATCH, match()
     * returns -1 for an unregistered URI, which lands in each switch's default branch and throws
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes are grouped by tens per table. The base value is the whole table, +1 is a row picked
     * by its own id column from an id/<text> path, and +2 is a row picked by _id. Where a joined
     * view exists, +3 to +5 repeat those forms on it.
     */
    private static final int SIMPLE_SHOWS = 10;
    private static final int SIMPLE_SHOWS_ID = 11;
    private static final int SIMPLE_SHOWS_INTERNAL_ID = 12;
    private static final int SIMPLE_SHOWS_JOIN_DOWNLOADS = 13;
    private static final int SIMPLE_SHOWS_JOIN_DOWNLOADS_ID = 14;
    private static final int SIMPLE_SHOWS_JOIN_DOWNLOADS_INTERNAL_ID = 15;

    private static final int TELEPROJECTS = 20;
    private static final int TELEPROJECTS_ID = 21;
    private static final int TELEPROJECTS_INTERNAL_ID = 22;

    private static final int NEWS = 30;
    private static final int NEWS_ID = 31;
    private static final int NEWS_INTERNAL_ID = 32;
    private static final int NEWS_JOIN_DOWNLOADS = 33;
    private static final int NEWS_JOIN_DOWNLOADS_ID = 34;
    private static final int NEWS_JOIN_DOWNLOADS_INTERNAL_ID = 35;

    /**
     * Telecasts, downloads, show notifications and rubrics have no id/<text> form, so those tables
     * have no +1 code; their +3 code, where present, is the joined view.
     */
    private static final int TELECASTS = 40;
    private static final int TELECASTS_INTERNAL_ID = 42;
    private static final int TELECASTS_JOIN_THE_OBJECTS = 43;

    private static final int TELEPROJECT_EPISODES = 50;
    private static final int TELEPROJECT_EPISODES_ID = 51;
    private static final int TELEPROJECT_EPISODES_INTERNAL_ID = 52;
    private static final int TELEPROJECT_EPISODES_JOIN_DOWNLOADS = 53;
    private static final int TELEPROJECT_EPISODES_JOIN_DOWNLOADS_ID = 54;
    private static final int TELEPROJECT_EPISODES_JOIN_DOWNLOADS_INTERNAL_ID = 55;

    private static final int DOWNLOADS = 60;
    private static final int DOWNLOADS_INTERNAL_ID = 62;
    private static final int DOWNLOADS_JOIN_CONTAINED = 63;

    private static final int SHOW_NOTIFICATIONS = 70;
    private static final int SHOW_NOTIFICATIONS_INTERNAL_ID = 72;

    private static final int TELEPROJECT_RUBRICS = 80;
    private static final int TELEPROJECT_RUBRICS_INTERNAL_ID = 82;

    static {
        // '#' matches one segment of digits and '*' matches one segment of any text. So
        // simple_shows/12 reaches the _id form, while simple_shows/id/abc has three segments and
        // reaches the id form; neither pattern accepts extra segments.
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows",
                SIMPLE_SHOWS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows/id/*",
                SIMPLE_SHOWS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows/#",
                SIMPLE_SHOWS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows_join_downloads",
                SIMPLE_SHOWS_JOIN_DOWNLOADS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows_join_downloads/id/*",
                SIMPLE_SHOWS_JOIN_DOWNLOADS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "simple_shows_join_downloads/#",
                SIMPLE_SHOWS_JOIN_DOWNLOADS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleprojects",
                TELEPROJECTS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleprojects/id/*",
                TELEPROJECTS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleprojects/#",
                TELEPROJECTS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news",
                NEWS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news/id/*",
                NEWS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news/#",
                NEWS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news_join_downloads",
                NEWS_JOIN_DOWNLOADS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news_join_downloads/id/*",
                NEWS_JOIN_DOWNLOADS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "news_join_downloads/#",
                NEWS_JOIN_DOWNLOADS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "telecasts",
                TELECASTS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "telecasts/#",
                TELECASTS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "telecasts_join_the_objects",
                TELECASTS_JOIN_THE_OBJECTS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes",
                TELEPROJECT_EPISODES);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes/id/*",
                TELEPROJECT_EPISODES_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes/#",
                TELEPROJECT_EPISODES_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes_join_downloads",
                TELEPROJECT_EPISODES_JOIN_DOWNLOADS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes_join_downloads/id/*",
                TELEPROJECT_EPISODES_JOIN_DOWNLOADS_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_episodes_join_downloads/#",
                TELEPROJECT_EPISODES_JOIN_DOWNLOADS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "downloads", DOWNLOADS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "downloads/#",
                DOWNLOADS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "downloads_join_contained",
                DOWNLOADS_JOIN_CONTAINED);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "show_notifications",
                SHOW_NOTIFICATIONS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "show_notifications/#",
                SHOW_NOTIFICATIONS_INTERNAL_ID);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_rubrics",
                TELEPROJECT_RUBRICS);
        sUriMatcher.addURI(Contract.AUTHORITY,
                "teleproject_rubrics/#",
                TELEPROJECT_RUBRICS_INTERNAL_ID);
    }

    /**
     * Owns the schema. onCreate builds every table in its latest layout, and onUpgrade replays one
     * step per version so that an older file gains the columns and tables each version introduced.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = "DatabaseHelper";

        /**
         * When DB_VERSION is raised, SQLiteOpenHelper calls onUpgrade on existing files the next
         * time the database is opened. A new version needs both a case in onUpgrade and its
         * columns in the CREATE strings, since new installs only run onCreate.
         */
        static final String DB_NAME = "channel.one.db";
        static final int DB_VERSION = 4;

        /**
         * Fragments used to build the upgrade statements. Concatenation relies on the leading and
         * trailing spaces each fragment carries, e.g. ALTER_TABLE + name + ADD_COLUMN + column +
         * TYPE_INTEGER + DEFAULT + "0".
         */
        private static final String START_TAG = " (";
        private static final String STOP_TAG = ");";
        private static final String TYPE_TEXT = " TEXT";
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String TYPE_INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY";
        private static final String UNIQUE = " UNIQUE";
        private static final String DEFAULT = " DEFAULT ";
        private static final String NOT_NULL = " NOT NULL";
        private static final String COMMA = ", ";

        public static final String ALTER_TABLE = "ALTER TABLE ";
        public static final String ADD_COLUMN = " ADD COLUMN ";

        private static final String SQL_DELETE_TABLE_SIMPLE_SHOWS = "DROP TABLE IF EXISTS simple_shows";
        /**
         * The UNIQUE show_video_id lets replaceOrThrow in insertInTransaction replace an existing
         * row by that column as well as by _id.
         */
        private static final String SQL_CREATE_TABLE_SIMPLE_SHOWS = "CREATE TABLE simple_shows (_id INTEGER PRIMARY KEY, show_video_id INTEGER UNIQUE, show_video_name TEXT, show_video_description TEXT, show_video_image TEXT, show_video_url TEXT, show_web_url TEXT, show_video_air_date INTEGER, show_video_updated INTEGER, show_m_preroll TEXT, show_m_postroll TEXT, show_additional_info TEXT, show_download_id INTEGER);";

        private static final String SQL_DELETE_TABLE_TELEPROJECTS = "DROP TABLE IF EXISTS teleprojects";
        /**
         * teleproject_name_uppercase is listed here even though updateDbTo2 adds it, because a
         * fresh install runs only onCreate and never the upgrade steps.
         */
        private static final String SQL_CREATE_TABLE_TELEPROJECTS = "CREATE TABLE teleprojects (_id INTEGER PRIMARY KEY, teleproject_id INTEGER UNIQUE NOT NULL, teleproject_name TEXT, teleproject_name_uppercase TEXT, teleproject_description TEXT, teleproject_image TEXT, teleproject_category TEXT, teleproject_url_web TEXT, teleproject_last_updated INTEGER, teleproject_video_count INTEGER, teleproject_favorite INTEGER DEFAULT 0);";

        private static final String SQL_DELETE_TABLE_NEWS = "DROP TABLE IF EXISTS news";
        /**
         * news_id is UNIQUE NOT NULL, so an insert must carry it, and reinserting the same news_id
         * replaces the earlier row.
         */
        private static final String SQL_CREATE_TABLE_NEWS = "CREATE TABLE news (_id INTEGER PRIMARY KEY, news_id INTEGER UNIQUE NOT NULL, news_air_date INTEGER, news_view_count INTEGER, news_url TEXT, news_title TEXT, news_title_a TEXT, news_description TEXT, news_updated INTEGER, news_category TEXT, news_image TEXT, news_issues_videos TEXT, news_m_preroll TEXT, news_m_postroll TEXT, news_download_id INTEGER, news_flag_is_only_for_download INTEGER DEFAULT 0);";

        private static final String SQL_DELETE_TABLE_TELECASTS = "DROP TABLE IF EXISTS telecasts";
        private static final String SQL_CREATE_TABLE_TELECASTS = "CREATE TABLE telecasts (_id INTEGER PRIMARY KEY, telecast_title TEXT, telecast_air_date INTEGER, telecast_preview_video TEXT, telecast_preview_image TEXT, telecast_type TEXT, show_id INTEGER);";

        private static final String SQL_DELETE_TABLE_TELEPROJECT_EPISODES = "DROP TABLE IF EXISTS teleproject_episodes";
        /**
         * Holds every column that updateDbTo2, updateDbTo3 and updateDbTo4 add to episodes
         * (episode_flag_is_for_search, episode_flag_favorite, episode_rubric_id) with the same
         * defaults, so new and upgraded files match.
         */
        private static final String SQL_CREATE_TABLE_TELEPROJECT_EPISODES = "CREATE TABLE teleproject_episodes (_id INTEGER PRIMARY KEY, episode_video_id INTEGER UNIQUE, episode_video_name TEXT, episode_video_description TEXT, episode_video_image TEXT, episode_video_url TEXT, episode_video_air_date INTEGER, episode_video_updated INTEGER, episode_m_preroll TEXT, episode_m_postroll TEXT, episode_teleproject_id INTEGER, episode_teleproject_name TEXT, episode_teleproject_url TEXT, episode_web_url TEXT, episode_teleproject_view_count INTEGER, episode_flag_teleproject INTEGER, episode_flag_telecast INTEGER, episode_download_id INTEGER, episode_flag_is_for_search INTEGER DEFAULT 0, episode_flag_favorite INTEGER DEFAULT 0, episode_rubric_id INTEGER);";

        private static final String SQL_DELETE_TABLE_DOWNLOADS = "DROP TABLE IF EXISTS downloads";
        /**
         * NOT NULL on download_type, download_state and download_file_path means an insert missing
         * any of them fails in replaceOrThrow with an SQLException.
         */
        private static final String SQL_CREATE_TABLE_DOWNLOADS = "CREATE TABLE downloads (_id INTEGER PRIMARY KEY, download_type TEXT NOT NULL, download_state INTEGER NOT NULL, download_index INTEGER, download_file_path TEXT NOT NULL, download_timestamp INTEGER);";

        private static final String SQL_DELETE_TABLE_SHOW_NOTIFICATIONS = "DROP TABLE IF EXISTS show_notifications";
        /**
         * show_begin_time is UNIQUE, so inserting a second notification with the same begin time
         * replaces the earlier row through replaceOrThrow.
         */
        private static final String SQL_CREATE_TABLE_SHOW_NOTIFICATIONS = "CREATE TABLE show_notifications (_id INTEGER PRIMARY KEY, show_begin_time INTEGER UNIQUE NOT NULL, notify_before INTEGER, show_name TEXT, show_is_news INTEGER DEFAULT 0);";

        private static final String SQL_DELETE_TABLE_TELEPROJECT_RUBRICS = "DROP TABLE IF EXISTS teleproject_rubrics";
        /**
         * Used by both onCreate and updateDbTo4. rubric_id is not UNIQUE, so inserting the same
         * rubric again without its _id adds a new row instead of replacing the old one.
         */
        private static final String SQL_CREATE_TABLE_TELEPROJECT_RUBRICS = "CREATE TABLE teleproject_rubrics (_id INTEGER PRIMARY KEY, rubric_id INTEGER NOT NULL, rubric_name TEXT, rubric_teleproject_id INTEGER NOT NULL);";

        /**
         * Kept for updateDbTo4, which needs a Context to reach CacheHelper.
         */
        private final Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
        }

        /**
         * Runs only when the database file does not exist yet. It creates all eight tables
         * straight at version 4, so no upgrade step runs for a new install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE_SIMPLE_SHOWS);
            db.execSQL(SQL_CREATE_TABLE_TELEPROJECTS);
            db.execSQL(SQL_CREATE_TABLE_NEWS);
            db.execSQL(SQL_CREATE_TABLE_TELECASTS);
            db.execSQL(SQL_CREATE_TABLE_TELEPROJECT_EPISODES);
            db.execSQL(SQL_CREATE_TABLE_DOWNLOADS);
            db.execSQL(SQL_CREATE_TABLE_SHOW_NOTIFICATIONS);
            db.execSQL(SQL_CREATE_TABLE_TELEPROJECT_RUBRICS);
        }

        /**
         * Applies each step after oldVersion in order, up to newVersion. From 1 to 4 it runs
         * updateDbTo2, updateDbTo3 and then updateDbTo4; from 3 to 4 it runs only updateDbTo4.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Loggi.w(TAG, "Database will be update from version " + oldVersion + " to version " + newVersion);

            // Starting at oldVersion + 1 skips the steps the file already has, and going upward
            // rebuilds the history one version at a time.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                // A version with no case here passes through the switch without any change.
                switch (i) {
                    case 2:
                        updateDbTo2(db);
                        break;
                    case 3:
                        updateDbTo3(db);
                        break;
                    case 4:
                        updateDbTo4(db);
                        break;
                }
            }

            Loggi.w(TAG, "Database update completed.");
        }

        /**
         * Adds the uppercase name column and fills it for existing rows. It then adds the news
         * flag to notifications and the search flag to episodes, both defaulting to 0, so old rows
         * read 0.
         */
        private void updateDbTo2(SQLiteDatabase db) {
            // The column must exist before the loop below writes to it.
            db.execSQL(ALTER_TABLE + Contract.Teleprojects.TABLE_NAME + ADD_COLUMN + Contract.Teleprojects.TELEPROJECT_NAME_UPPERCASE + TYPE_TEXT);
            //updating teleprojects to add their name uppercase
            Cursor cursor = db.query(Contract.Teleprojects.TABLE_NAME,
                    new String[]{Contract.Teleprojects._ID,
                            Contract.Teleprojects.TELEPROJECT_NAME},
                    null, null, null, null, null);
            // If the table is empty, moveToFirst returns false and the loop is skipped.
            if (cursor.moveToFirst()) {
                do {
                    String teleprojectName = cursor.getString(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_NAME));

                    ContentValues cv = new ContentValues(1);
                    // toUpperCase() without an argument uses the device default locale, so the
                    // stored text follows that locale's case rules.
                    cv.put(Contract.Teleprojects.TELEPROJECT_NAME_UPPERCASE, teleprojectName.toUpperCase());

                    long id = cursor.getLong(cursor.getColumnIndex(Contract.Teleprojects._ID));
                    // The id is the row's own long _id, so the clause is built directly (e.g. _id
                    // = 5) and updates exactly that row.
                    String whereClause = Contract.Teleprojects._ID + " = " + id;

                    db.update(Contract.Teleprojects.TABLE_NAME, cv, whereClause, null);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // DEFAULT 0 fills the new column for every existing notification row.
            db.execSQL(ALTER_TABLE + Contract.ShowNotifications.TABLE_NAME + ADD_COLUMN + Contract.ShowNotifications.SHOW_NOTIFICATION_IS_NEWS + TYPE_INTEGER + DEFAULT + "0");

            db.execSQL(ALTER_TABLE + Contract.TeleprojectEpisodes.TABLE_NAME + ADD_COLUMN + Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH + TYPE_INTEGER + DEFAULT + "0");
        }

        /**
         * Adds the favorite flag to episodes, with 0 for every existing row.
         */
        private void updateDbTo3(SQLiteDatabase db) {
            db.execSQL(ALTER_TABLE + Contract.TeleprojectEpisodes.TABLE_NAME + ADD_COLUMN + Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE + TYPE_INTEGER + DEFAULT + "0");
        }

        /**
         * Creates the rubric table, adds a rubric id to episodes and stores 0 as the last
         * teleprojects update time through CacheHelper. Existing episodes get NULL in
         * episode_rubric_id because no default is given.
         */
        private void updateDbTo4(SQLiteDatabase db) {
            //creating table for teleproject rubrics
            db.execSQL(SQL_CREATE_TABLE_TELEPROJECT_RUBRICS);

            //adding rubric id to episodes table
            db.execSQL(ALTER_TABLE + Contract.TeleprojectEpisodes.TABLE_NAME +
                    ADD_COLUMN + Contract.TeleprojectEpisodes.EPISODE_RUBRIC_ID + TYPE_INTEGER);

            //resetting last teleprojects update time
            CacheHelper.saveLastTeleprojectsUpdateTime(mContext, 0L);
        }

        /**
         * Logs a warning, drops the listed tables together with their rows, and rebuilds the
         * schema through onCreate.
         */
        private void dropAndRecreateTables(SQLiteDatabase db) {
            Loggi.w(TAG, "Database will be dropped!");
            db.execSQL(SQL_DELETE_TABLE_SIMPLE_SHOWS);
            db.execSQL(SQL_DELETE_TABLE_TELEPROJECTS);
            db.execSQL(SQL_DELETE_TABLE_NEWS);
            db.execSQL(SQL_DELETE_TABLE_TELECASTS);
            db.execSQL(SQL_DELETE_TABLE_TELEPROJECT_EPISODES);
            db.execSQL(SQL_DELETE_TABLE_DOWNLOADS);
            db.execSQL(SQL_DELETE_TABLE_SHOW_NOTIFICATIONS);
            onCreate(db);
        }
    }

    /**
     * Supplies a new DatabaseHelper built with the provider's own getContext().
     */
    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(getContext());
    }

    /**
     * Resolves the URI into a table, selection, projection and sort order, then reads through the
     * readable database. It returns a cursor whose notification URI the selection has set. An
     * unknown URI throws IllegalArgumentException from the UriDependentSelection constructor
     * before the database is opened.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Loggi.v(TAG, "query, " + uri.toString());

        // Projection and sort order are passed in so that the selection can fill defaults where
        // they are null or empty.
        UriDependentSelection uriSelection = new UriDependentSelection(this, uri, projection,
                selection, selectionArgs, sortOrder);

        Loggi.v(TAG, uriSelection.getUriMatchStringForLog());

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = uriSelection.query(db);

        // Calling getCount here makes the cursor run its query before it is returned.
        Loggi.v(TAG, "cursor has " + cursor.getCount() + " rows");
        return cursor;
    }

    /**
     * Updates the rows chosen by the URI and the caller's selection, then notifies. Join URIs
     * throw IllegalStateException, because the selection marks them as query-only.
     */
    @Override
    public int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        Loggi.v(TAG, "update, " + uri.toString());

        // Writes pass no projection or sort order; only the table, selection and arguments are
        // used.
        UriDependentSelection uriSelection = new UriDependentSelection(this, uri, null, selection,
                selectionArgs, null);
        Loggi.v(TAG, uriSelection.getUriMatchStringForLog());

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // With true, the selection hands its notify URI to postNotifyUri after the update.
        int count = uriSelection.update(db, values, true);

        Loggi.v(TAG, "updated " + count + " rows");
        return count;
    }

    /**
     * Same flow as updateInTransaction, but deletes. For a whole-table URI with a null selection,
     * SQLite deletes every row in that table.
     */
    @Override
    public int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        Loggi.v(TAG, "delete, " + uri.toString());

        // An _id or id/<text> URI narrows the delete to that row, because its term is ANDed to
        // whatever selection the caller passed.
        UriDependentSelection uriSelection = new UriDependentSelection(this, uri, null, selection,
                selectionArgs, null);
        Loggi.v(TAG, uriSelection.getUriMatchStringForLog());

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = uriSelection.delete(db, true);

        Loggi.v(TAG, "deleted " + count + " rows");
        return count;
    }

    /**
     * The procedure of insertion is as follows:
     * <ol>
     * <li>either the passed {@code values} contain the entry with the column key of item's
     * identifier (SimpleShows._ID, Teleprojects._ID, etc.), or they doesn't contain it. It depends
     * on whether you want to modify the existing one or add the new one.</li>
     * <li>If the {@code values} contain the identifier, at first the database tries to replace
     * the item with that identifier.
     * <li>If the {@code values} doesn't contain the identifier or don't have item with such
     * identifier in the database, the item will be inserted as the new one.</li>
     * </ol>
     */
    @Override
    public Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        Loggi.v(TAG, "insert, " + uri.toString());

        String tableName;
        // Only whole-table URIs are accepted. An item URI such as news/7, or any join URI, falls
        // to the default branch and throws IllegalArgumentException.
        switch (sUriMatcher.match(uri)) {
            case SIMPLE_SHOWS:
                tableName = Contract.SimpleShows.TABLE_NAME;
                Loggi.v(TAG, "SIMPLE_SHOWS");
                break;
            case TELEPROJECTS:
                tableName = Contract.Teleprojects.TABLE_NAME;
                Loggi.v(TAG, "TELEPROJECTS");
                break;
            case NEWS:
                tableName = Contract.News.TABLE_NAME;
                Loggi.v(TAG, "NEWS");
                break;
            case TELECASTS:
                tableName = Contract.Telecasts.TABLE_NAME;
                Loggi.v(TAG, "TELECASTS");
                break;
            case TELEPROJECT_EPISODES:
                tableName = Contract.TeleprojectEpisodes.TABLE_NAME;
                Loggi.v(TAG, "TELEPROJECT_EPISODES");
                break;
            case DOWNLOADS:
                tableName = Contract.Downloads.TABLE_NAME;
                Loggi.v(TAG, "DOWNLOADS");
                break;
            case SHOW_NOTIFICATIONS:
                tableName = Contract.ShowNotifications.TABLE_NAME;
                Loggi.v(TAG, "SHOW_NOTIFICATIONS");
                break;
            case TELEPROJECT_RUBRICS:
                tableName = Contract.TeleprojectRubrics.TABLE_NAME;
                Loggi.v(TAG, "TELEPROJECT_RUBRICS");
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // REPLACE is triggered by a clash on the UNIQUE columns (show_video_id, teleproject_id,
        // news_id, episode_video_id, show_begin_time) as well as on _id. The clashing row is
        // deleted and the new one inserted, so columns missing from values come back as their
        // defaults, not the old values. Without an _id, the new row gets a fresh one. A failure
        // throws SQLException instead of returning -1.
        long rowID = db.replaceOrThrow(tableName, null, values);
        // The notification goes out for the collection URI that was passed in, not for the row URI
        // built next.
        postNotifyUri(uri);
        // Appending the row id gives the _id form. For example, rowID 7 on <authority>/news gives
        // <authority>/news/7, which the matcher maps to NEWS_INTERNAL_ID.
        Uri resultUri = ContentUris.withAppendedId(uri, rowID);

        Loggi.v(TAG, "inserted, " + resultUri);
        return resultUri;
    }

    /**
     * Returns CONTENT_TYPE for whole-table and join URIs, and CONTENT_ITEM_TYPE for either
     * single-row form. The id/<text> form and the numeric _id form of one table share the item
     * type.
     */
    @Override
    public String getType(Uri uri) {
        Loggi.v(TAG, "getType, " + uri.toString());

        String contentType;
        switch (sUriMatcher.match(uri)) {
            case SIMPLE_SHOWS:
                contentType = Contract.SimpleShows.CONTENT_TYPE;
                break;
            case SIMPLE_SHOWS_ID:
            case SIMPLE_SHOWS_INTERNAL_ID:
                contentType = Contract.SimpleShows.CONTENT_ITEM_TYPE;
                break;
            case SIMPLE_SHOWS_JOIN_DOWNLOADS:
                contentType = Contract.SimpleShowsJoinDownloads.CONTENT_TYPE;
                break;
            case SIMPLE_SHOWS_JOIN_DOWNLOADS_ID:
            case SIMPLE_SHOWS_JOIN_DOWNLOADS_INTERNAL_ID:
                contentType = Contract.SimpleShowsJoinDownloads.CONTENT_ITEM_TYPE;
                break;
            case TELEPROJECTS:
                contentType = Contract.Teleprojects.CONTENT_TYPE;
                break;
            case TELEPROJECTS_ID:
            case TELEPROJECTS_INTERNAL_ID:
                contentType = Contract.Teleprojects.CONTENT_ITEM_TYPE;
                break;
            case NEWS:
                contentType = Contract.News.CONTENT_TYPE;
                break;
            case NEWS_ID:
            case NEWS_INTERNAL_ID:
                contentType = Contract.News.CONTENT_ITEM_TYPE;
                break;
            case NEWS_JOIN_DOWNLOADS:
                contentType = Contract.NewsJoinDownloads.CONTENT_TYPE;
                break;
            case NEWS_JOIN_DOWNLOADS_ID:
            case NEWS_JOIN_DOWNLOADS_INTERNAL_ID:
                contentType = Contract.NewsJoinDownloads.CONTENT_ITEM_TYPE;
                break;
            case TELECASTS:
                contentType = Contract.Telecasts.CONTENT_TYPE;
                break;
            case TELECASTS_INTERNAL_ID:
                contentType = Contract.Telecasts.CONTENT_ITEM_TYPE;
                break;
            case TELECASTS_JOIN_THE_OBJECTS:
                contentType = Contract.TelecastsJoinTheObjects.CONTENT_TYPE;
                break;
            case TELEPROJECT_EPISODES:
                contentType = Contract.TeleprojectEpisodes.CONTENT_TYPE;
                break;
            case TELEPROJECT_EPISODES_ID:
            case TELEPROJECT_EPISODES_INTERNAL_ID:
                contentType = Contract.TeleprojectEpisodes.CONTENT_ITEM_TYPE;
                break;
            case TELEPROJECT_EPISODES_JOIN_DOWNLOADS:
                contentType = Contract.TeleprojectEpisodesJoinDownloads.CONTENT_TYPE;
                break;
            case TELEPROJECT_EPISODES_JOIN_DOWNLOADS_ID:
            case TELEPROJECT_EPISODES_JOIN_DOWNLOADS_INTERNAL_ID:
                contentType = Contract.TeleprojectEpisodesJoinDownloads.CONTENT_ITEM_TYPE;
                break;
            case DOWNLOADS:
                contentType = Contract.Downloads.CONTENT_TYPE;
                break;
            case DOWNLOADS_INTERNAL_ID:
                contentType = Contract.Downloads.CONTENT_ITEM_TYPE;
                break;
            case DOWNLOADS_JOIN_CONTAINED:
                contentType = Contract.DownloadsJoinContained.CONTENT_TYPE;
                break;
            case SHOW_NOTIFICATIONS:
                contentType = Contract.ShowNotifications.CONTENT_TYPE;
                break;
            case SHOW_NOTIFICATIONS_INTERNAL_ID:
                contentType = Contract.ShowNotifications.CONTENT_ITEM_TYPE;
                break;
            case TELEPROJECT_RUBRICS:
                contentType = Contract.TeleprojectRubrics.CONTENT_TYPE;
                break;
            case TELEPROJECT_RUBRICS_INTERNAL_ID:
                contentType = Contract.TeleprojectRubrics.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return contentType;
    }

    /**
     * Holds one request's table, projection, selection, arguments and sort order after the URI has
     * adjusted them, and runs the matching SQLite call. The provider builds a new instance for
     * every query, update and delete.
     */
    private static class UriDependentSelection {
        private String mTableName;
        private String[] mProjection;
        private String mSelection;
        private String[] mSelectionArgs;
        private String mSortOrder;
        /**
         * The URI passed to setNotificationUri and postNotifyUri. It is the request URI, except on
         * join matches, where it becomes the authority root.
         */
        private Uri mNotifyUri;

        /**
         * Set by every join match; update and delete refuse to run while it is true.
         */
        private boolean mIsOnlyForQuery = false;
        private String mUriMatchStringForLog = "";
        /**
         * Provides the Context for the cursor's content resolver and the postNotifyUri call after
         * writes.
         */
        private SQLiteContentProvider mProvider;
        /**
         * Kept only for the messages of the exceptions thrown in update and delete.
         */
        private Uri mUri;

        /**
         * Every field must be assigned before modifyFieldsByUriMatching runs. That method appends
         * to the caller's selection and fills projection and sort order only where the caller left
         * them empty.
         */
        public UriDependentSelection(SQLiteContentProvider provider, Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {
            mProvider = provider;
            mUri = uri;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mProjection = projection;
            mSortOrder = sortOrder;
            mNotifyUri = uri;
            modifyFieldsByUriMatching(uri);
        }

        private void modifyFieldsByUriMatching(Uri uri) {
            // An unknown URI throws IllegalArgumentException here, so every instance that gets
            // constructed has a table name.
            switch (sUriMatcher.match(uri)) {
                case SIMPLE_SHOWS:
                    mTableName = Contract.SimpleShows.TABLE_NAME;
                    // Whole-table matches use the contract's default order only when the caller
                    // passed a null or empty sort order.
                    setDefaultSortOrderIfNone(Contract.SimpleShows.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "SIMPLE_SHOWS";
                    break;
                case SIMPLE_SHOWS_ID:
                    mTableName = Contract.SimpleShows.TABLE_NAME;
                    // The id/<text> value is quoted with sqlEscapeString (e.g. 42 becomes '42',
                    // and ab'c becomes 'ab''c') and then ANDed to any selection from the caller.
                    // The column's INTEGER affinity lets SQLite compare '42' as a number.
                    // String.valueOf turns a null id into the text null.
                    String simpleShowIdWildcard = Contract.SimpleShows.getSimpleShowId(uri);
                    appendSelection("show_video_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(simpleShowIdWildcard)));
                    mUriMatchStringForLog = "SIMPLE_SHOWS_ID, " + simpleShowIdWildcard;
                    break;
                case SIMPLE_SHOWS_INTERNAL_ID:
                    mTableName = Contract.SimpleShows.TABLE_NAME;
                    // '#' only matches digits, so the last segment can go into the clause
                    // unquoted; e.g. simple_shows/12 adds _id = 12.
                    String simpleShowInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + simpleShowInternalId);
                    mUriMatchStringForLog = "SIMPLE_SHOWS_INTERNAL_ID, " + simpleShowInternalId;
                    break;
                case SIMPLE_SHOWS_JOIN_DOWNLOADS:
                    // Join matches are read-only and notify on the authority root.
                    // setNotificationUri also observes descendant URIs, so a notification for any
                    // table URI under the authority refreshes a cursor on the joined view.
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.SimpleShowsJoinDownloads.TABLE_NAME;
                    // Only a null projection is replaced by the join's default; an explicit
                    // projection from the caller is used as is.
                    setDefaultProjectionIfNone(Contract.SimpleShowsJoinDownloads.DEFAULT_PROJECTION);
                    setDefaultSortOrderIfNone(Contract.SimpleShowsJoinDownloads.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "SIMPLE_SHOWS_JOIN_DOWNLOADS";
                    break;
                case SIMPLE_SHOWS_JOIN_DOWNLOADS_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.SimpleShowsJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.SimpleShowsJoinDownloads.DEFAULT_PROJECTION);
                    // The single-row join forms set no default sort order; only the whole-view
                    // form gets one.
                    String simpleShowJoinDownloadsIdWildcard = Contract.SimpleShowsJoinDownloads.getSimpleShowId(uri);
                    appendSelection("show_video_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(simpleShowJoinDownloadsIdWildcard)));
                    mUriMatchStringForLog = "SIMPLE_SHOWS_JOIN_DOWNLOADS_ID, " + simpleShowJoinDownloadsIdWildcard;
                    break;
                case SIMPLE_SHOWS_JOIN_DOWNLOADS_INTERNAL_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.SimpleShowsJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.SimpleShowsJoinDownloads.DEFAULT_PROJECTION);
                    String simpleShowJoinDownloadsInternalId = uri.getLastPathSegment();
                    appendSelection("simple_shows._id = " + simpleShowJoinDownloadsInternalId); //qualified with the table name, as both joined tables have _id
                    mUriMatchStringForLog = "SIMPLE_SHOWS_JOIN_DOWNLOADS_INTERNAL_ID, " + simpleShowJoinDownloadsInternalId;
                    break;
                case TELEPROJECTS:
                    mTableName = Contract.Teleprojects.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.Teleprojects.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "TELEPROJECTS";
                    break;
                case TELEPROJECTS_ID:
                    mTableName = Contract.Teleprojects.TABLE_NAME;
                    String teleprojectIdWildcard = Contract.Teleprojects.getTeleprojectId(uri);
                    appendSelection("teleproject_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(teleprojectIdWildcard)));
                    mUriMatchStringForLog = "TELEPROJECTS_ID, " + teleprojectIdWildcard;
                    break;
                case TELEPROJECTS_INTERNAL_ID:
                    mTableName = Contract.Teleprojects.TABLE_NAME;
                    String teleprojectInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + teleprojectInternalId);
                    mUriMatchStringForLog = "TELEPROJECTS_INTERNAL_ID, " + teleprojectInternalId;
                    break;
                case NEWS:
                    mTableName = Contract.News.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.News.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "NEWS";
                    break;
                case NEWS_ID:
                    mTableName = Contract.News.TABLE_NAME;
                    String newsIdWildcard = Contract.News.getNewsId(uri);
                    appendSelection("news_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(newsIdWildcard)));
                    mUriMatchStringForLog = "NEWS_ID, " + newsIdWildcard;
                    break;
                case NEWS_INTERNAL_ID:
                    mTableName = Contract.News.TABLE_NAME;
                    String newsInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + newsInternalId);
                    mUriMatchStringForLog = "NEWS_INTERNAL_ID, " + newsInternalId;
                    break;
                case NEWS_JOIN_DOWNLOADS:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.NewsJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.NewsJoinDownloads.DEFAULT_PROJECTION);
                    setDefaultSortOrderIfNone(Contract.NewsJoinDownloads.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "NEWS_JOIN_DOWNLOADS";
                    break;
                case NEWS_JOIN_DOWNLOADS_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.NewsJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.NewsJoinDownloads.DEFAULT_PROJECTION);
                    String newsJoinDownloadsIdWildcard = Contract.NewsJoinDownloads.getNewsId(uri);
                    appendSelection("news_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(newsJoinDownloadsIdWildcard)));
                    mUriMatchStringForLog = "NEWS_JOIN_DOWNLOADS_ID, " + newsJoinDownloadsIdWildcard;
                    break;
                case NEWS_JOIN_DOWNLOADS_INTERNAL_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.NewsJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.NewsJoinDownloads.DEFAULT_PROJECTION);
                    String newsJoinDownloadsInternalId = uri.getLastPathSegment();
                    appendSelection("news._id = " + newsJoinDownloadsInternalId); //qualified with the table name, as both joined tables have _id
                    mUriMatchStringForLog = "NEWS_JOIN_DOWNLOADS_INTERNAL_ID, " + newsJoinDownloadsInternalId;
                    break;
                case TELECASTS:
                    mTableName = Contract.Telecasts.TABLE_NAME;
                    // Same effect as setDefaultSortOrderIfNone, written inline.
                    if (TextUtils.isEmpty(mSortOrder)) mSortOrder = Contract.Telecasts.DEFAULT_SORT_ORDER;
                    mUriMatchStringForLog = "TELECASTS";
                    break;
                case TELECASTS_INTERNAL_ID:
                    mTableName = Contract.Telecasts.TABLE_NAME;
                    String telecastInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + telecastInternalId);
                    mUriMatchStringForLog = "TELECASTS_INTERNAL_ID, " + telecastInternalId;
                    break;
                case TELECASTS_JOIN_THE_OBJECTS:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.TelecastsJoinTheObjects.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.TelecastsJoinTheObjects.DEFAULT_PROJECTION);
                    setDefaultSortOrderIfNone(Contract.TelecastsJoinTheObjects.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "TELECASTS_JOIN_THE_OBJECTS";
                    break;
                case TELEPROJECT_EPISODES:
                    mTableName = Contract.TeleprojectEpisodes.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.TeleprojectEpisodes.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES";
                    break;
                case TELEPROJECT_EPISODES_ID:
                    mTableName = Contract.TeleprojectEpisodes.TABLE_NAME;
                    String teleprojectEpisodeIdWildcard = Contract.TeleprojectEpisodes.getTeleprojectEpisodeId(uri);
                    appendSelection("episode_video_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(teleprojectEpisodeIdWildcard)));
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES_ID, " + teleprojectEpisodeIdWildcard;
                    break;
                case TELEPROJECT_EPISODES_INTERNAL_ID:
                    mTableName = Contract.TeleprojectEpisodes.TABLE_NAME;
                    String teleprojectEpisodeInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + teleprojectEpisodeInternalId);
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES_INTERNAL_ID, " + teleprojectEpisodeInternalId;
                    break;
                case TELEPROJECT_EPISODES_JOIN_DOWNLOADS:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.TeleprojectEpisodesJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.TeleprojectEpisodesJoinDownloads.DEFAULT_PROJECTION);
                    setDefaultSortOrderIfNone(Contract.TeleprojectEpisodesJoinDownloads.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES_JOIN_DOWNLOADS";
                    break;
                case TELEPROJECT_EPISODES_JOIN_DOWNLOADS_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.TeleprojectEpisodesJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.TeleprojectEpisodesJoinDownloads.DEFAULT_PROJECTION);
                    String teleprojectEpisodeJoinDownloadsIdWildcard = Contract.TeleprojectEpisodesJoinDownloads.getTeleprojectEpisodeId(uri);
                    appendSelection("episode_video_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(teleprojectEpisodeJoinDownloadsIdWildcard)));
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES_JOIN_DOWNLOADS_ID, " + teleprojectEpisodeJoinDownloadsIdWildcard;
                    break;
                case TELEPROJECT_EPISODES_JOIN_DOWNLOADS_INTERNAL_ID:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.TeleprojectEpisodesJoinDownloads.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.TeleprojectEpisodesJoinDownloads.DEFAULT_PROJECTION);
                    String teleprojectEpisodeJoinDownloadsInternalId = uri.getLastPathSegment();
                    appendSelection("teleproject_episodes._id = " + teleprojectEpisodeJoinDownloadsInternalId); //qualified with the table name, as both joined tables have _id
                    mUriMatchStringForLog = "TELEPROJECT_EPISODES_JOIN_DOWNLOADS_INTERNAL_ID, " + teleprojectEpisodeJoinDownloadsInternalId;
                    break;
                case DOWNLOADS:
                    mTableName = Contract.Downloads.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.Downloads.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "DOWNLOADS";
                    break;
                case DOWNLOADS_INTERNAL_ID:
                    mTableName = Contract.Downloads.TABLE_NAME;
                    String downloadInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + downloadInternalId);
                    mUriMatchStringForLog = "DOWNLOADS_INTERNAL_ID, " + downloadInternalId;
                    break;
                case DOWNLOADS_JOIN_CONTAINED:
                    mIsOnlyForQuery = true;
                    mNotifyUri = Uri.parse(Contract.SCHEME + Contract.AUTHORITY);
                    mTableName = Contract.DownloadsJoinContained.TABLE_NAME;
                    setDefaultProjectionIfNone(Contract.DownloadsJoinContained.DEFAULT_PROJECTION);
                    setDefaultSortOrderIfNone(Contract.DownloadsJoinContained.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "DOWNLOADS_JOIN_CONTAINED";
                    break;
                case SHOW_NOTIFICATIONS:
                    mTableName = Contract.ShowNotifications.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.ShowNotifications.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "SHOW_NOTIFICATIONS";
                    break;
                case SHOW_NOTIFICATIONS_INTERNAL_ID:
                    mTableName = Contract.ShowNotifications.TABLE_NAME;
                    String showNotificationInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + showNotificationInternalId);
                    mUriMatchStringForLog = "SHOW_NOTIFICATIONS_INTERNAL_ID, " + showNotificationInternalId;
                    break;
                case TELEPROJECT_RUBRICS:
                    mTableName = Contract.TeleprojectRubrics.TABLE_NAME;
                    setDefaultSortOrderIfNone(Contract.TeleprojectRubrics.DEFAULT_SORT_ORDER);
                    mUriMatchStringForLog = "TELEPROJECT_RUBRICS";
                    break;
                case TELEPROJECT_RUBRICS_INTERNAL_ID:
                    mTableName = Contract.TeleprojectRubrics.TABLE_NAME;
                    String rubricInternalId = uri.getLastPathSegment();
                    appendSelection("_id = " + rubricInternalId);
                    mUriMatchStringForLog = "TELEPROJECT_RUBRICS_INTERNAL_ID, " + rubricInternalId;
                    break;
                default:
                    throw new IllegalArgumentException("No match found for passed URI: " + uri);
            }
        }

        /**
         * concatenateWhere wraps both parts in parentheses and joins them with AND. A caller
         * selection "news_flag_is_only_for_download = 0" plus "_id = 5" gives
         * "(news_flag_is_only_for_download = 0) AND (_id = 5)". If either part is empty, the other
         * is returned alone.
         */
        private void appendSelection(String selection) {
            mSelection = DatabaseUtils.concatenateWhere(mSelection, selection);
        }

        private void setDefaultSortOrderIfNone(String defaultSortOrder) {
            // TextUtils.isEmpty treats null and an empty string alike, so either one gets the
            // default.
            if (TextUtils.isEmpty(mSortOrder))
                mSortOrder = defaultSortOrder;
        }

        private void setDefaultProjectionIfNone(String[] defaultProjection) {
            // Only null counts as missing here; an empty array is passed on unchanged.
            if (mProjection == null)
                mProjection = defaultProjection;
        }

        public Uri getNotifyUri() {
            return mNotifyUri;
        }

        public String getUriMatchStringForLog() {
            return mUriMatchStringForLog;
        }

        public boolean isOnlyForQuery() {
            return mIsOnlyForQuery;
        }

        /**
         * Group-by and having are always null. The cursor is registered on mNotifyUri through the
         * content resolver of the provider's Context.
         */
        public Cursor query(SQLiteDatabase database) {
            Cursor cursor = database.query(mTableName, mProjection, mSelection, mSelectionArgs, null, null, mSortOrder);
            cursor.setNotificationUri(mProvider.getContext().getContentResolver(), mNotifyUri);
            return cursor;
        }

        /**
         * For join matches, throws IllegalStateException before touching the database. Otherwise
         * it returns SQLite's count of changed rows and, when shouldNotify is set, hands
         * mNotifyUri to postNotifyUri even if the count is 0.
         */
        public int update(SQLiteDatabase database, ContentValues values, boolean shouldNotify) {
            if (mIsOnlyForQuery)
                throw new IllegalStateException("Can't perform update using contained uri " + mUri);
            int count = database.update(mTableName, values, mSelection, mSelectionArgs);
            if (shouldNotify)
                mProvider.postNotifyUri(mNotifyUri);
            return count;
        }

        /**
         * Mirrors update: join matches throw before any SQL runs, and the notification is sent
         * even when no row was deleted.
         */
        public int delete(SQLiteDatabase database, boolean shouldNotify) {
            if (mIsOnlyForQuery)
                throw new IllegalStateException("Can't perform delete using contained uri " + mUri);
            int count = database.delete(mTableName, mSelection, mSelectionArgs);
            if (shouldNotify)
                mProvider.postNotifyUri(mNotifyUri);
            return count;
        }
    }
}
