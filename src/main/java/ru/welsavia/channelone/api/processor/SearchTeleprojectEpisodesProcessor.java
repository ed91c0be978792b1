/*
 * Runs one page of an episode search within a teleproject and stores the results in the provider,
 * flagged as search results. A static tag shared by every instance holds the teleproject ID and
 * search text of the latest search that started. Each processor writes its own tag there when it
 * starts, then checks it again before each provider batch. It returns a cancel report if a
 * different search has replaced the tag in the meantime. A request without a date clears earlier
 * search state both before the network call and again at the head of the insert batch. A request
 * with a date adds to the stored results. Each inserted episode keeps the telecast, teleproject,
 * download and favorite state of the stored row with the same video ID. Teleproject telecasts that
 * pointed at that row are repointed to the new insert.
 */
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
import java.util.concurrent.atomic.AtomicReference;

import retrofit.RetrofitError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.TeleprojectEpisode;
import ru.welsavia.channelone.api.response.TeleprojectEpisodesResponse;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

public class SearchTeleprojectEpisodesProcessor extends BaseProcessor {

    /**
     * The page size used by the two shorter constructors.
     */
    public static final int DEFAULT_ITEM_COUNT_IN_PAGE = 20;
    private static final String TAG = SearchTeleprojectEpisodesProcessor.class.getSimpleName();

    /**
     * Static, so one value is shared by every instance and thread. The atomic reference makes each
     * set and get visible across threads, but it does not lock the check-then-write steps in
     * process.
     */
    private static final AtomicReference<String> sCurrentSearchTag = new AtomicReference<String>("");

    private final String mAirDateStr;
    private final int mLimit;
    private final int mTeleprojectId;
    private final String mSearchText;
    private final String mSearchTag;

    public SearchTeleprojectEpisodesProcessor(String searchText, int teleprojectId) {
        this(searchText, teleprojectId, null, DEFAULT_ITEM_COUNT_IN_PAGE);
    }

    public SearchTeleprojectEpisodesProcessor(String searchText, int teleprojectId, Date beforeDate) {
        this(searchText, teleprojectId, beforeDate, DEFAULT_ITEM_COUNT_IN_PAGE);
    }

    public SearchTeleprojectEpisodesProcessor(String searchText, int teleprojectId, Date beforeDate, int limit) {
        // The formatter's zone is UTC, so the Z pattern always prints +0000, and the time carries
        // milliseconds.
        SimpleDateFormat airDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        airDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A null date marks a first page. In process it decides whether earlier search results are
        // cleared.
        mAirDateStr = beforeDate == null ? null : airDateFormat.format(beforeDate);
        mLimit = limit;
        mTeleprojectId = teleprojectId;
        mSearchText = searchText;
        // The tag holds only the teleproject ID and search text, e.g. teleproject 7 and "news"
        // give "7/news". Later pages of the same search share the tag, so they do not cancel each
        // other, while a new text or teleproject does.
        mSearchTag = teleprojectId + "/" + mSearchText;

        Loggi.v(TAG, "New instance: teleprojectId = " + teleprojectId + " [" + mAirDateStr + "-" + limit + "] search text = " + mSearchText);
    }

    public String getSearchTag() {
        return mSearchTag;
    }

    /**
     * True only while no instance with a different tag has started process since this one did.
     */
    private boolean checkValidSearchRequest() {
        return mSearchTag.equals(sCurrentSearchTag.get());
    }


    public String getAirDateStr() {
        return mAirDateStr;
    }

    @Override
    protected Report process(final Context context, ProgressListener progressListener) throws RetrofitError {

        // Setting the tag here is what cancels any older search still running. The check just
        // below fails only if another thread changed the tag between these two lines.
        sCurrentSearchTag.set(getSearchTag());

        Report report;
        if (checkValidSearchRequest()) {

            //pre delete old search results
            try {
                // For a request with a date this list stays empty, and applying it changes
                // nothing.
                final ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();
                if (null == mAirDateStr) {
                    addDeleteAllowedEpisodesFromProviderOperations(deleteOperations);
                }

                // check that the search tag is up to date
                if (!checkValidSearchRequest()) {
                    return Report.newCancelReport();
                }

                // A failure here is only logged, and the search still goes on to the network
                // request.
                context.getContentResolver().applyBatch(Contract.AUTHORITY, deleteOperations);
                Loggi.v(TAG, "Done deleting teleproject episodes (for search).");
            } catch (RemoteException | OperationApplicationException e) {
                Loggi.e(TAG, "Error performing operation while deleting teleproject episodes (for search) to the provider.", e);
            }


            // network request
            TeleprojectEpisodesResponse episodesResponse = ApiHolder.CHANNEL_ONE_API.getTeleprojectEpisodesList(mTeleprojectId, mAirDateStr, mLimit, mSearchText, null);
            if (episodesResponse != null && episodesResponse.getTeleprojectEpisodes() != null) {
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // The same clearing is repeated in the insert batch, so it runs just before the
                // new rows are written, in the same batch.
                if (null == mAirDateStr) {
                    addDeleteAllowedEpisodesFromProviderOperations(operations);
                }
                addInsertEpisodesToProviderOperations(context, episodesResponse.getTeleprojectEpisodes(), operations);
                try {
                    // check that the search tag is up to date
                    if (!checkValidSearchRequest()) {
                        return Report.newCancelReport();
                    }

                    context.getContentResolver().applyBatch(Contract.AUTHORITY, operations);

                    Loggi.v(TAG, "Done inserting teleproject episodes (for search).");
                } catch (RemoteException | OperationApplicationException e) {
                    Loggi.e(TAG, "Error performing operation while inserting teleproject episodes (for search) to the provider.", e);
                    return Report.newErrorReport(ProcessError.newError(context.getString(R.string.error_cant_get_teleproject_episodes), -1));
                }
                // The count is the number of episodes returned, not the number of provider
                // operations.
                report = Report.newSuccessReport(episodesResponse.getTeleprojectEpisodes().size());
            } else {
                report = Report.newErrorReport(ProcessError.newError(context.getString(R.string.error_cant_get_teleproject_episodes), -1));
            }
        } else {    // new request already in queue
            report = Report.newCancelReport();
        }
        return report;
    }

    @Override
    public String getSubTag() {
        // Unlike the search tag, this includes the date and the limit, so each page of one search
        // gives a distinct sub-tag.
        return mTeleprojectId + "_" + mAirDateStr + "_" + mLimit + "_" + mSearchTag;
    }

    /**
     * The delete removes only rows whose sole flag is the search flag. The update has no selection
     * and then clears the search flag on every remaining episode. The order matters: if the update
     * ran first, no row would match the delete.
     */
    private void addDeleteAllowedEpisodesFromProviderOperations(ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding operations to delete allowed teleproject episodes (for search) from provider.");

        // operation set delete teleproject episodes flagged as for search if they are not flagged for other reasons
        operations.add(ContentProviderOperation.newDelete(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withSelection("episode_flag_telecast = 0"
                        + " AND episode_flag_teleproject = 0"
                        + " AND episode_download_id IS NULL"
                        + " AND episode_flag_favorite = 0"
                        + " AND episode_flag_is_for_search = 1 ", null)
                .build());

        // set not is_for_search all other episodes
        operations.add(ContentProviderOperation.newUpdate(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withValue(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH, false)
                .build());

        Loggi.v(TAG, "Done adding delete operations.");
    }

    /**
     * Builds one insert per returned episode, plus one telecast update when an episode is already
     * stored. The provider query for the stored row runs now, while the batch is being built, not
     * when it is applied.
     */
    private static void addInsertEpisodesToProviderOperations(Context context, List<TeleprojectEpisode> episodes, ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding insert operations for " + episodes.size() + " new Teleproject Episodes.");

        int insertedEpisodesCount = 0;
        for (int i = 0; i < episodes.size(); i++) {
            TeleprojectEpisode teleprojectEpisode = episodes.get(i);

            // if the current episode stored in provider already then save its flags and local ID to update it
            ContentValues currentEpisodeContentValues = getCurrentEpisodeContentValues(context, teleprojectEpisode.getVideoId());
            // Null when no stored row has this video ID, in which case no telecast update is
            // added.
            Long currentEpisodeInternalId = currentEpisodeContentValues.getAsLong(Contract.TeleprojectEpisodes._ID);

            Boolean isTeleprojectEpisode = ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues, Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT);
            Boolean isTelecastEpisode = ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues, Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST);
            Integer currentEpisodeDownloadId = currentEpisodeContentValues.getAsInteger(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID);
            Boolean isEpisodeFavorite = ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues, Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE);

            ContentValues teleprojectEpisodeContentValues = ContentHelper.createTeleprojectEpisodeContentValues(teleprojectEpisode,
                    isTeleprojectEpisode,
                    isTelecastEpisode,
                    currentEpisodeDownloadId,
                    true,   // episode is episode from search result, so its flag is_for_search is true
                    isEpisodeFavorite
            );
            // This row carries the stored row's flags and download ID, so a search does not clear
            // state set by other screens.
            operations.add(ContentProviderOperation.newInsert(Contract.TeleprojectEpisodes.CONTENT_URI).withValues(teleprojectEpisodeContentValues).build());

            // update release's associated episode ID
            if (null != currentEpisodeInternalId) {
                // The back reference points at the insert added just above. That insert is at
                // index size - 1, because the list has not grown since it was added.
                Loggi.v(TAG, "currentInternalId = " + currentEpisodeInternalId);
                // Teleproject telecasts that pointed at the old internal id are repointed to the id
                // returned by the insert just added, at index size - 1.
                operations.add(ContentProviderOperation.newUpdate(Contract.Telecasts.CONTENT_URI)
                        .withSelection("show_id = " + currentEpisodeInternalId + " AND telecast_type = 'teleproject'", null)
                        .withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID, operations.size() - 1)
                        .build());
            }

            // Incremented for every episode, so the logged count always equals episodes.size().
            insertedEpisodesCount++;
        }
        Loggi.v(TAG, "Added " + insertedEpisodesCount + " insert operations for " + episodes.size() + " Teleproject Episodes.");
    }

    /**
     * get current teleproject episode to allow update gracefully when insert episodes to provider
     *
     * @param context
     * @param episodeId episode Id
     * @return ContentValues of exist episode
     */
    private static ContentValues getCurrentEpisodeContentValues(Context context, Integer episodeId) {
        ContentValues cv = new ContentValues();
        // One provider query per episode, addressed by the episode's video ID.
        Cursor currentEpisodeCursor = context.getContentResolver().query(Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(episodeId), null, null, null, null);
        // With no matching row, cv stays empty, and every getAs lookup on it returns null.
        if (currentEpisodeCursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(currentEpisodeCursor, cv);
        }
        currentEpisodeCursor.close();
        return cv;
    }
}
