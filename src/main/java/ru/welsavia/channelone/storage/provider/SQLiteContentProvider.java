/*
 * Base provider that runs every write inside a SQLite transaction and sends change notifications
 * only after it ends. insert, update and delete pass their work through inTransaction to the
 * subclass's *InTransaction methods. applyBatch opens one transaction for all operations and flags
 * the thread, so those methods join it instead of opening their own. URIs that subclasses post
 * collect per thread and are notified once each, after endTransaction.
 */
package ru.welsavia.channelone.storage.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Content provider over one SQLite database. Each insert, update and delete runs in a transaction,
 * a batch runs whole in one transaction (with back references), and the URIs posted while a
 * transaction runs are notified once it has committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Per thread, so a batch on one thread never makes writes on another thread skip their
     * transaction; when unset it counts as false.
     */
    private final ThreadLocal<Boolean> mIsApplyingBatch = new ThreadLocal<>();
    /**
     * Per-thread set of pending URIs, kept in insertion order without duplicates: a URI posted for
     * many rows is notified once, in the order it was first posted.
     */
    private final ThreadLocal<Set<Uri>> mChangedUris = new ThreadLocal<Set<Uri>>() {
        @Override
        protected Set<Uri> initialValue() {
            return new LinkedHashSet<>();
        }
    };

    @Override
    public boolean onCreate() {
        // The subclass supplies the helper; by SQLiteOpenHelper's contract the database itself
        // opens only when a write first asks for it.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    public abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    public abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
                                            String[] selectionArgs, boolean callerIsSyncAdapter);

    public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
                                            boolean callerIsSyncAdapter);

    /**
     * Notifies the URI once the current transaction has committed.
     */
    protected void postNotifyUri(Uri uri) {
        // A URI posted outside insert, update, delete or applyBatch is dropped when this thread
        // next begins a transaction, because beginTransaction clears the set.
        mChangedUris.get().add(uri);
    }

    private boolean isApplyingBatch() {
        return Boolean.TRUE.equals(mIsApplyingBatch.get());
    }

    private SQLiteDatabase beginTransaction() {
        // Clearing drops URIs left over from an earlier transaction on this thread, such as one
        // that threw before it could notify.
        mChangedUris.get().clear();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        return db;
    }

    private void notifyChanges() {
        Set<Uri> changedUris = mChangedUris.get();
        for (Uri uri : changedUris) {
            // syncToNetwork is false, so the change goes to observers only and asks for no sync.
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        changedUris.clear();
    }

    private interface Work<T> {
        T run();
    }

    /**
     * Runs the work in a transaction of its own, or in the batch's one while a batch is applied.
     */
    private <T> T inTransaction(Work<T> work) {
        // Inside applyBatch the work joins the open transaction, and notification waits until the
        // batch ends.
        if (isApplyingBatch()) {
            return work.run();
        }
        SQLiteDatabase db = beginTransaction();
        T result;
        try {
            result = work.run();
            // Reached only if work returns; on an exception, endTransaction rolls back and the
            // exception propagates, skipping notifyChanges.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after endTransaction, so observers that query again see committed data.
        notifyChanges();
        return result;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return inTransaction(new Work<Uri>() {
            @Override
            public Uri run() {
                return insertInTransaction(uri, values, false);
            }
        });
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return inTransaction(new Work<Integer>() {
            @Override
            public Integer run() {
                return updateInTransaction(uri, values, selection, selectionArgs, false);
            }
        });
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return inTransaction(new Work<Integer>() {
            @Override
            public Integer run() {
                return deleteInTransaction(uri, selection, selectionArgs, false);
            }
        });
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = beginTransaction();
        // Set before any operation runs, so their insert, update and delete calls skip their own
        // transactions and leave notification to the end of the batch.
        mIsApplyingBatch.set(true);
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        try {
            for (int i = 0; i < operations.size(); i++) {
                // Each operation receives the results so far, so back references can use ids
                // produced at lower indices; if one throws, the whole batch rolls back.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            // Reset in finally so a failed batch does not leave later writes on this thread
            // running without a transaction.
            mIsApplyingBatch.set(false);
            db.endTransaction();
        }
        // A batch that threw returns no results and notifies nothing.
        notifyChanges();
        return results;
    }
}
