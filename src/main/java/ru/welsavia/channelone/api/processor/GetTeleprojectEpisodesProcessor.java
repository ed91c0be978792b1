/*
 * Downloads one page of a teleproject's episodes and writes it to the content provider in a single
 * batch, optionally replacing the teleproject's rubrics first. The constructors fix the page, and
 * a null boundary date means the first page. process builds rubric operations and fetches
 * episodes. Only if episodes arrived does it queue the rubric replacement, the first-page cleanup
 * and the per-episode inserts, then apply them all with one applyBatch call. Inserts reuse flags
 * and download ids read from existing rows, and back references repoint teleproject telecasts to
 * re-inserted episodes.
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

import retrofit.RetrofitError;

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.TeleprojectEpisode;
import ru.welsavia.channelone.api.model.TeleprojectRubric;
import ru.welsavia.channelone.api.response.TeleprojectEpisodesResponse;
import ru.welsavia.channelone.api.response.TeleprojectRubricsResponse;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

public class GetTeleprojectEpisodesProcessor extends BaseProcessor {

    private static final String TAG = "GetTeleprojectEpisodesProcessor";

    private static final int DEFAULT_LIMIT = 20;

    /**
     * Upper air-date bound sent to the API in UTC ISO form. Null selects the first page, which
     * also triggers the rubric refresh and the cleanup of stored episodes.
     */
    private String mAirDateStr;
    private int mLimit;
    /**
     * Passed to the episode request as is and may be null.
     */
    private Integer mRubricId;
    /**
     * Used in both API calls and concatenated into the delete selections for rubrics and episodes.
     */
    private int mTeleprojectId;

    /**
     * First page with the default limit of 20.
     */
    public GetTeleprojectEpisodesProcessor(int teleprojectId, Integer rubricId) {
        this(teleprojectId, null, DEFAULT_LIMIT, rubricId);
    }

    public GetTeleprojectEpisodesProcessor(int teleprojectId, Date beforeBoundaryDate,
                                           Integer rubricId) {
        this(teleprojectId, beforeBoundaryDate, DEFAULT_LIMIT, rubricId);
    }

    public GetTeleprojectEpisodesProcessor(int teleprojectId, Date beforeBoundaryDate,
                                           int limit, Integer rubricId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, the epoch instant formats as 1970-01-01T00:00:00.000+0000, since Z in UTC
        // yields +0000.
        mAirDateStr = (beforeBoundaryDate == null) ? null : sdf.format(beforeBoundaryDate);
        mLimit = limit;
        mRubricId = rubricId;
        mTeleprojectId = teleprojectId;

        Loggi.v(TAG, "New GetTeleprojectEpisodesProcessor. teleprojectId = "
                + teleprojectId + " [" + mAirDateStr + "-" + limit + "]");
    }

    @Override
    protected Report process(Context context, ProgressListener progressListener)
            throws RetrofitError {

        Report report;
        ArrayList<ContentProviderOperation> rubricsOperations = new ArrayList<>();

        //Rubrics are refreshed only when loading the first page, except for the normal flavor
        if (!BuildConfig.FLAVOR.equals("normal") && mAirDateStr == null) {
            TeleprojectRubricsResponse rubricsResponse = ApiHolder.CHANNEL_ONE_API
                    .getTeleprojectRubricList(mTeleprojectId);

            // If the rubric request returns nothing usable, no rubric operations are queued and
            // the stored rubrics stay as they are, while episodes still load.
            if (rubricsResponse != null && rubricsResponse.getRubrics() != null) {
                //Delete rubrics for current teleproject
                rubricsOperations.add(ContentProviderOperation
                        .newDelete(Contract.TeleprojectRubrics.CONTENT_URI)
                        .withSelection("rubric_teleproject_id = " + mTeleprojectId, null)
                        .build());
                // The delete queued just before clears this teleproject's rubrics, so the
                // downloaded list replaces them; an empty list leaves the teleproject with no
                // rubrics.
                for (TeleprojectRubric rubric : rubricsResponse.getRubrics()) {
                    ContentValues cv = ContentHelper.createTeleprojectRubricContentValues(mTeleprojectId, rubric);
                    rubricsOperations.add(ContentProviderOperation
                            .newInsert(Contract.TeleprojectRubrics.CONTENT_URI)
                            .withValues(cv)
                            .build());
                }
            }
        }

        // Requested whatever happened to the rubrics; the fourth argument is always null here.
        TeleprojectEpisodesResponse episodesListResponse = ApiHolder.CHANNEL_ONE_API
                .getTeleprojectEpisodesList(mTeleprojectId, mAirDateStr, mLimit, null, mRubricId);

        // Rubric operations are applied only inside this branch, so if episodes fail to load, the
        // rubric changes queued above are dropped.
        if (episodesListResponse != null && episodesListResponse.getTeleprojectEpisodes() != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            //Store rubrics operations to perform firstly
            if (!rubricsOperations.isEmpty()) {
                // Queued ahead of everything else, and the back-reference indices taken later from
                // operations.size() already include them.
                operations.addAll(rubricsOperations);
            }

            // Later pages only add episodes; stored ones are removed only when reloading from the
            // top.
            if (mAirDateStr == null) {
                //Add operations to delete from provider allowed on deletion Teleproject episodes
                addDeleteAllowedEpisodesFromProviderOperations(operations);
            }

            //Add insert new downloaded teleproject episodes
            addInsertEpisodesToProviderOperations(context, episodesListResponse.getTeleprojectEpisodes(),
                    operations);

            //Perform all actions above to provider
            try {
                // One call applies the rubric, delete, update, insert and repoint operations in
                // queue order.
                context.getContentResolver().applyBatch(
                        Contract.AUTHORITY,
                        operations);
                Loggi.v(TAG, "Done inserting teleprojectEpisodes.");
            } catch (RemoteException | OperationApplicationException err) {
                Loggi.e(TAG, "Error performing operation while inserting teleprojectEpisodes to the provider.", err);
                return Report.newErrorReport(
                        ProcessError.newError(context.getString(R.string.error_cant_get_teleproject_episodes), -1));
            }

            // The count is of episodes received from the API, not of operations or changed rows.
            report = Report.newSuccessReport(episodesListResponse.getTeleprojectEpisodes().size());
        } else {
            // A null response and a null episode list both end here with the episode loading
            // message.
            report = Report.newErrorReport(
                    ProcessError.newError(context.getString(R.string.error_cant_get_teleproject_episodes), -1));
        }

        return report;
    }

    /**
     * Adding operations to delete from provider allowed on deletion Teleproject episodes
     * @param operations arraylist with operations
     */
    private void addDeleteAllowedEpisodesFromProviderOperations(ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding operations to delete allowed teleproject episodes from provider.");

        // The delete spares episodes on the schedule, favorites, downloaded ones and those of
        // other teleprojects. The update that follows clears the flag on this teleproject's
        // remaining episodes. The inserts below set it back for the episodes downloaded now.
        operations.add(ContentProviderOperation.newDelete(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withSelection("episode_flag_telecast != 1"
                        + " AND " + "episode_flag_favorite != 1"
                        + " AND " + "episode_download_id IS NULL"
                        + " AND " + "episode_teleproject_id = " + mTeleprojectId, null)
                .build());
        // Queued after the delete and before the inserts, so it acts only on surviving rows and
        // cannot clear the flag that the new inserts set to true.
        operations.add(ContentProviderOperation.newUpdate(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withSelection("episode_flag_teleproject = 1 AND episode_teleproject_id = ?",
                        new String[]{String.valueOf(mTeleprojectId)})
                .withValue(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT, 0)
                .build());

        Loggi.v(TAG, "Done adding delete operations.");
    }

    /**
     * Add operations to insert new downloaded Teleproject episodes
     * @param teleprojectEpisodes list with downloaded episodes
     * @param operations arraylist with operations
     */
    private void addInsertEpisodesToProviderOperations(Context context, List<TeleprojectEpisode> teleprojectEpisodes,
                                                       ArrayList<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding insert operations for " + teleprojectEpisodes.size() + " new Teleproject Episodes.");

        int countAdded = 0;

        for (int i = 0; i < teleprojectEpisodes.size(); i++) {
            TeleprojectEpisode teleprojectEpisode = teleprojectEpisodes.get(i);
            // Read while the batch is being built, before any of it runs, so on the first page it
            // still sees rows that the queued delete will remove.
            ContentValues currentEpisodeContentValues = getCurrentEpisodeContentValues(context, teleprojectEpisode.getVideoId());

            //Internal id of the existing synchronized episode, if any
            Long currentInternalId = currentEpisodeContentValues.getAsLong(Contract.TeleprojectEpisodes._ID);
            // The teleproject flag is set to true, while the telecast flag, download id, search
            // flag and favorite flag come from the stored row's values, or from an empty set when
            // no row exists.
            operations.add(ContentProviderOperation.newInsert(Contract.TeleprojectEpisodes.CONTENT_URI)
                    .withValues(ContentHelper.createTeleprojectEpisodeContentValues(teleprojectEpisode,
                            true,
                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST),
                            currentEpisodeContentValues.getAsInteger(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID),
                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH),
                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE))
                    ).build());
            // If the episode was already stored, teleproject telecasts pointing at its old _id are
            // repointed (other telecasts' show_id is a simple_shows row id).
            // They get the row id returned by the insert just added, at index operations.size() -
            // 1.
            if (currentInternalId != null) {
                Loggi.v(TAG, "currentInternalId = " + currentInternalId);
                // For example, with six operations queued before this episode's insert, the insert
                // sits at index 6 and the size becomes 7, so this update takes the id of the row
                // created by operation 6.
                operations.add(ContentProviderOperation.newUpdate(Contract.Telecasts.CONTENT_URI)
                        .withSelection("show_id = " + currentInternalId + " AND telecast_type = 'teleproject'", null)
                        .withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID, operations.size() - 1)
                        .build());
            }
            // Counts episodes, so the repoint updates are not included.
            countAdded++;
        }

        Loggi.v(TAG, "Added " + countAdded + " insert operations for " + teleprojectEpisodes.size() + " Teleproject Episodes.");
    }

    @Override
    public String getSubTag() {
        // For teleproject 7 on the first page with the default limit this yields 7_null_20; the
        // rubric id is not part of it.
        return mTeleprojectId + "_" + mAirDateStr + "_" + mLimit;
    }

    /**
     * Returns the stored episode row for this video id as ContentValues, or an empty set when no
     * row matches, in which case getAsLong and getAsInteger give null.
     */
    private ContentValues getCurrentEpisodeContentValues(Context context, Integer id) {
        ContentValues contentValues = new ContentValues();

        Cursor cursor = context.getContentResolver().query(
                Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(id),
                null,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
        }
        cursor.close();

        return contentValues;
    }

}
