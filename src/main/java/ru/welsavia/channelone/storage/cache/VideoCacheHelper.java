/*
 * Ties DownloadManager downloads to content provider rows. downloadShowOnDisk enqueues the file,
 * inserts an in-progress downloads row and links the owner row to it; onDownloadFinished later
 * marks that row downloaded. cancelLoading and removeSavedFile both end in removeDownload, which
 * deletes the downloads row and clears the owner's link. getOwnerUri picks the owner row by table
 * name, so only the three known tables are accepted.
 */
package ru.welsavia.channelone.storage.cache;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;

/**
 * Downloads of news, shows and episodes: DownloadManager fetches the file, a downloads row keeps its
 * state (in progress, then done) and the owner row ("news", "simple_shows" or
 * "teleproject_episodes", found by its server id) links to that row.
 */
public final class VideoCacheHelper {

    private VideoCacheHelper() {
    }

    public static void downloadShowOnDisk(Context context, String url, String tableName, int itemId, String title) {
        Uri uri = Uri.parse(url);
        // Prefixing the table and id keeps files of different owners apart even when their URLs
        // end alike: table T, id 7 and a path ending "clip.mp4" give "T_7_clip.mp4".
        String fileName = tableName + "_" + itemId + "_" + uri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, fileName);
        // The returned id is saved in the downloads row; onDownloadFinished matches rows by it,
        // and callers pass it back to cancelLoading.
        long downloadIndex = getDownloadManager(context).enqueue(request);
        // Rebuilds the same path DownloadManager was told to write to, so the row records where
        // the file will end up.
        String filePath = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName).getAbsolutePath();

        ContentResolver resolver = context.getContentResolver();
        // The new row's id is read back from the URI that insert returns, then written into the
        // owner row as its link.
        Uri downloadUri = resolver.insert(Contract.Downloads.CONTENT_URI, ContentHelper.createDownloadContentValues(tableName,
                Contract.Downloads.STATE_DOWNLOADING_IN_PROGRESS, downloadIndex, filePath, System.currentTimeMillis()));
        // An unknown table name makes getOwnerUri throw here, after the enqueue and the insert
        // above have already run.
        resolver.update(getOwnerUri(tableName, itemId),
                ContentHelper.createDownloadLinkContentValues(tableName, ContentUris.parseId(downloadUri)), null, null);
    }

    public static void cancelLoading(Context context, int downloadLink, Long downloadIndex, String tableName, int itemId) {
        // With a null index, DownloadManager is left alone, but the row and the link are still
        // removed.
        if (downloadIndex != null) {
            getDownloadManager(context).remove(downloadIndex);
        }
        removeDownload(context, downloadLink, tableName, itemId);
    }

    public static void removeSavedFile(Context context, int downloadLink, String filePath, String tableName, int itemId) {
        // The row and the link are removed whether or not the file delete succeeds.
        if (filePath != null) {
            new File(filePath).delete();
        }
        removeDownload(context, downloadLink, tableName, itemId);
    }

    /**
     * DownloadManager reports a download finished: when it succeeded, its row is done.
     */
    public static void onDownloadFinished(Context context, long downloadIndex) {
        // Looks the download up by its id; an empty cursor or any status other than successful
        // leaves the row in progress.
        Cursor cursor = getDownloadManager(context).query(new DownloadManager.Query().setFilterById(downloadIndex));
        boolean isSuccessful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        if (isSuccessful) {
            // Matches on DOWNLOAD_INDEX, the DownloadManager id stored at enqueue, because that id
            // is all the broadcast carries.
            context.getContentResolver().update(Contract.Downloads.CONTENT_URI,
                    ContentHelper.createDownloadStateValues(Contract.Downloads.STATE_DOWNLOADED),
                    Contract.Downloads.DOWNLOAD_INDEX + " = ?", new String[]{String.valueOf(downloadIndex)});
        }
    }

    private static void removeDownload(Context context, int downloadLink, String tableName, int itemId) {
        ContentResolver resolver = context.getContentResolver();
        // downloadLink is the id of the downloads row that the owner row points to.
        resolver.delete(ContentUris.withAppendedId(Contract.Downloads.CONTENT_URI, downloadLink), null, null);
        // A null link clears the reference that downloadShowOnDisk set on the owner row.
        resolver.update(getOwnerUri(tableName, itemId), ContentHelper.createDownloadLinkContentValues(tableName, null), null, null);
    }

    private static Uri getOwnerUri(String tableName, int itemId) {
        // A switch on a String needs a non-null value; a null tableName throws
        // NullPointerException.
        switch (tableName) {
            case Contract.News.TABLE_NAME:
                return Contract.News.buildNewsUri(itemId);
            case Contract.SimpleShows.TABLE_NAME:
                return Contract.SimpleShows.buildSimpleShowUri(itemId);
            case Contract.TeleprojectEpisodes.TABLE_NAME:
                return Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(itemId);
            default:
                throw new IllegalArgumentException("No table found tableName: " + tableName);
        }
    }

    private static DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
