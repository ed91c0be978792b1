/*
 * Runs the app's API processors against the stub server through HunkyManager and checks what they
 * store, read back through the content provider: the schedule, news pages, projects with their
 * rubrics, episode pages and searches, and how failures are reported. Counts and ids come from the
 * stub data, and each processor's event list shows start, its outcome, then end. The helpers query
 * the provider directly. The search test holds a database transaction open so that two searches
 * overlap.
 */
package ru.welsavia.channelone.api.processor;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.StubApi;
import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.storage.provider.SQLiteContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProcessorsTest {

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Starts the stub server and sets the URL properties before any processor builds a client.
        StubApi.server();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
    }

    private int count(Uri uri, String selection) {
        // Queried through the resolver, so the provider's URI handling and joins apply.
        Cursor cursor = mResolver.query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private Date oldestEpisodeDate(String selection) {
        Cursor cursor = mResolver.query(Contract.TeleprojectEpisodes.CONTENT_URI, null, selection, null, null);
        // The last row is the oldest, since the provider lists episodes newest first.
        cursor.moveToLast();
        // Air dates are stored as milliseconds since the epoch.
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("episode_video_air_date")));
        cursor.close();
        return date;
    }

    @Test
    public void scheduleIsStoredWithItsShowsAndEpisodes() {
        // Nothing is cached yet, so a schedule update is due.
        assertTrue(CacheHelper.shouldUpdateSchedule(mApp));

        // The schedule processor succeeds with a null result.
        assertEquals(Arrays.asList("start", "success:null", "end"), StubApi.run(new GetScheduleProcessor()));

        Uri joined = Contract.TelecastsJoinTheObjects.CONTENT_URI;
        // The counts below add up to this total: 25 + 20 + 15 + 5 = 65.
        assertEquals(65, count(joined, null));
        assertEquals(25, count(joined, "telecast_type = 'news' AND object_video_url IS NULL"));
        assertEquals(20, count(joined, "telecast_type IN ('default', 'movie') AND object_video_url IS NOT NULL"));
        assertEquals(15, count(joined, "telecast_type = 'teleproject' AND object_video_url IS NOT NULL"));
        // "Время покупок" has no show object: stored with no show at all.
        assertEquals(5, count(joined, "telecast_type = 'default' AND show_id IS NULL"));
        // Storing the schedule records its update, so no refresh is due right after.
        assertFalse(CacheHelper.shouldUpdateSchedule(mApp));
    }

    @Test
    public void newsComeNewestFirstPageAfterPage() {
        // The first page stores 20 items; the result is the number stored.
        assertEquals(Arrays.asList("start", "success:20", "end"), StubApi.run(new GetNewsListProcessor()));
        Cursor cursor = mResolver.query(Contract.NewsJoinDownloads.CONTENT_URI, null, null, null, null);
        assertEquals(20, cursor.getCount());
        cursor.moveToFirst();
        // Newest first: the first row holds the newest id.
        assertEquals(90001, cursor.getInt(cursor.getColumnIndex("news_id")));
        cursor.moveToLast();
        Date oldest = new Date(cursor.getLong(cursor.getColumnIndex("news_air_date")));
        cursor.close();

        // Passing the oldest date asks for the page before it: 10 more, 30 stored in all.
        assertEquals(Arrays.asList("start", "success:10", "end"), StubApi.run(new GetNewsListProcessor(oldest)));
        assertEquals(30, count(Contract.News.CONTENT_URI, null));
        // 365 days before the oldest item there is nothing, so 0 items.
        assertEquals(Arrays.asList("start", "success:0", "end"),
                StubApi.run(new GetNewsListProcessor(new Date(oldest.getTime() - 365L * 24 * 3600 * 1000))));

        // A first page again replaces what older pages stored.
        StubApi.run(new GetNewsListProcessor());
        // Back to 20: the 10 older items are dropped.
        assertEquals(20, count(Contract.News.CONTENT_URI, null));
    }

    @Test
    public void projectsKeepTheirFavouriteAcrossARefresh() {
        assertEquals(Arrays.asList("start", "success:3", "end"), StubApi.run(new GetTeleprojectsProcessor()));
        assertEquals(7, count(Contract.TeleprojectRubrics.CONTENT_URI, null));
        // Marks project 6001 as favourite locally; the refresh below must keep the mark.
        mResolver.update(Contract.Teleprojects.buildTeleprojectUri(6001),
                ContentHelper.createTeleprojectFavoriteContentValues(6001, true), null, null);

        StubApi.run(new GetTeleprojectsProcessor());

        // Still 3 projects and 7 rubrics: the refresh replaces rows without duplicating them.
        assertEquals(3, count(Contract.Teleprojects.CONTENT_URI, null));
        assertEquals(1, count(Contract.Teleprojects.CONTENT_URI, "teleproject_favorite = 1 AND teleproject_id = 6001"));
        assertEquals(7, count(Contract.TeleprojectRubrics.CONTENT_URI, null));
        assertFalse(CacheHelper.shouldUpdateTeleprojects(mApp));
    }

    @Test
    public void episodesComePageByPageAndByRubric() {
        // Episodes listed under project 5856, apart from those stored for search or for telecasts.
        String listed = "episode_teleproject_id = 5856 AND episode_flag_teleproject = 1";
        assertEquals(Arrays.asList("start", "success:20", "end"),
                StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null)));
        // The first page also stores the 3 rubrics of the project.
        assertEquals(3, count(Contract.TeleprojectRubrics.CONTENT_URI, "rubric_teleproject_id = 5856"));
        assertEquals(20, count(Contract.TeleprojectEpisodes.CONTENT_URI, listed));

        assertEquals(Arrays.asList("start", "success:10", "end"),
                StubApi.run(new GetTeleprojectEpisodesProcessor(5856, oldestEpisodeDate(listed), null)));
        assertEquals(30, count(Contract.TeleprojectEpisodes.CONTENT_URI, listed));

        assertEquals(Arrays.asList("start", "success:10", "end"),
                StubApi.run(new GetTeleprojectEpisodesProcessor(5856, 12)));
        assertEquals(10, count(Contract.TeleprojectEpisodes.CONTENT_URI, listed));
        assertEquals(10, count(Contract.TeleprojectEpisodes.CONTENT_URI, listed + " AND episode_rubric_id = 12"));
    }

    /**
     * The video id of the page that each show or episode telecast opens, as the schedule opens it.
     */
    private String telecasts() {
        StringBuilder telecasts = new StringBuilder();
        // Only telecasts with a show, in _id order, so two calls compare row by row.
        Cursor cursor = mResolver.query(Contract.Telecasts.CONTENT_URI, null, "show_id IS NOT NULL", null, "_id");
        while (cursor.moveToNext()) {
            boolean isEpisode = "teleproject".equals(cursor.getString(cursor.getColumnIndex("telecast_type")));
            // Teleproject telecasts lead to an episode row and the others to a simple show row;
            // show_id is the row id appended to the joined URI.
            Cursor page = mResolver.query(ContentUris.withAppendedId(isEpisode ? Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI
                    : Contract.SimpleShowsJoinDownloads.CONTENT_URI, cursor.getLong(cursor.getColumnIndex("show_id"))), null, null, null, null);
            // A missing row appends null, so a telecast whose target row vanished changes the
            // string.
            telecasts.append(page.moveToFirst() ? page.getString(page.getColumnIndex(isEpisode ? "episode_video_id" : "show_video_id")) : null)
                    .append(' ');
            page.close();
        }
        cursor.close();
        return telecasts.toString();
    }

    @Test
    public void aProjectsEpisodesLeaveTheScheduleAndOtherProjectsAsTheyWere() {
        String listed = "episode_teleproject_id = 5856 AND episode_flag_teleproject = 1";
        StubApi.run(new GetScheduleProcessor());
        // A snapshot of where each telecast leads, taken before the other processors run.
        String schedule = telecasts();

        // Stored episodes come again: only teleproject telecasts follow them to their new rows.
        StubApi.run(new SearchTeleprojectEpisodesProcessor("Едем", 6002));
        assertEquals(schedule, telecasts());
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        assertEquals(schedule, telecasts());

        StubApi.run(new GetTeleprojectEpisodesProcessor(6001, null));
        assertEquals(schedule, telecasts());
        // Loading project 6001 leaves the 20 listed episodes of project 5856 in place.
        assertEquals(20, count(Contract.TeleprojectEpisodes.CONTENT_URI, listed));
    }

    @Test
    public void searchFindsEpisodesAndANewerSearchCancelsTheOlder() throws Exception {
        // Episodes stored for search in project 5856.
        String found = "episode_teleproject_id = 5856 AND episode_flag_is_for_search = 1";
        assertEquals(Arrays.asList("start", "success:10", "end"),
                StubApi.run(new SearchTeleprojectEpisodesProcessor("живой", 5856)));
        assertEquals(10, count(Contract.TeleprojectEpisodes.CONTENT_URI, found));

        // Both searches wait on the database while the newer one takes over the search.
        ContentProviderClient client = mResolver.acquireContentProviderClient(Contract.AUTHORITY);
        SQLiteDatabase db = ((SQLiteContentProvider) client.getLocalContentProvider())
                .getDatabaseHelper().getWritableDatabase();
        client.close();
        // While this transaction is open the searches cannot write, so both are in flight at once.
        db.beginTransaction();
        StubApi.Events older = StubApi.start(new SearchTeleprojectEpisodesProcessor("гость", 5856));
        // Sleeps rather than idles give the older search time to reach the database before the
        // newer one starts.
        Thread.sleep(300);
        StubApi.Events newer = StubApi.start(new SearchTeleprojectEpisodesProcessor("репортаж", 5856));
        Thread.sleep(300);
        // Ended without setTransactionSuccessful, so it rolls back and writes nothing; the blocked
        // searches then go on.
        db.endTransaction();
        older.awaitEnd();
        newer.awaitEnd();

        // The older search is cancelled, with neither success nor failure.
        assertEquals(Arrays.asList("start", "canceled", "end"), older.list);
        assertEquals(Arrays.asList("start", "success:10", "end"), newer.list);
        // All 10 found rows carry rubric 13, and none from the first search remain.
        assertEquals(10, count(Contract.TeleprojectEpisodes.CONTENT_URI, found + " AND episode_rubric_id = 13"));
        assertEquals(10, count(Contract.TeleprojectEpisodes.CONTENT_URI, found));
    }

    @Test
    public void failuresReachOnFailure() {
        // With the server down, the request fails at the network level.
        StubApi.stop();
        try {
            StubApi.Events down = StubApi.start(new GetNewsListProcessor());
            down.awaitEnd();
            assertEquals(Arrays.asList("start", "failure:" + mApp.getString(R.string.network_error_message), "end"),
                    down.list);
            assertTrue(down.error.isNetworkError());
        } finally {
            StubApi.restart();
        }

        // Project 1 fails to load while the server is up: a failure reported with the loading
        // error message, not as a network error.
        StubApi.Events unknownProject = StubApi.start(new GetTeleprojectEpisodesProcessor(1, null));
        unknownProject.awaitEnd();
        assertEquals(Arrays.asList("start", "failure:" + mApp.getString(R.string.loading_error_message), "end"),
                unknownProject.list);
        assertFalse(unknownProject.error.isNetworkError());
    }
}
