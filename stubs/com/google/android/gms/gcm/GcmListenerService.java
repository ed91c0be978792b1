/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm is not served): a
 * Service that hands each delivered intent's sender ("from") and data bundle to onMessageReceived,
 * on a worker thread as GCM does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                String from = data.getString("from");
                data.remove("from");
                // Every intent reaches onMessageReceived here, whatever its message type; the real
                // GcmListenerService hands deleted-message and send events to their own callbacks.
                onMessageReceived(from, data);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
