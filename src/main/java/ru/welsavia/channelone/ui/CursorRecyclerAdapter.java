/*
 * Adapts a cursor to RecyclerView: the item count comes from the cursor, binding moves the cursor
 * to the row and hands it to the subclass, and swapCursor or changeCursor replace it and refresh
 * the whole list. One cursor is shared by every bind, so a subclass must read what it needs inside
 * onBindViewHolderCursor.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor: position n binds cursor row n.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * The cursor moved to the position, or null when there is no such row.
     */
    public Cursor getItem(int position) {
        // moveToPosition returns false for an out-of-range position, such as 5 on a five-row
        // cursor, so the result is null.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    public abstract void onBindViewHolderCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding a position the cursor lacks is treated as an error, not as an empty row.
        if (getItem(position) == null) {
            throw new IllegalStateException("Can't move cursor to position " + position);
        }
        onBindViewHolderCursor(holder, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Takes the new cursor and returns the old one, not closed.
     */
    public Cursor swapCursor(Cursor cursor) {
        // Passing the current cursor again refreshes nothing and returns null, so changeCursor
        // closes nothing.
        if (cursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Takes the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
