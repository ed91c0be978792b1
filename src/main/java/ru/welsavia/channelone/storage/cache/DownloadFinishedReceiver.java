/*
 * Forwards DownloadManager's completion broadcast to VideoCacheHelper.onDownloadFinished, which
 * checks the download's status and marks its row.
 */
package ru.welsavia.channelone.storage.cache;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears DownloadManager report a finished download and marks its row done.
 */
public class DownloadFinishedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; an intent without the id extra passes -1.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            VideoCacheHelper.onDownloadFinished(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    }
}
