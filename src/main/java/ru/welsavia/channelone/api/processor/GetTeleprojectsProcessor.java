/*
 * Fetches the full teleproject list from the API and replaces every stored teleproject and rubric
 * row with it in one content-provider batch. Teleprojects that were marked favorite before the
 * replacement keep that flag. Their IDs are read from the provider first, because the batch begins
 * by deleting every teleproject row. After the batch is applied, the update time is saved and a
 * success report carries the teleproject count. A null response or null list gives a network error
 * report, and a failed batch gives a loading error report.
 */
package ru.welsavia.channelone.api.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import solletia.hunky.core.ProcessError;
import solletia.hunky.core.Report;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.ApiHolder;
import ru.welsavia.channelone.api.model.Teleproject;
import ru.welsavia.channelone.api.model.TeleprojectRubric;
import ru.welsavia.channelone.api.response.TeleprojectsResponse;
import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

public class GetTeleprojectsProcessor extends BaseProcessor {

    private static final String TAG = "GetTeleprojectsProcessor";

    @Override
    protected Report process(final Context context, ProgressListener progressListener) throws RetrofitError {
        Report report;
        TeleprojectsResponse teleprojectsResponse = ApiHolder.CHANNEL_ONE_API.getTeleprojectList();
        if (teleprojectsResponse != null && teleprojectsResponse.getTeleprojects() != null) {
            Loggi.v(TAG, "Inserting new " + teleprojectsResponse.getTeleprojects().size() + " teleprojects to provider");
            // Stays empty when nothing is marked favorite, so the matching loop below never finds
            // a match.
            int[] favoriteTeleprojectIds = new int[0];

            // This query must run before the batch is built and applied, because the batch deletes
            // every teleproject row and the favorite flags would be gone afterwards.
            Cursor allFavoriteTeleprojectsCursor = context.getContentResolver().query(Contract.Teleprojects.CONTENT_URI,
                    null, "teleproject_favorite = 1", null, null);
            if (allFavoriteTeleprojectsCursor.getCount() > 0 && allFavoriteTeleprojectsCursor.moveToFirst()) {
                favoriteTeleprojectIds = new int[allFavoriteTeleprojectsCursor.getCount()];
                do {
                    // The cursor position runs from 0 to count - 1, so it serves as the array
                    // index and fills the array sized by getCount exactly.
                    favoriteTeleprojectIds[allFavoriteTeleprojectsCursor.getPosition()] =
                            allFavoriteTeleprojectsCursor.getInt(allFavoriteTeleprojectsCursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_ID));
                    Loggi.v(TAG, "Save favorite ID = " + favoriteTeleprojectIds[allFavoriteTeleprojectsCursor.getPosition()]);
                } while (allFavoriteTeleprojectsCursor.moveToNext());
            }
            allFavoriteTeleprojectsCursor.close();

            List<Teleproject> teleprojects = teleprojectsResponse.getTeleprojects();

            // The capacity is only a starting size. The list holds two deletes, one insert per
            // teleproject and one per rubric, e.g. 3 teleprojects with 2 rubrics each give 2 + 3 +
            // 6 = 11 operations.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(teleprojects.size());
            // Both deletes have no selection, so they remove all rows. Placing them first leaves
            // only the rows inserted later in this batch.
            operations.add(ContentProviderOperation.newDelete(Contract.Teleprojects.CONTENT_URI).build());
            operations.add(ContentProviderOperation.newDelete(Contract.TeleprojectRubrics.CONTENT_URI).build());

            for (Teleproject teleproject : teleprojects) {
                ContentValues teleprojectValues = ContentHelper.createTeleprojectContentValues(teleproject);

                // Linear scan over the saved IDs: n teleprojects and f favorites cost up to n * f
                // comparisons. The break stops at the first match.
                for (int favoriteTeleprojectId : favoriteTeleprojectIds) {
                    if (teleproject.getId() == favoriteTeleprojectId) {
                        teleprojectValues.put(Contract.Teleprojects.TELEPROJECT_FAVORITE, true); //save favorite flag
                        break;
                    }
                }

                operations.add(ContentProviderOperation.newInsert(Contract.Teleprojects.CONTENT_URI)
                        .withValues(teleprojectValues)
                        .build()
                );

                // Each rubric row is built with its parent teleproject's ID. A null rubric list
                // adds no rubric inserts.
                List<TeleprojectRubric> rubrics = teleproject.getRubrics();
                if (rubrics != null) {
                    for (TeleprojectRubric rubric : rubrics) {
                        ContentValues rubricValues = ContentHelper.createTeleprojectRubricContentValues(teleproject.getId(), rubric);
                        operations.add(ContentProviderOperation.newInsert(Contract.TeleprojectRubrics.CONTENT_URI)
                                .withValues(rubricValues)
                                .build()
                        );
                    }
                }
            }

            try {
                // If this throws, the method returns an error report before the update time is
                // saved.
                context.getContentResolver().applyBatch(Contract.AUTHORITY, operations);
                Loggi.v(TAG, "Done inserting teleprojects.");
            } catch (RemoteException | OperationApplicationException e) {
                Loggi.e(TAG, "Error performing operation while inserting teleprojects to the provider.", e);
                return Report.newErrorReport(
                        ProcessError.newError(context.getString(R.string.loading_error_message), -1));
            }

            // Only reached after the batch was applied, so the stored time marks the last
            // successful replacement.
            CacheHelper.saveLastTeleprojectsUpdateTime(context, System.currentTimeMillis());

            // The count is the number of teleprojects in the response; rubric rows are not
            // counted.
            report = Report.newSuccessReport(teleprojectsResponse.getTeleprojects().size());
        } else {
            report = Report.newErrorReport(ProcessError.newNetworkError(null, -1));
        }

        return report;
    }
}
