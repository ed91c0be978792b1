/*
 * Tests how the push listener service turns incoming messages into notifications, how MainActivity
 * routes the data of a tapped notification, and that launching the app registers the device token
 * with the stub server. Each push starts a new MyGcmListenerService with a RECEIVE intent;
 * awaitNotification waits for exactly one notification, checks its text and target, and cancels
 * it, so the next push in the same test can be awaited the same way. A video push needs its
 * episode stored: the service loads it first and shows nothing if the payload is malformed or the
 * load fails.
 */
package ru.welsavia.channelone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.concurrent.Callable;

import ru.welsavia.channelone.api.processor.GetTeleprojectEpisodesProcessor;
import solletia.hunky.core.HunkyManager;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.MainActivity;
import ru.welsavia.channelone.ui.ShowInfoActivity;
import ru.welsavia.channelone.ui.TeleprojectEpisodesActivity;
import ru.welsavia.channelone.ui.VideoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String data) {
        // The intent as GCM delivers it: the message extra becomes the notification text, and the
        // data extra is the JSON payload, or null to send none.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890").putExtra("message", "Новый выпуск").putExtra("data", data);
        // A new service instance per push, created and given a single command with start id 1.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The notification that the push became, with the data it hands to MainActivity.
     */
    private String awaitNotification() {
        idleUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one, since the previous notification was cancelled; a push that notified
                // twice would never meet this and time out.
                return shadowOf(notifications()).size() == 1;
            }
        });
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Новый выпуск", shadowOf(notification).getContentText().toString());
        // The intent a tap would start; it must open MainActivity, which routes by the data extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Cleared so the next awaitNotification counts from zero again.
        notifications().cancelAll();
        return opens.getStringExtra("data");
    }

    private boolean isStored(int videoId) {
        // Queries the single-episode URI; a count of 1 means the row for this video exists.
        Cursor cursor = mApp.getContentResolver().query(Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(videoId), null, null, null, null);
        boolean isStored = cursor.getCount() == 1;
        cursor.close();
        return isStored;
    }

    @Test
    public void eachPayloadBecomesANotification() {
        push("{\"live\":\"1\"}");
        assertEquals("{\"live\":\"1\"}", awaitNotification());
        push("{\"project\":\"5856\"}");
        assertEquals("{\"project\":\"5856\"}", awaitNotification());
        // A push with no data still notifies, and its notification carries no data.
        push(null);
        assertNull(awaitNotification());

        // The video push below names project 5856 and video 70001; loading that project first
        // stores the episode beforehand.
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        push("{\"video\":\"5856/70001\"}");
        assertEquals("{\"video\":\"5856/70001\"}", awaitNotification());
    }

    @Test
    public void aVideoNotStoredIsLoadedBeforeItsNotification() {
        // Precondition: the episode is not in the database yet.
        assertTrue(!isStored(70031));
        push("{\"video\":\"6001/70031\"}");

        // The notification comes only after the service has stored the episode, which the next
        // line checks.
        assertEquals("{\"video\":\"6001/70031\"}", awaitNotification());
        assertTrue(isStored(70031));
    }

    @Test
    public void aMalformedPayloadOrAFailedLoadShowsNothing() {
        // Truncated JSON, then a video value without the project/video form: neither may notify.
        push("{\"video\":");
        push("{\"video\":\"70001\"}");
        // Nothing should happen, so there is no event to wait on; settle waits a fixed time
        // instead.
        settle();
        assertEquals(0, shadowOf(notifications()).size());

        // Project 7104 is unknown to the server: its load fails, and a later load of another
        // project notifies nothing for it.
        StubApi.Events load = new StubApi.Events(new GetTeleprojectEpisodesProcessor(7104, null, 100, null));
        // Registered before the push, so it sees the load that the push starts, matched by the
        // processor's tag.
        HunkyManager.getInstance().registerServiceCallbackListener(load);
        push("{\"video\":\"7104/88031\"}");
        // The listener unregisters itself on end, so it does not outlive this test.
        load.awaitEnd();
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        settle();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aTappedNotificationLeadsToItsContent() {
        assertEquals(VideoActivity.class.getName(), openedBy("{\"live\":\"1\"}"));
        assertEquals(TeleprojectEpisodesActivity.class.getName(), openedBy("{\"project\":\"5856\"}"));
        StubApi.run(new GetTeleprojectEpisodesProcessor(5856, null));
        assertEquals(ShowInfoActivity.class.getName(), openedBy("{\"video\":\"5856/70001\"}"));
        assertNull(openedBy(null));
    }

    private String openedBy(String data) {
        // data may be null; MainActivity then starts nothing, as the last assertion of the test
        // checks.
        MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class).putExtra("data", data));
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theDeviceRegistersForPush() throws Exception {
        // The hit the stub server records for the registration: the token InstanceID gives for the
        // app's sender id, sent with the device type.
        final String hit = "push deviceToken=" + InstanceID.getInstance(mApp).getToken(mApp.getString(R.string.gcm_sender_id), "GCM")
                + "&deviceType=android";
        // The server is shared across tests and may already hold this hit, so the count before
        // launch is the baseline.
        final int before = Collections.frequency(mServer.getHits(), hit);

        launch(MainActivity.class, new Intent(mApp, MainActivity.class));

        // Exactly one more: a launch registers once.
        idleUntil("the push registration", () -> Collections.frequency(mServer.getHits(), hit) == before + 1);
    }
}
