/*
 * Exercises the news screen and show reminders under Robolectric. Telecasts are inserted directly
 * through the content resolver, and the reminder dialog is opened from the toolbar. Outcomes are
 * then read from Contract.ShowNotifications rows, the shadow AlarmManager, toasts and posted
 * notifications. Reminder rows are waited for by polling rather than asserted at once. Other tests
 * pin date labels to GMT+3 regardless of the default zone, fire a stored alarm into a
 * notification, and send a boot broadcast that must rebuild the alarms.
 */
package ru.welsavia.channelone.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.AppTestBase;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.ShowNotificationHelper;
import ru.welsavia.channelone.util.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTestBase {

    /**
     * One minute in milliseconds. The long literal makes products such as 6 * 60 * MINUTE long
     * arithmetic, so they cannot overflow int.
     */
    private static final long MINUTE = 60 * 1000L;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Counts reminder rows that match a raw SQL selection. A null selection counts every reminder.
     */
    private int reminders(String selection) {
        Cursor cursor = mApp.getContentResolver().query(Contract.ShowNotifications.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Polls until exactly count reminders match the selection. A surplus row therefore keeps it
     * waiting, just as a missing one does.
     */
    private void awaitReminders(final String selection, final int count) {
        idleUntil(count + " reminders", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reminders(selection) == count;
            }
        });
    }

    /**
     * Inserts a telecast typed "news" with the given air time in epoch milliseconds. The reminder
     * tests pick releases from these rows.
     */
    private void addNewsTelecast(long airDate) {
        ContentValues values = new ContentValues();
        values.put("telecast_title", "Новости");
        values.put("telecast_air_date", airDate);
        values.put("telecast_type", "news");
        mApp.getContentResolver().insert(Contract.Telecasts.CONTENT_URI, values);
    }

    /**
     * The notify action is triggered only after it becomes enabled, which the test takes as the
     * releases having been loaded. The 100 ms idle then lets the dialog appear before
     * chooseInDialog is called.
     */
    private NewsActivity openNewsReminderDialog() {
        final NewsActivity news = launch(NewsActivity.class, NewsActivity.getStartIntent(mApp));
        final Toolbar toolbar = (Toolbar) news.findViewById(R.id.toolbar);
        idleUntil("the news releases", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbar.getMenu().findItem(R.id.action_notify_news).isEnabled();
            }
        });
        toolbar.getMenu().performIdentifierAction(R.id.action_notify_news, 0);
        idleFor(java.time.Duration.ofMillis(100));
        return news;
    }

    @Test
    public void newsComePageAfterPage() {
        NewsActivity news = launch(NewsActivity.class, NewsActivity.getStartIntent(mApp));
        // The header, then the first page; showing its last row loads the next one.
        awaitRows(news, R.id.fr_recycler_view, 21);
        // Reaching 31 rows means ten more arrived after the first 21.
        awaitRows(news, R.id.fr_recycler_view, 31);
    }

    @Test
    public void newsDatesAreLabelledInMoscowTimeWhateverTheDevicesZone() {
        // Current hour in GMT+3 at minute 30, with seconds and milliseconds zeroed, so the
        // expected labels are exactly HH:30.
        Calendar moscow = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
        moscow.set(Calendar.MINUTE, 30);
        moscow.set(Calendar.SECOND, 0);
        moscow.set(Calendar.MILLISECOND, 0);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to Los Angeles and restored in finally, so a failed
        // assertion cannot leak the zone into other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            // Both are today in Moscow; on the device they fall on two days.
            moscow.set(Calendar.HOUR_OF_DAY, 0);
            // 00:30 in GMT+3 is 21:30 UTC on the previous day, which is afternoon of that previous
            // day in Los Angeles. The label still reads 00:30.
            assertEquals("00:30", TimeUtils.getDateName(moscow.getTimeInMillis(), mApp));
            moscow.set(Calendar.HOUR_OF_DAY, 23);
            assertEquals("23:30", TimeUtils.getDateName(moscow.getTimeInMillis(), mApp));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aReminderOfTheNextReleaseIsStoredAndItsAlarmSet() {
        // One release starts in ten minutes and another three hours after it.
        long soon = System.currentTimeMillis() + 10 * MINUTE;
        addNewsTelecast(soon);
        addNewsTelecast(soon + 3 * 60 * MINUTE);
        openNewsReminderDialog();

        // The first choice picks the release at index 0, the one ten minutes away.
        chooseInDialog(0);
        chooseInDialog(0); // 5 minutes before

        // With a 5-minute lead the selection looks for notify_before = 300000.
        awaitReminders("show_is_news = 1 AND show_begin_time = " + soon + " AND notify_before = " + 5 * MINUTE, 1);
        assertEquals(mApp.getString(R.string.show_notification_set_toast), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm fires at soon - 300000 ms, five minutes before the release, which is still in
        // the future.
        assertEquals(soon - 5 * MINUTE, alarm.getTriggerAtMs());
    }

    @Test
    public void aReleaseAddedLaterIsOfferedOnceBesideTheOthers() {
        long soon = System.currentTimeMillis() + 10 * MINUTE;
        addNewsTelecast(soon);
        addNewsTelecast(soon + 3 * 60 * MINUTE);
        NewsActivity news = openNewsReminderDialog();
        // The telecasts change: the releases are delivered again, with the new one.
        addNewsTelecast(soon + 6 * 60 * MINUTE);
        // Lets the provider change be delivered before the dialog is opened again.
        settle();

        ((Toolbar) news.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_notify_news, 0);
        idleFor(java.time.Duration.ofMillis(100));
        // Index 2 is the release six hours out. It appears once, after the two earlier ones.
        chooseInDialog(2);
        chooseInDialog(0); // 5 minutes before

        awaitReminders("show_is_news = 1 AND show_begin_time = " + (soon + 6 * 60 * MINUTE), 1);
    }

    @Test
    public void aReminderTooLateSetsNothingAndTheLastRowRemovesThem() {
        long soon = System.currentTimeMillis() + 10 * MINUTE;
        addNewsTelecast(soon);
        // Stores a news reminder one hour ahead with a 5-minute lead. getNextScheduledAlarm then
        // removes its alarm from the shadow, so that the later peek only sees alarms set by the
        // dialog.
        new ShowNotificationHelper(mApp).setupShowNotification(soon + 60 * MINUTE, (int) (5 * MINUTE), "Новости", true);
        awaitReminders("show_is_news = 1", 1);
        alarms().getNextScheduledAlarm();
        NewsActivity news = openNewsReminderDialog();

        chooseInDialog(0);
        // Release at +10 min minus a 15-minute lead puts the trigger 5 minutes in the past. The
        // toast therefore names 15, and no alarm is scheduled.
        chooseInDialog(1); // 15 minutes before a release in 10 minutes
        assertEquals(mApp.getString(R.string.notification_wrong_time, 15), ShadowToast.getTextOfLatestToast());
        assertNull(alarms().peekNextScheduledAlarm());

        ((Toolbar) news.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_notify_news, 0);
        idleFor(java.time.Duration.ofMillis(100));
        chooseInDialog(4); // after the four releases: do not notify
        // Choosing the entry after the releases clears the stored news reminder, so no news
        // reminders remain.
        awaitReminders("show_is_news = 1", 0);
        assertEquals(mApp.getString(R.string.show_notification_removed_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAlarmPostsANotificationThatOpensTheApp() throws Exception {
        long begin = System.currentTimeMillis() + 60 * MINUTE;
        // The release begins in an hour and the reminder leads it by 15 minutes. Not a news
        // reminder, so show_is_news is 0.
        new ShowNotificationHelper(mApp).setupShowNotification(begin, (int) (15 * MINUTE), "Ночное шоу", false);
        awaitReminders(null, 1);

        // Sending the alarm's PendingIntent directly fires it without advancing the clock.
        alarms().getNextScheduledAlarm().operation.send();
        idleFor(java.time.Duration.ofMillis(100));

        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ночное шоу", shadowOf(notification).getContentTitle().toString());
        // The notification text is formatted with the lead time in minutes, here 15.
        assertEquals(mApp.getString(R.string.show_notification_text, 15), shadowOf(notification).getContentText().toString());
        // The saved intent behind the notification's content intent targets MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The reminder is spent.
        awaitReminders(null, 0);
    }

    @Test
    public void afterARebootTheStoredRemindersAreSetAgain() {
        long begin = System.currentTimeMillis() + 60 * MINUTE;
        ShowNotificationHelper helper = new ShowNotificationHelper(mApp);
        helper.setupShowNotification(begin, (int) (5 * MINUTE), "Первая", false);
        helper.setupShowNotification(begin + 60 * MINUTE, (int) (30 * MINUTE), "Вторая", false);
        awaitReminders(null, 2);
        // A reboot forgets the alarms.
        while (alarms().getNextScheduledAlarm() != null) {
            continue;
        }

        // The boot broadcast is limited to the app's package so that its own receiver handles it.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        idleFor(java.time.Duration.ofMillis(100));

        // Two alarms are rebuilt from the two stored rows. The first triggers 55 minutes ahead (60
        // minus 5), so it lies in the future.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(alarms().getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis());
    }
}
