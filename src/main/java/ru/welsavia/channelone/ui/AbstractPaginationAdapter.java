/*
 * Places the cursor rows between a fixed empty header at position 0 and an optional progress
 * footer after the last row, so an item's adapter position is its cursor index plus one. It
 * reports the air date of the last cursor row whenever that row is bound, and this is how the
 * owning fragment learns to load the next page.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import ru.welsavia.channelone.R;

public abstract class AbstractPaginationAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = "AbstractPaginationAdapter";

    private PaginationListener mListener;

    private boolean mIsFooterShowing;

    protected AbstractPaginationAdapter(Cursor cursor, PaginationListener listener) {
        super(cursor);
        mListener = listener;
    }

    @Override
    public final void onBindViewHolderCursor(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        onBindViewHolder(viewHolder, cursor);

        // This fires on every bind of the last row, so the listener must ignore repeats itself.
        if (cursor.isLast() && mListener != null) {
            mListener.onLastElement(getAirDate(cursor));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header and footer carry no cursor data; item positions are shifted down by one
        // before reaching the base class, so adapter position 1 becomes index 0.
        if (!(position == 0 || (mIsFooterShowing && position == getItemCount() - 1))) {
            super.onBindViewHolder(holder, position - 1);
        }
    }

    protected abstract Date getAirDate(Cursor cursor);

    protected abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    protected abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case R.id.adapter_view_type_header:
                View headerView = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.layout_recycler_empty_header, parentView, false);

                holder = new SimpleViewHolder(headerView);
                break;

            case R.id.adapter_view_type_footer:
                View footerView = LayoutInflater.from(parentView.getContext())
                        .inflate(R.layout.item_progress, parentView, false);

                holder = new SimpleViewHolder(footerView);
                break;

            default:
                holder = onCreateViewHolder(parentView);
                break;
        }

        return holder;
    }

    @Override
    public final int getItemViewType(int position) {
        int viewType;

        if (position == 0) {
            viewType = R.id.adapter_view_type_header;
        } else {
            // For example, with 5 cursor rows and the footer showing, the count is 7 and itemCount
            // is 6, so positions 1 to 5 are items and position 6 is the footer.
            int itemCount = getItemCount() - (mIsFooterShowing ? 1 : 0);

            viewType = position < itemCount ? R.id.adapter_view_type_item : R.id.adapter_view_type_footer;
        }

        return viewType;
    }

    @Override
    public final int getItemCount() {
        int itemCount = super.getItemCount();
        
        // add header
        itemCount++;
        
        // add footer
        itemCount += mIsFooterShowing ? 1 : 0;

        return itemCount;
    }

    public final void showProgressFooter() {
        if (!mIsFooterShowing) {
            // Read before the flag flips, so this is the index the footer will occupy, for example
            // 6 with 5 rows.
            int positionToInsert = getItemCount();
            mIsFooterShowing = true;

            notifyItemInserted(positionToInsert);
        }
    }

    public final void hideProgressFooter() {
        if (mIsFooterShowing) {
            // Read while the flag is still set, so this is the footer's current last index.
            int positionToRemove = getItemCount() - 1;
            mIsFooterShowing = false;

            notifyItemRemoved(positionToRemove);
        }
    }

    public final boolean isFooterShowing() {
        return mIsFooterShowing;
    }

    public interface PaginationListener {
        void onLastElement(Date airDate);
    }

    private static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
