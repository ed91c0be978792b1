/*
 * Turns incoming push messages into a notification that opens MainActivity with the payload's
 * "data" string. That string is parsed as JSON; a "live" or "project" value notifies at once,
 * while a "video" value first looks up the episode in the content provider and, if it is not
 * stored, loads the project's episodes through HunkyManager and notifies only after that load
 * succeeds. Topic and direct messages are handled alike. A payload with none of these fields, a
 * video value without a "/", or one that fails to parse shows no notification.
 */
package ru.welsavia.channelone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.ProcessError;
import solletia.hunky.core.SimpleProcessListener;

import ru.welsavia.channelone.api.model.NotificationData;
import ru.welsavia.channelone.api.processor.GetTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.api.processor.SearchTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.MainActivity;
import ru.welsavia.channelone.ui.TeleprojectEpisodesActivity;
import ru.welsavia.channelone.util.Loggi;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Either string may be null; a null or empty data string skips parsing and notifies
        // directly.
        String message = data.getString("message");
        String dataString = data.getString("data");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Data: " + dataString);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        updateDataAndSendNotification(message, dataString);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *  @param message GCM message received.
     *  @param data payload passed on to MainActivity.
     */
    private void sendNotification(String message, String data) {
        // CLEAR_TOP reuses a running MainActivity, finishing activities above it, so the data
        // arrives at that instance.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives it this
        // message's data, as the notification it belongs to replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void updateDataAndSendNotification(final String message, final String data) {
        if (TextUtils.isEmpty(data)) {
            sendNotification(message, data);
        } else {
            try {
                Gson gson = new Gson();
                final NotificationData nd = gson.fromJson(data, NotificationData.class);
                if (!TextUtils.isEmpty(nd.live)) {
                    sendNotification(message, data);
                } else if (!TextUtils.isEmpty(nd.project)) {
                    sendNotification(message, data);
                } else {
                    // "video" has the form "<teleprojectId>/<videoId>"
                    if (!TextUtils.isEmpty(nd.video)) {
                        // TextUtils.split treats "/" as a pattern; "12/34" gives ["12", "34"],
                        // "12" gives one element and is skipped, and "12/34/5" uses only 12 and
                        // 34.
                        String[] split = TextUtils.split(nd.video, "/");
                        if (split.length > 1) {
                            updateTeleprojectEpisodeData(split[0], split[1], message, data);
                        }
                    }
                    Log.d("Got params", nd.toString());
                }
            } catch (Exception e) {

            }
        }
    }

    private void openTeleprojectEpisodesActivity(final int teleprojectId) {
        String projectName = null;
        ContentResolver cr = getContentResolver();
        // The id is an int, so it is put straight into the selection; only the first matching
        // row's name is used.
        String selection = "teleproject_id = " + teleprojectId;
        Cursor cursor = cr.query(Contract.Teleprojects.CONTENT_URI, null, selection, null, null);
        if (cursor.moveToFirst()) {
            projectName = cursor.getString(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_NAME));
        }
        cursor.close();
        // With no stored project name, nothing is started.
        if (projectName != null) {
            Loggi.v(TAG, "openTeleprojectEpisodesActivity: " + teleprojectId);
            Intent intent = TeleprojectEpisodesActivity.getStartIntent(teleprojectId, projectName, this);
            // NEW_TASK is required when starting an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    interface OnComplete {
        void doSomething();
    }

    private void updateTeleprojectEpisodeData(final String teleprojectId, final String videoId, final String message, final String data) {
        ContentResolver cr = getContentResolver();
        // Both values go in as arguments to the placeholders, so the strings from the push are
        // never part of the SQL text.
        String selection = "episode_teleproject_id = ? AND episode_video_id = ?";
        String[] selectionArgs = new String[]{teleprojectId, videoId};
        Cursor cursor = cr.query(Contract.TeleprojectEpisodes.CONTENT_URI, null, selection, selectionArgs, null);
        // A null cursor ends the call without any notification.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                // The episode is already stored, so the notification can go out right away.
                sendNotification(message, data);
            } else {
                // Episode is not stored yet: load the project's episodes, then notify
                cursor.close();
                int pId = -1;
                try {
                    // A non-numeric project id leaves pId at -1, so no load is started and no
                    // notification is shown.
                    pId = Integer.parseInt(teleprojectId);
                } catch (Exception e) {

                }
                if (pId >= 0) {
                    final GetTeleprojectEpisodesProcessor processor = new GetTeleprojectEpisodesProcessor(pId, null, 100, null);
                    // The listener is registered before startRequest, so it is in place when the
                    // result arrives.
                    HunkyManager.getInstance().registerServiceCallbackListener(new SimpleProcessListener<GetTeleprojectEpisodesProcessor>() {

                        @Override
                        public Class<GetTeleprojectEpisodesProcessor> getProcessorClass() {
                            return GetTeleprojectEpisodesProcessor.class;
                        }

                        // Only this push's load, by its tag: other episode loads are not its own.
                        @Override
                        public String getFilterTag() {
                            return processor.getTag();
                        }

                        @Override
                        public void onSuccess(GetTeleprojectEpisodesProcessor processor, Object result) {
                            super.onSuccess(processor, result);
                            // Unregistering on the first success or failure keeps this listener
                            // from notifying for later episode loads.
                            HunkyManager.getInstance().unregisterServiceCallbackListener(this);
                            sendNotification(message, data);
                        }

                        @Override
                        public void onFailure(GetTeleprojectEpisodesProcessor processor, ProcessError error) {
                            // A failed load unregisters without notifying, so that push shows
                            // nothing.
                            super.onFailure(processor, error);
                            HunkyManager.getInstance().unregisterServiceCallbackListener(this);
                        }
                    });
                    HunkyManager.getInstance().startRequest(processor);
                }
            }
        }
    }

    /**
     * Removes itself after its first success.
     */
    private SimpleProcessListener<SearchTeleprojectEpisodesProcessor> mSearchTeleprojectEpisodesListener = new SimpleProcessListener<SearchTeleprojectEpisodesProcessor>() {
        @Override
        public Class<SearchTeleprojectEpisodesProcessor> getProcessorClass() {
            return null;
        }

        @Override
        public void onSuccess(SearchTeleprojectEpisodesProcessor processor, Object result) {
            super.onSuccess(processor, result);
            HunkyManager.getInstance().unregisterServiceCallbackListener(this);
        }
    };
}
