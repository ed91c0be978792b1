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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.SimpleShow;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.api.model.TeleprojectEpisode;
import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

/**
 * This Processor replaces the telecasts in our provider with the downloaded schedule.
 */
public class GetScheduleProcessor extends BaseProcessor {

    private static final String TAG = "GetScheduleProcessor";

    @Override
    protected Report process(Context context, ProgressListener progressListener)
            throws RetrofitError {
        Report report;

        //Download schedule from API
        List<Telecast> telecastList = ApiHolder.CHANNEL_ONE_API.getSchedule();

        // An empty schedule is an error, so an empty response never wipes the stored telecasts.
        if (telecastList == null || telecastList.isEmpty()) {
            //Check downloaded schedule
            Loggi.w(TAG, "Schedule is null or empty");
            report = Report.newErrorReport(
                    ProcessError.newError(context.getString(R.string.error_cant_refresh_schedule), -1));
        } else {
            Loggi.v(TAG, "Start inserting new telecasts to the provider.");

            // Everything goes into one batch in a fixed order. Deletes and the flag reset come
            // first, then inserts. The back references used by telecast inserts are indexes into
            // this same list.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            //Add operations to delete from provider all Telecast and all objects related to it
            addDeleteAllRelatedToTelecastsOperations(operations);

            //Add insert new downloaded telecasts to operation list
            addInsertTelecastsOperations(context, telecastList, operations);

            //Apply all of the operations above to the provider
            try {
                context.getContentResolver().applyBatch(
                        Contract.AUTHORITY,
                        operations);
                Loggi.v(TAG, "Done inserting telecasts.");
            } catch (RemoteException | OperationApplicationException err) {
                Loggi.e(TAG, "Error performing operation while inserting telecasts to the provider.",
                        err);
                return Report.newErrorReport(
                        ProcessError.newError(context.getString(R.string.error_cant_refresh_schedule), -1));
            }

            //Save current time
            CacheHelper.saveLastScheduleUpdateTime(context, System.currentTimeMillis());

            // The last-update time above is stored only when applyBatch succeeded.
            report = Report.newSuccessReport(null);
        }

        return report;
    }

    /**
     * Add operations to delete from provider all Telecast and all objects related to it
     * @param operations arraylist with operations
     */
    private void addDeleteAllRelatedToTelecastsOperations(List<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding operations to delete all telecast and corresponding actions from provider.");

        // All telecasts are deleted. Simple shows survive only if downloaded.
        operations.add(ContentProviderOperation.newDelete(Contract.Telecasts.CONTENT_URI).build());
        operations.add(ContentProviderOperation.newDelete(Contract.SimpleShows.CONTENT_URI)
                .withSelection("show_download_id IS NULL", null)
                .build());
        // Episodes survive if they are in a teleproject list, downloaded or favorite. The
        // survivors then lose their telecast flag, and inserts below set it again for episodes
        // still on the schedule.
        operations.add(ContentProviderOperation.newDelete(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withSelection(
                        "episode_flag_teleproject = 0"
                        + " AND " + "episode_download_id"
                        + " IS NULL"
                        + " AND " + "episode_flag_favorite" + " != 1", null)
                .build());

        //Reset the telecast flag of the remaining episodes
        operations.add(ContentProviderOperation.newUpdate(Contract.TeleprojectEpisodes.CONTENT_URI)
                .withSelection("episode_flag_telecast = 1", null)
                .withValue(Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELECAST, 0)
                .build());

        Loggi.v(TAG, "Done adding delete operations.");
    }

    /**
     * Add operations insert new downloaded telecasts
     * @param telecastList list with downloaded telecasts
     * @param operations   arraylist with operations
     */
    private void addInsertTelecastsOperations(Context context, List<Telecast> telecastList,
                                              List<ContentProviderOperation> operations) {
        Loggi.v(TAG, "Adding insert operations for " + telecastList.size() + " new Telecasts.");

        int countAdded = 0;
        //Array for link video ID with backreference. Cause Simple show and Teleproject episode
        // can be referenced by some Telecasts
        HashMap<Integer, Integer> savedLinkArray = new HashMap<>();

        // savedLinkArray maps a video id to the index of the operation that inserted it. A second
        // telecast with the same video then references that row instead of inserting a duplicate.
        // Simple shows and episodes share this one map.
        for (Telecast telecast : telecastList) {
            Loggi.v(TAG, "telecast title = " + telecast.getTelecastTitle());

            // The telecast insert is built first but added after its show insert. This keeps its
            // back reference pointing at an earlier operation, as applyBatch requires.
            ContentProviderOperation.Builder batchOperation =
                    ContentProviderOperation.newInsert(Contract.Telecasts.CONTENT_URI)
                            .withValues(ContentHelper.createTelecastContentValues(telecast));

            // A null telecast type throws NullPointerException in this switch, and execute turns
            // that into a loading error.
            switch (telecast.getTelecastType()) {
                case Telecast.TELECAST_TYPE_SIMPLE:
                case Telecast.TELECAST_TYPE_MOVIE: {
                    Loggi.v(TAG, "TELECAST_TYPE_SIMPLE");
                    // The cast trusts the type string. An object of another class throws
                    // ClassCastException, which execute also reports.
                    SimpleShow simpleShow = (SimpleShow) telecast.getTelecastObject();

                    // Without a show object the telecast is inserted with no show_id.
                    if (simpleShow != null) {
                        // A null video id never matches here. Each show without an id gets its own
                        // insert and an empty stored-values lookup. show_id receives the row id of
                        // the insert at the saved index.
                        if (simpleShow.getVideoId() != null
                                && savedLinkArray.containsKey(simpleShow.getVideoId())) {
                            Loggi.i(TAG, "This video ID exist! " + simpleShow.getVideoId());
                            //Set back reference to existing Simple show
                            batchOperation.withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID,
                                    savedLinkArray.get(simpleShow.getVideoId()));
                        } else {
                            //Get existing synchronized simple show from provider
                            ContentValues currentSimpleShowContentValues =
                                    getCurrentSimpleShowContentValues(context, simpleShow.getVideoId());

                            //This telecast based on Simple show that not exists in this batch yet.
                            //Add operation to insert it
                            operations.add(ContentProviderOperation
                                    .newInsert(Contract.SimpleShows.CONTENT_URI)
                                    .withValues(ContentHelper.createSimpleShowContentValues(simpleShow,
                                            currentSimpleShowContentValues
                                                    .getAsInteger(Contract.SimpleShows.SHOW_DOWNLOAD_ID))
                                    ).build());
                            //Save video_id as key and back reference as value
                            savedLinkArray.put(simpleShow.getVideoId(), operations.size() - 1);
                            //Set back reference to Simple show
                            batchOperation.withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID,
                                    operations.size() - 1);
                        }
                    }

                    operations.add(batchOperation.build());
                    countAdded++;
                    break;
                }
                case Telecast.TELECAST_TYPE_TELEPROJECT: {
                    Loggi.v(TAG, "TELECAST_TYPE_TELEPROJECT");
                    // Same handling as simple shows. The episode insert keeps the stored
                    // teleproject, search and favorite flags and download id, with true passed in
                    // the telecast-flag position.
                    TeleprojectEpisode teleprojectEpisode = (TeleprojectEpisode) telecast.getTelecastObject();

                    if (teleprojectEpisode != null) {
                        if (teleprojectEpisode.getVideoId() != null
                                && savedLinkArray.containsKey(teleprojectEpisode.getVideoId())) {
                            Loggi.i(TAG, "This video ID exist! " + teleprojectEpisode.getVideoId());
                            //Set back reference to existing episode
                            batchOperation.withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID,
                                    savedLinkArray.get(teleprojectEpisode.getVideoId()));
                        } else {
                            //Get existing synchronized episode from provider
                            ContentValues currentEpisodeContentValues =
                                    getCurrentEpisodeContentValues(context, teleprojectEpisode.getVideoId());

                            //This telecast based on Teleproject episode that not exists in this batch yet.
                            //Add operation to insert it
                            operations.add(ContentProviderOperation
                                    .newInsert(Contract.TeleprojectEpisodes.CONTENT_URI)
                                    .withValues(ContentHelper.createTeleprojectEpisodeContentValues(teleprojectEpisode,
                                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_TELEPROJECT),
                                            true,
                                            currentEpisodeContentValues.getAsInteger(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID),
                                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_IS_FOR_SEARCH),
                                            ContentHelper.getAsBooleanFromInteger(currentEpisodeContentValues,
                                                    Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE))
                                    ).build());
                            //Save video_id as key and back reference as value
                            savedLinkArray.put(teleprojectEpisode.getVideoId(), operations.size() - 1);
                            //Set back reference to episode
                            batchOperation.withValueBackReference(Contract.Telecasts.TELECAST_SHOW_ID,
                                    operations.size() - 1);
                        }
                    }

                    operations.add(batchOperation.build());
                    countAdded++;
                    break;
                }
                // News telecasts have no object, so show_id stays unset.
                case Telecast.TELECAST_TYPE_NEWS: {
                    Loggi.v(TAG, "TELECAST_TYPE_NEWS");
                    //News do not have telecast object
                    operations.add(batchOperation.build());
                    countAdded++;
                    break;
                }
                // Unknown types are logged and skipped, and they are not counted in countAdded.
                default:
                    Loggi.w("Unsupported telecast_type \"" + telecast.getTelecastType() + "\".");
            }
        }
        Loggi.v(TAG, "Added " + countAdded + " insert operations for " + telecastList.size() + " Telecasts.");
    }

    /**
     * Get teleproject episode by id if it exists
     * @param videoId episode id
     * @return ContentValues with episode fields
     */
    private ContentValues getCurrentEpisodeContentValues(Context context, Integer videoId) {
        // A null id skips the query and returns empty values, so the stored flags and download id
        // read as absent.
        ContentValues cv = new ContentValues();
        if (videoId != null) {
            Cursor cursor = context.getContentResolver()
                    .query(Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(videoId), null, null, null, null);
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
            }
            cursor.close();
        }

        return cv;
    }

    /**
     * Get simple show by id if it exists
     * @param videoId simple show id
     * @return ContentValues with simple show fields
     */
    private ContentValues getCurrentSimpleShowContentValues(Context context, Integer videoId) {
        // A null id skips the query and returns empty values, so the download id reads as null.
        ContentValues cv = new ContentValues();
        if (videoId != null) {
            Cursor cursor = context.getContentResolver()
                    .query(Contract.SimpleShows.buildSimpleShowUri(videoId), null, null, null, null);
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
            }
            cursor.close();
        }

        return cv;
    }

}
