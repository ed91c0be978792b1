/*
 * Covers the show info page and the downloads list under Robolectric. Before each test, project
 * 5856's episodes are stored, and the page is opened on episode 70001 through its row in the
 * episodes-joined-with-downloads table. Downloads are driven through the shadow DownloadManager
 * and broadcasts. The test then reads download_state and the Downloads table, answers
 * MaterialDialog prompts, and checks the intents the page starts. Reminders, sharing, promos,
 * missing files and a recycled list holder are covered as well.
 */
package ru.welsavia.channelone.ui;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.AppTestBase;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.StubApi;
import ru.welsavia.channelone.api.processor.GetNewsListProcessor;
import ru.welsavia.channelone.api.processor.GetScheduleProcessor;
import ru.welsavia.channelone.api.processor.GetTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.storage.cache.VideoCacheHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.ShowNotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowInfoTest extends AppTestBase {

    /**
     * Video id of the episode the page tests open. The queries match it against episode_video_id.
     */
    private static final int EPISODE = 70001;

    @Before
    public void storeEpisodes() {
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
    }

    /**
     * The page is addressed by the row's _id on the joined table, not by the video id. The row is
     * looked up first and its _id appended to the joined URI.
     */
    private Uri episodeUri() {
        Cursor cursor = mApp.getContentResolver().query(Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(EPISODE), null, null, null, null);
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        cursor.close();
        return ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI, id);
    }

    private ShowInfoActivity open(Uri uri, boolean isPromo, long beginTime) {
        ShowInfoActivity page = launch(ShowInfoActivity.class, ShowInfoActivity.getStartIntent(uri, isPromo, beginTime, mApp));
        // Settles after launch so the page has loaded its row before assertions.
        settle();
        return page;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The download of the episode: its state, or null without one.
     */
    private Integer downloadState() {
        Cursor cursor = mApp.getContentResolver().query(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI, null,
                "episode_video_id = " + EPISODE, null, null);
        cursor.moveToFirst();
        // A null download_state reads as null, and a stored state as its integer.
        Integer state = cursor.isNull(cursor.getColumnIndex("download_state")) ? null : cursor.getInt(cursor.getColumnIndex("download_state"));
        cursor.close();
        return state;
    }

    private void awaitDownloadState(final Integer state) {
        idleUntil("download state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null state is compared separately, since equals cannot be called on null.
                return state == null ? downloadState() == null : state.equals(downloadState());
            }
        });
    }

    private static String dialogText() {
        // The main looper is idled so that a pending dialog is shown before its content text is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.afollestad.materialdialogs.R.id.content);
    }

    private static void answerDialog(DialogAction action) {
        // Idling before the click makes the dialog available, and idling after it runs the click's
        // work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Reads a column from the first Downloads row. The tests that use it have a single download.
     */
    private String download(String column) {
        Cursor cursor = mApp.getContentResolver().query(Contract.Downloads.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    @Test
    public void thePageShowsTheItemOrTheEmptyView() {
        ShowInfoActivity page = open(episodeUri(), false, 0);
        View root = page.getWindow().getDecorView();
        assertEquals("Выпуск 300. Гость — артист театра", text(root, R.id.show_info_title_text));
        assertFalse(text(root, R.id.show_info_date_text).isEmpty());
        // The description's first link must point to the episode's web page. Spans are read from
        // characters 0 to 200.
        URLSpan[] links = ((Spanned) ((TextView) root.findViewById(R.id.show_info_descr_text)).getText()).getSpans(0, 200, URLSpan.class);
        assertEquals("http://nightshow.test/videos/70001", links[0].getURL());
        assertEquals(View.GONE, root.findViewById(R.id.show_info_empty_view).getVisibility());

        // Row id 9999 matches no row, so the empty view is shown.
        ShowInfoActivity unknown = open(ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI, 9999), false, 0);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.show_info_empty_view).getVisibility());
    }

    @Test
    public void shareSendsTheTitleAndTheWebAddress() {
        ShowInfoActivity page = open(episodeUri(), false, 0);
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_share_show).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_share_show, 0);

        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT. Its text is
        // the title, a space, then the web address.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Выпуск 300. Гость — артист театра " + mServer.getBaseUrl() + "/web/videos/70001",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aShowNotBegunCanBeRemindedOf() {
        long begin = System.currentTimeMillis() + 60 * 60 * 1000L;
        ShowInfoActivity page = open(episodeUri(), false, begin);
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_notify, 0);
        idleFor(Duration.ofMillis(100));
        // Option 2 is a 30-minute lead, which the query below matches as notify_before = 1800000.
        chooseInDialog(2); // 30 minutes before

        idleUntil("the reminder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = mApp.getContentResolver().query(Contract.ShowNotifications.CONTENT_URI, null,
                        "show_is_news = 0 AND notify_before = 1800000", null, null);
                int count = cursor.getCount();
                cursor.close();
                return count == 1;
            }
        });
        assertEquals(mApp.getString(R.string.show_notification_set_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A show that began one second ago offers no notify item.
        ShowInfoActivity started = open(episodeUri(), false, System.currentTimeMillis() - 1000);
        assertNull(((Toolbar) started.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notify));
    }

    @Test
    public void aStoredReminderIsStillShownWhenThePageIsRecreated() {
        long begin = System.currentTimeMillis() + 60 * 60 * 1000L;
        // The reminder is stored before the page opens, so the alarm-on icon must come from stored
        // data, both at first and after recreation.
        new ShowNotificationHelper(mApp).setupShowNotification(begin, 15 * 60 * 1000, "Выпуск", false);
        ActivityController<ShowInfoActivity> page = launchController(ShowInfoActivity.class,
                ShowInfoActivity.getStartIntent(episodeUri(), false, begin, mApp));
        settle();
        assertEquals(R.drawable.ic_alarm_on_white_24dp, notifyIcon(page.get()));

        page.recreate();
        settle();
        assertEquals(R.drawable.ic_alarm_on_white_24dp, notifyIcon(page.get()));
    }

    private static int notifyIcon(ShowInfoActivity page) {
        // getCreatedFromResId shows which drawable resource the notify icon was built from.
        return shadowOf(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_notify).getIcon()).getCreatedFromResId();
    }

    @Test
    public void aDownloadIsEnqueuedFinishedAndThenPlayedFromTheFile() throws Exception {
        ShowInfoActivity page = open(episodeUri(), false, 0);
        page.findViewById(R.id.show_info_download_bt).performClick();
        answerDialog(DialogAction.POSITIVE);

        awaitDownloadState(Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS);
        assertEquals(1, downloads().getRequestCount());
        // download_index holds the id the DownloadManager gave the request, and that id is used to
        // find the request.
        long downloadIndex = Long.parseLong(download("download_index"));
        DownloadManager.Request request = downloads().getRequest(downloadIndex);
        assertEquals(mServer.getBaseUrl() + "/media/video_70001.mp4", shadowOf(request).getUri().toString());

        // Marking the shadow request successful and broadcasting completion with its id moves the
        // state to downloaded.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadIndex).setPackage(mApp.getPackageName()));
        awaitDownloadState(Contract.Downloads.STATE_DOWNLOADED);

        // The file is created at the stored path before playing. Play then passes its file URI as
        // va_video_url, instead of the streaming address.
        File file = new File(download("download_file_path"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        settle();
        page.findViewById(R.id.show_info_play_bt).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(Uri.fromFile(file).toString(), play.getStringExtra("va_video_url"));

        // Done: the button now offers to delete the file.
        page.findViewById(R.id.show_info_download_bt).performClick();
        answerDialog(DialogAction.POSITIVE);
        // Confirming deletion removes the download row and the file.
        awaitDownloadState(null);
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadInProgressCanBeCancelled() {
        ShowInfoActivity page = open(episodeUri(), false, 0);
        page.findViewById(R.id.show_info_download_bt).performClick();
        answerDialog(DialogAction.POSITIVE);
        awaitDownloadState(Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS);
        settle();

        page.findViewById(R.id.show_info_download_bt).performClick();
        // While the download is in progress, the button offers cancelling. Confirming removes both
        // the manager request and the row.
        assertEquals(mApp.getString(R.string.cancel_download_dialog_title), dialogText());
        answerDialog(DialogAction.POSITIVE);

        awaitDownloadState(null);
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void playStreamsWithoutAFileAndOffersTheDownloadAgainWhenTheFileIsGone() {
        ShowInfoActivity page = open(episodeUri(), false, 0);
        page.findViewById(R.id.show_info_play_bt).performClick();
        Intent stream = shadowOf(page).getNextStartedActivity();
        // Without a file, the play button passes both server variants joined by "#", along with
        // type 493.
        assertEquals(mServer.getBaseUrl() + "/media/video_70001.mp4#" + mServer.getBaseUrl() + "/media/video_70001.m3u8",
                stream.getStringExtra("va_video_url"));
        assertEquals(493, stream.getIntExtra("va_video_type", 0));

        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/video_70001.mp4", "teleproject_episodes", EPISODE, "Выпуск");
        // Sets every stored download's state from createDownloadStateValues(441). The wait below
        // then expects the downloaded state, though no file is ever created.
        mApp.getContentResolver().update(Contract.Downloads.CONTENT_URI,
                ru.welsavia.channelone.storage.provider.ContentHelper.createDownloadStateValues(441), null, null);
        awaitDownloadState(Contract.Downloads.STATE_DOWNLOADED);
        settle();

        page.findViewById(R.id.show_info_play_bt).performClick();
        // With the downloaded file absent, play starts nothing. The not-exist dialog appears and
        // the download row is removed.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.not_exist_file_dialog_title), dialogText());
        awaitDownloadState(null);
    }

    @Test
    public void aPromoHasNoDownload() {
        // For a promo, the download button is gone and play stays visible.
        ShowInfoActivity page = open(episodeUri(), true, 0);
        assertEquals(View.GONE, page.findViewById(R.id.show_info_download_bt).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.show_info_play_bt).getVisibility());
    }

    @Test
    public void theDownloadsListShowsEachTypeAndOffersAMissingFileAgain() {
        StubApi.run(new GetScheduleProcessor());
        StubApi.run(new GetNewsListProcessor());
        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/news.mp4", "news", 90001, null);
        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/show.mp4", "simple_shows", 5012, null);
        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/episode.mp4", "teleproject_episodes", EPISODE, null);

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.nav_downloads).performClick();
        RecyclerView list = awaitRows(main, R.id.fr_recycler_view, 4);
        // Rows 1 to 3 hold the three downloads. Their titles go through a TreeSet so that the
        // assertion does not depend on list order.
        java.util.Set<String> titles = new java.util.TreeSet<>();
        for (int i = 1; i < 4; i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.item_download_title));
        }
        assertEquals("[Выпуск 300. Гость — артист театра, Доброе утро, Погода на выходные (видео)]", titles.toString());

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_play_click).performClick();
        // The row at position 1 has no file, so play shows the not-exist dialog and the row drops
        // out, leaving three.
        assertEquals(mApp.getString(R.string.not_exist_file_dialog_title), dialogText());
        awaitRows(main, R.id.fr_recycler_view, 3);
        answerDialog(DialogAction.POSITIVE);
        awaitRows(main, R.id.fr_recycler_view, 4);
        // Confirming offers the download again and the list returns to four rows. The count of 4
        // covers the three downloads made above plus this one.
        assertEquals(4, downloads().getRequestCount());
    }

    @Test
    public void aDownloadedNewsItemPlaysWithItsAdsFromTheDownloadsListInAHolderThatShowedAnEpisode() throws Exception {
        StubApi.run(new GetNewsListProcessor());
        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/news.mp4", "news", 90001, null);
        VideoCacheHelper.downloadShowOnDisk(mApp, mServer.getBaseUrl() + "/media/episode.mp4", "teleproject_episodes", EPISODE, null);
        Cursor cursor = mApp.getContentResolver().query(Contract.Downloads.CONTENT_URI, null, null, null, null);
        // Creates a file for every stored download so that no row is treated as missing.
        while (cursor.moveToNext()) {
            File file = new File(cursor.getString(cursor.getColumnIndex("download_file_path")));
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        cursor.close();

        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.nav_downloads).performClick();
        RecyclerView list = awaitRows(main, R.id.fr_recycler_view, 3);
        // The row whose title starts with "Погода" is taken as the news item. The other of
        // positions 1 and 2 is the episode.
        int news = text(list.findViewHolderForAdapterPosition(1).itemView, R.id.item_download_title).startsWith("Погода") ? 1 : 2;
        // The list recycles the episode's holder for the news row.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(3 - news);
        list.getAdapter().onBindViewHolder(holder, news);
        holder.itemView.findViewById(R.id.item_play_click).performClick();

        Intent play = shadowOf(main).getNextStartedActivity();
        // The news play intent must carry type 492, the preroll and postroll ad URLs, and no
        // project name, even though the holder showed an episode before.
        assertEquals(492, play.getIntExtra("va_video_type", 0));
        assertEquals(mServer.getBaseUrl() + "/adfox/getCode?p1=bsmvo&p2=emwl&puid30=preroll&dl=" + mServer.getBaseUrl() + "/page",
                play.getStringExtra("va_pre_roll_url"));
        assertEquals(mServer.getBaseUrl() + "/adfox/getCode?p1=bsmvo&p2=emwl&puid30=postroll&dl=" + mServer.getBaseUrl() + "/page",
                play.getStringExtra("va_post_roll_url"));
        assertNull(play.getStringExtra("va_teleproject_name"));
    }
}
