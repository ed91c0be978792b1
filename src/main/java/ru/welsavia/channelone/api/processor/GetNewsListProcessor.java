package ru.welsavia.channelone.api.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;

import solletia.hunky.core.ProcessError;
import solletia.hunky.core.Report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.RetrofitError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.News;
import ru.welsavia.channelone.api.response.NewsResponse;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

/**
 * This processor allows to download new News from CO API and to save it to our provider
 */
public class GetNewsListProcessor extends BaseProcessor {

    private static final String TAG = "GetNewsListProcessor";

    private static final int DEFAULT_LIMIT = 20;

    private String mAirDateStr;
    private int mLimit;

    /**
     * Download new news with default limit
     */
    public GetNewsListProcessor() {
        this(null, DEFAULT_LIMIT);
    }

    /**
     * Download new news with default limit before {@param beforeBoundaryDate}
     */
    public GetNewsListProcessor(Date beforeBoundaryDate) {
        this(beforeBoundaryDate, DEFAULT_LIMIT);
    }

    /**
     * Download {@param limit} new news before {@param beforeBoundaryDate}
     */
    public GetNewsListProcessor(Date beforeBoundaryDate, int limit) {
        // The boundary is sent in UTC with milliseconds and a numeric offset, e.g.
        // 2015-03-01T12:00:00.000+0000. A null date leaves mAirDateStr null, which requests the
        // newest page.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        mAirDateStr = (beforeBoundaryDate == null) ? null : sdf.format(beforeBoundaryDate);

        mLimit = limit;

        Loggi.v(TAG, "New GetNewsListProcessor. [" + mAirDateStr + "-" + mLimit + "]");
    }

    @Override
    protected Report process(Context context, ProgressListener progressListener)
            throws RetrofitError {
        Report report;
        //Download news from API
        NewsResponse newsResponse = ApiHolder.CHANNEL_ONE_API.getNewsList(mAirDateStr, mLimit);

        if (newsResponse != null && newsResponse.getNews() != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            //Add operations to delete from provider downloaded not accessible for downloading news
            if(mAirDateStr == null) {
                // Only a first-page load (no boundary date) clears stored news. Loading older
                // pages keeps what earlier pages stored.
                addDeleteAllNotSavedNewsFromProviderOperations(operations);
            }

            //Add insert new downloaded news operations
            addInsertNewsToProviderOperations(context, newsResponse.getNews(), operations);

            //Perform all of the operations above to provider
            try {
                context.getContentResolver().applyBatch(
                        Contract.AUTHORITY,
                        operations);
                Loggi.v(TAG, "Done inserting news.");
            } catch (RemoteException | OperationApplicationException err) {
                Loggi.e(TAG, "Error performing operation while inserting news to the provider.", err);
                return Report.newErrorReport(
                        ProcessError.newError(context.getString(R.string.loading_error_message), -1));
            }

            // The success report carries the number of news received, which is 0 for an empty
            // list.
            report = Report.newSuccessReport(newsResponse.getNews().size());
        } else {
            // A null response or null list is reported as a network error with no message.
            report = Report.newErrorReport(ProcessError.newNetworkError(null, -1));
        }

        return report;
    }

    /**
     * Add operations to delete from provider all downloaded not accessible for downloading news
     * @param operations arraylist with operations
     */
    private void addDeleteAllNotSavedNewsFromProviderOperations(ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding operations to delete all not saved news from provider.");

        // Rows with a download id survive the delete. The update has no selection, so it flags
        // every row left after the delete; the inserts later in the same batch supply their own
        // values.
        operations.add(ContentProviderOperation.newDelete(Contract.News.CONTENT_URI)
                .withSelection("news_download_id IS NULL", null)
                .build());
        operations.add(ContentProviderOperation.newUpdate(Contract.News.CONTENT_URI)
                .withValue(Contract.News.NEWS_FLAG_IS_ONLY_FOR_DOWNLOAD, true)
                .build());

        Loggi.v(TAG, "Done adding delete operations.");
    }

    /**
     * Add insert new downloaded news operations
     * @param newsToInsert list with downloaded news
     * @param operations   arraylist with operations
     */
    private void addInsertNewsToProviderOperations(Context context, List<News> newsToInsert,
                                                   ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding insert operations for " + newsToInsert.size() + " new News.");

        int countAdded = 0;

        for (int i = 0; i < newsToInsert.size(); i++) {
            News news = newsToInsert.get(i);
            // The stored row is read only to carry its download id into the new values. With no
            // stored row the values are empty and getAsInteger yields null.
            ContentValues currentCV = getCurrentNewsContentValues(context, news.getId());
            operations.add(ContentProviderOperation.newInsert(Contract.News.CONTENT_URI)
                    .withValues(ContentHelper.createNewsContentValues(news,
                                    currentCV.getAsInteger(Contract.News.NEWS_DOWNLOAD_ID),
                                    false)
                    ).build());

            countAdded++;
        }

        Loggi.v(TAG, "Added " + countAdded + " insert operations for " + newsToInsert.size() + " News.");
    }

    /**
     * Get news by Id from provider if exist
     * @param id news id
     * @return ContentValue with content news
     */
    private ContentValues getCurrentNewsContentValues(Context context, Integer id) {
        ContentValues cv = new ContentValues();
        Cursor cursor = context.getContentResolver()
                .query(Contract.News.buildNewsUri(id), null, null, null, null);
        // Returns empty values when the provider has no news with this id.
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
        }
        cursor.close();

        return cv;
    }

    @Override
    public String getSubTag() {
        // Identifies the request by boundary and limit, e.g. "null_20" for the first default page.
        return mAirDateStr + "_" + mLimit;
    }

}
