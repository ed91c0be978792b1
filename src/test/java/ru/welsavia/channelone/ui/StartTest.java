/*
 * Robolectric UI tests of the app's start: the splash hand-off to the main screen with and without
 * ads, the five-day schedule and its on-air row, where each kind of telecast row leads, the about
 * screen's mail and store intents, and the optional start dialog. Each test launches an activity
 * through AppTestBase and moves the main looper on, either by fixed intervals or until a condition
 * holds. Started activities are read with shadowOf(...).getNextStartedActivity(). That call takes
 * each intent off Robolectric's queue, so successive checks on one activity see only what was
 * started since the previous check.
 */
package ru.welsavia.channelone.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.AppTestBase;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.splash.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashShowsItsAdThenOpensMain() {
        SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));

        // The two idles bracket the hand-off. Nothing is started 2.9 s after launch, and
        // MainActivity is started by 3.1 s, so moving the splash delay outside that window fails
        // this test.
        idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(Duration.ofMillis(200));

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash has called finish(), so it does not stay on the back stack under the main
        // screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashFallsBackToABannerWhenTheVideoAdFails() {
        SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // What the SDK's listener reports when the video request fails: the banner round starts.
        splash.onAdvertError();
        // The banner fails too: the splash waits out its interval and opens the main screen.
        splash.onAdvertError();

        // Both errors come before any idling, so the same 2.9 s to 3.1 s window applies as in the
        // test without them.
        idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleShowsFiveDaysWithTodaysTelecastsAndTheOneOnAir() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // The sliding tab layout's first child is the strip that holds one view per tab, so its
        // children are the day tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        assertEquals("ВЧЕРА", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("СЕГОДНЯ", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertEquals("ЗАВТРА", ((TextView) tabs.getChildAt(3)).getText().toString());
        // With five days around today, today is the middle tab at index 2, and it is the one
        // selected on launch.
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());

        RecyclerView today = awaitDay(main);
        ScheduleDayAdapter adapter = (ScheduleDayAdapter) today.getAdapter();
        // awaitDay returns only once the page holds 13 rows, so this is the row count of one
        // loaded day.
        assertEquals(13, adapter.getItemCount());
        // The last telecast that began before now is on air.
        int live = adapter.getPositionForLiveStreaming();
        assertTrue(live >= 0);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // on-air row must be on screen after loading for this line to pass.
        View liveRow = today.findViewHolderForAdapterPosition(live).itemView;
        assertEquals(View.VISIBLE, liveRow.findViewById(R.id.item_telecast_extended_layout).getVisibility());
    }

    @Test
    public void noRowIsOnAirWhileTheDaysFirstTelecastIsStillAhead() {
        // Times count from the real clock. The day runs from two hours ago to twenty hours ahead,
        // and its single telecast began an hour ago, so it is on air at position 0.
        long now = System.currentTimeMillis();
        long hour = 3600000;
        ScheduleDayAdapter adapter = new ScheduleDayAdapter(telecastsAt(now - hour), new Date(now - 2 * hour),
                new Date(now + 20 * hour), new Handler(Looper.getMainLooper()));
        assertEquals(0, adapter.getPositionForLiveStreaming());

        // The day's schedule is stored anew: its first telecast begins in an hour.
        adapter.changeCursor(telecastsAt(now + hour));
        // After the cursor change the only telecast lies an hour ahead, so no row is on air. The
        // adapter must report INVALID_POSITION rather than keep the 0 it found in the old cursor.
        assertEquals(ScheduleDayAdapter.INVALID_POSITION, adapter.getPositionForLiveStreaming());
    }

    private static MatrixCursor telecastsAt(long airDate) {
        // A one-row cursor with just the air-date column, holding epoch milliseconds as a long.
        MatrixCursor cursor = new MatrixCursor(new String[]{"telecast_air_date"});
        cursor.addRow(new Object[]{airDate});
        return cursor;
    }

    @Test
    public void aTelecastOpensItsScreen() {
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView today = awaitDay(main);

        // rowTitled only searches laid-out rows, so each telecast clicked here must be on screen
        // on today's page.
        rowTitled(today, "Новости").performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        rowTitled(today, "Зимний вокзал").performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowInfoActivity.class.getName(), show.getComponent().getClassName());
        // The show screen gets a content URI under Contract.SimpleShowsJoinDownloads, not a web
        // address.
        assertTrue(show.<android.net.Uri>getParcelableExtra("sia_extra_uri").toString()
                .startsWith(Contract.SimpleShowsJoinDownloads.CONTENT_URI.toString()));
        // It has a preview video: a promo.
        assertTrue(show.getBooleanExtra("sia_extra_promo", false));

        rowTitled(today, "Время покупок").performClick();
        // A telecast without a screen of its own only shows a toast. The null check that follows
        // proves the row click started no activity.
        assertEquals(main.getString(R.string.no_sepatate_screen_for_telecast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The play button is handled apart from the row: it starts VideoActivity even for a
        // telecast that has no screen.
        rowTitled(today, "Время покупок").findViewById(R.id.item_play_click).performClick();
        assertEquals(VideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutSendsAMailAndOpensTheStorePage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.nav_about).performClick();
        // The short idle lets the navigation click take effect before the about screen's views are
        // looked up.
        idleFor(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.about_version, "2.3.3"),
                ((TextView) main.findViewById(R.id.about_version_name)).getText().toString());

        main.findViewById(R.id.about_error_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The feedback mail goes through a chooser, so the SENDTO intent is read back out of the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.feedback_email), mail.getDataString());
        // The mail subject carries the same version name that the about screen shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("2.3.3"));

        main.findViewById(R.id.about_mention_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The rating button opens the store page of this app's own package through a market: URI.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void aStartDialogIsShownWhenTheIntentCarriesIt() {
        Intent intent = new Intent();
        // addStartDialog stores the title and the message in the intent's extras.
        BaseActivity.addStartDialog("Заголовок", "Сообщение", intent);
        launch(MainActivity.class, intent);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is shown in the Material Dialogs content view.
        assertEquals("Сообщение", ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.content)).getText().toString());

        // An intent that carries a title but no message must not open any dialog.
        Intent onlyTitle = new Intent().putExtra("ba_start_dialog_title", "Заголовок");
        // Clearing the latest dialog first stops the dialog from the launch above from answering
        // the null check below.
        ShadowDialog.reset();
        launch(MainActivity.class, onlyTitle);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Today's page, once the schedule is stored and shown.
     */
    static RecyclerView awaitDay(final MainActivity main) {
        // Polls as the looper runs until the visible page exists and holds 13 rows. today()
        // returns null until a visible day page has its view, hence the null check.
        idleUntil("today's telecasts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView today = today(main);
                return today != null && today.getAdapter().getItemCount() == 13;
            }
        });
        return recycler(today(main));
    }

    private static RecyclerView today(MainActivity main) {
        // The day pages are child fragments of the schedule fragment in main_container, and the
        // current page is the one whose user-visible hint is set. The support library's
        // getFragments() can hold null entries, hence the null check on day.
        Fragment schedule = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment day : schedule.getChildFragmentManager().getFragments()) {
            if (day != null && day.getUserVisibleHint() && day.getView() != null) {
                return (RecyclerView) day.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    static View rowTitled(RecyclerView list, String title) {
        // Only laid-out rows are children of the RecyclerView, so a title scrolled off screen is
        // not found. The first row whose title contains the text is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_telecast_title)).getText().toString().contains(title)) {
                return row;
            }
        }
        throw new AssertionError("No row " + title);
    }
}
