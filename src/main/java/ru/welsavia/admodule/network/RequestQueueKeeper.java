/*
 * Gives the whole process one lazily built Volley queue through the enum's single constant;
 * addRequestToQueue goes through getRequestQueue, so the first call of either one creates the
 * queue.
 */
package ru.welsavia.admodule.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The ad module's one Volley request queue, made on first use with the application context.
 */
public enum RequestQueueKeeper {
    INSTANCE;

    private RequestQueue mRequestQueue;

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            // The queue keeps only the application context, so it outlives any activity passed in;
            // the context of later calls is ignored.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void addRequestToQueue(Context context, Request<?> request) {
        getRequestQueue(context).add(request);
    }
}
