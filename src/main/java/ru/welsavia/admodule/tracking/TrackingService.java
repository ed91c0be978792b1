/*
 * Sends a GET request for each tracking URL handed over in a start intent, one request at a time
 * and in arrival order. onStartCommand queues a holder and calls startNextTracking, which sends
 * the queue head only when no request is running and the device is online. Every response or error
 * callback clears the running flag and calls it again, and the connectivity receiver does the same
 * when the network changes, so the queue drains item by item. A finished item sends its optional
 * PendingIntent with an OK or error code and calls stopSelf with its own start id.
 */
package ru.welsavia.admodule.tracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.LinkedList;
import java.util.Queue;

import ru.welsavia.admodule.network.RequestQueueKeeper;

public class TrackingService extends Service {

    public static final String EXTRA_TRACKING_URL = "tracking_url";
    public static final String EXTRA_TRACKING_TYPE = "tracking_type";
    public static final String EXTRA_PENDING_BROADCAST = "pending_broadcast";

    /**
     * Passed as the result code to the caller's PendingIntent, so its target can tell a delivered
     * tracking from a failed one.
     */
    public static final int TRACKING_RESULT_OK = 660;
    public static final int TRACKING_RESULT_ERROR = 662;

    private static final boolean LOCAL_LOG = false;
    private static final String TAG = TrackingService.class.getSimpleName();

    private static final String REQUEST_TAG = TrackingService.class.getName();
    /**
     * With Volley's default 2500 ms timeout and multiplier 2, the timeout grows by twice itself
     * after each failure: 2500, then 7500, then 22500 ms, for three attempts in all.
     */
    private static final int REQUEST_RETRIES_COUNT = 2;
    private static final float REQUEST_BACKOFF_MULT = 2F;

    /**
     * The head is the item whose request is in flight; it is removed only when that request ends,
     * so peek and poll in the callbacks refer to that same item.
     */
    private final Queue<TrackingHolder> mTrackingQueue = new LinkedList<>();
    /**
     * Keeps at most one request running; it is cleared in both callbacks before startNextTracking
     * is called again.
     */
    private boolean mRequestIsRunning = false;
    private boolean mIsConnected = false;
    private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the starting connectivity state; a null active network counts as offline, so queued
        // items wait for the receiver.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        mIsConnected = activeNetwork != null && activeNetwork.isConnected();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops the in-flight request, so its listeners are not called after the
        // service is gone.
        unregisterReceiver(mReceiver);
        RequestQueueKeeper.INSTANCE.getRequestQueue(this).cancelAll(REQUEST_TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id travels with the item so stopSelf can later end just this start.
        TrackingHolder trackingHolder = new TrackingHolder(intent.getStringExtra(EXTRA_TRACKING_URL),
                intent.getStringExtra(EXTRA_TRACKING_TYPE),
                intent.<PendingIntent>getParcelableExtra(EXTRA_PENDING_BROADCAST),
                startId);
        mTrackingQueue.add(trackingHolder);
        startNextTracking();
        // If the process is killed, the system redelivers intents whose start ids were not yet
        // stopped, so unfinished trackings are queued again.
        return START_REDELIVER_INTENT;
    }

    private void startNextTracking() {
        if (!mTrackingQueue.isEmpty() && !mRequestIsRunning && mIsConnected) {
            mRequestIsRunning = true;
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    mTrackingQueue.peek().trackingUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mRequestIsRunning = false;
                            // The response belongs to the head item, so poll removes exactly the
                            // one that was sent.
                            TrackingHolder trackingHolder = mTrackingQueue.poll();
                            sendPendingBroadcast(trackingHolder, TRACKING_RESULT_OK);
                            // stopSelf(startId) stops the service only when this is the most
                            // recent start id, so newer queued items keep it alive.
                            stopSelf(trackingHolder.startId);
                            startNextTracking();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mRequestIsRunning = false;
                            // Errors while offline keep the item queued until connectivity
                            // returns. Online, a connection error is the host's and ends the item.
                            if (error instanceof ServerError) {
                                processError(error);
                            } else if (mIsConnected) {
                                processError(error);
                            }
                            // While offline this returns at once; the receiver restarts the drain
                            // later and the same head is requested again.
                            startNextTracking();
                        }

                        private void processError(VolleyError error) {
                            // The head is read for the log and broadcast first, then removed for
                            // its start id.
                            TrackingHolder trackingHolder = mTrackingQueue.peek();
                            Log.w(TAG, "Item can't be tracked: " + trackingHolder, error);
                            sendPendingBroadcast(trackingHolder, TRACKING_RESULT_ERROR);
                            stopSelf(mTrackingQueue.poll().startId);
                        }
                    });
            stringRequest.setTag(REQUEST_TAG);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    REQUEST_RETRIES_COUNT,
                    REQUEST_BACKOFF_MULT));
            RequestQueueKeeper.INSTANCE.addRequestToQueue(this, stringRequest);
        }
    }

    private void sendPendingBroadcast(TrackingHolder trackingHolder, int resultCode) {
        PendingIntent pendingIntent = trackingHolder.pendingBroadcast;
        // The PendingIntent is optional; without one the item only finishes silently.
        if (pendingIntent != null) {
            try {
                pendingIntent.send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                Log.e("TAG", "Pending broadcast can't be sent because it was canceled.", e);
            }
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A missing extra reads as false, so the state counts as connected unless the
                // broadcast says otherwise.
                mIsConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                startNextTracking();
            }
        }
    }

    /**
     * Keeps what one start command delivered together with the start id needed to stop it.
     */
    private static class TrackingHolder {

        public final String trackingUrl;
        public final String trackingType;
        public final PendingIntent pendingBroadcast;
        public final int startId;

        public TrackingHolder(String trackingUrl, String trackingType, PendingIntent pendingBroadcast, int startId) {
            this.trackingUrl = trackingUrl;
            this.trackingType = trackingType;
            this.pendingBroadcast = pendingBroadcast;
            this.startId = startId;
        }

        @Override
        public String toString() {
            return " type = " + trackingType + "; " +
                    "pendingBroadcast = " + pendingBroadcast + "; " +
                    "startId = " + startId;
        }
    }
}
