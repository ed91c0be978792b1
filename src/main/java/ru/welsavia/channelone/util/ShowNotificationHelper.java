/*
 * Schedules reminder alarms for show start times and keeps a record of each in the
 * ShowNotifications content provider table, so the alarms can be armed again later.
 * setupShowNotification stores a row asynchronously and arms an RTC_WAKEUP alarm.
 * resetAllShowNotifications reads the stored rows back and re-arms each one. The two remove
 * methods delete rows and cancel the matching alarm. Arming and cancelling meet only through
 * createNotificationPendingIntent: its request code must come out the same both times for a cancel
 * to hit an earlier alarm.
 */
package ru.welsavia.channelone.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.Nullable;

import ru.welsavia.channelone.storage.provider.Contract;

public class ShowNotificationHelper {

    /**
     * Every news alarm uses this one request code, so a new news reminder replaces the pending one
     * instead of adding a second.
     */
    public static final int NEWS_REQUEST_CODE = -233;

    /**
     * No completion callbacks are overridden, so the async inserts and deletes run without
     * reporting back to this class.
     */
    static private class ShowNotificationsAsyncQueryHandler extends AsyncQueryHandler {
        public ShowNotificationsAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    private static final String TAG = ShowNotificationHelper.class.getSimpleName();

    private Context mContext;
    private final AlarmManager mAlarmManager;
    private ShowNotificationsAsyncQueryHandler mAsyncQueryHandler;

    public ShowNotificationHelper(Context context) {
        this.mContext = context;
        mAsyncQueryHandler = new ShowNotificationsAsyncQueryHandler(context.getContentResolver());

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    public void setupShowNotification(long showBeginTime, int notifyBeforeTime, String showName, boolean isNews) {
        // The constructor argument is only an initial capacity; four values are put in.
        ContentValues values = new ContentValues(1);
        values.put(Contract.ShowNotifications.SHOW_NOTIFICATION_SHOW_BEGIN_TIME, showBeginTime);
        values.put(Contract.ShowNotifications.SHOW_NOTIFICATION_NOTIFY_BEFORE, notifyBeforeTime);
        values.put(Contract.ShowNotifications.SHOW_NOTIFICATION_SHOW_NAME, showName);
        values.put(Contract.ShowNotifications.SHOW_NOTIFICATION_IS_NEWS, isNews);
        // The old news rows and alarm are cleared first, so at most one news reminder is stored
        // and pending. The delete is queued on the same handler before the insert below.
        if (isNews) {
            removeAllNewsNotifications();
        }
        mAsyncQueryHandler.startInsert(0, null, Contract.ShowNotifications.CONTENT_URI, values);
        // The alarm is armed at once and does not wait for the async insert to finish.
        putNotificationToAlarmManager(showBeginTime, notifyBeforeTime, showName, isNews);
    }

    public void resetAllShowNotifications() {
        // This query runs synchronously on the calling thread. Each stored row is re-armed, and
        // AlarmManager fires alarms whose time has already passed right away.
        Cursor cursor = mContext.getContentResolver().query(Contract.ShowNotifications.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long showBeginTime = cursor.getLong(cursor.getColumnIndex(Contract.ShowNotifications.SHOW_NOTIFICATION_SHOW_BEGIN_TIME));
                int notifyBeforeTime = cursor.getInt(cursor.getColumnIndex(Contract.ShowNotifications.SHOW_NOTIFICATION_NOTIFY_BEFORE));
                String showName = cursor.getString(cursor.getColumnIndex(Contract.ShowNotifications.SHOW_NOTIFICATION_SHOW_NAME));
                // The news flag is stored as an integer, and any nonzero value reads as true.
                boolean isNews = cursor.getInt(cursor.getColumnIndex(Contract.ShowNotifications.SHOW_NOTIFICATION_IS_NEWS)) != 0;
                putNotificationToAlarmManager(showBeginTime, notifyBeforeTime, showName, isNews);
            }
            cursor.close();
        }
    }

    public void removeShowNotification(long showBeginTime) {
        // The column name is written out literally here, so it must match the
        // SHOW_NOTIFICATION_SHOW_BEGIN_TIME column in Contract.
        String where = "show_begin_time = ?";
        String[] selectionArgs = {String.valueOf(showBeginTime)};
        int rowsCount = mContext.getContentResolver().delete(Contract.ShowNotifications.CONTENT_URI, where, selectionArgs);
        // The alarm is cancelled only when a row was deleted. The cancel intent carries null
        // extras, but PendingIntent matching ignores extras, so the request code (int)
        // showBeginTime is what finds the alarm.
        if (rowsCount > 0) {
            PendingIntent pendingIntent = createNotificationPendingIntent(showBeginTime, null, null, false);
            mAlarmManager.cancel(pendingIntent);
        }
    }

    public void removeAllNewsNotifications() {
        String where = "show_is_news = 1";
        mAsyncQueryHandler.startDelete(0, null, Contract.ShowNotifications.CONTENT_URI, where, null);
        // The begin time of 0 is irrelevant here, because isNews selects NEWS_REQUEST_CODE. This
        // cancel runs even if no news rows existed.
        PendingIntent pendingIntent = createNotificationPendingIntent(0, null, null, true);
        mAlarmManager.cancel(pendingIntent);
    }

    private void putNotificationToAlarmManager(long showBeginTime, int notifyBeforeTime, String showName, boolean isNews) {
        // notifyBeforeTime is in milliseconds. For example, a begin time of 1,000,000 with a
        // notify time of 600,000 gives an alarm at 400,000.
        long alarmRTCTime = showBeginTime - notifyBeforeTime;
        PendingIntent pendingIntent = createNotificationPendingIntent(showBeginTime, notifyBeforeTime, showName, isNews);
        // From KitKat on, set() may be batched and delivered late, so setExact is used to ring at
        // the stated time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmRTCTime, pendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmRTCTime, pendingIntent);
        }

        Loggi.v(TAG, "Put notification for show beginning at " + showBeginTime);
    }

    private PendingIntent createNotificationPendingIntent(long showBeginTime, @Nullable Integer notifyBeforeTime, @Nullable String showName, boolean isNews) {
        Intent intent = new Intent(ShowNotificationReceiver.ACTION_NOTIFY_ABOUT_SHOW);
        // Explicit to this app, so that its manifest receiver gets the broadcast.
        intent.setPackage(mContext.getPackageName());
        // The notify_before value is a boxed Integer and is null when the intent is built only for
        // cancelling.
        intent.putExtra("show_begin_time", showBeginTime);
        intent.putExtra("show_name", showName);
        intent.putExtra("notify_before", notifyBeforeTime);
        intent.putExtra("is_news", isNews);
        // For shows, the cast keeps the low 32 bits of the begin time. Two non-news alarms with
        // the same begin time share a request code, and FLAG_UPDATE_CURRENT then overwrites the
        // first one's extras.
        int requestId = isNews ? NEWS_REQUEST_CODE : (int)showBeginTime; // always the same request code to cancel previous news notification
        return PendingIntent.getBroadcast(mContext, requestId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
