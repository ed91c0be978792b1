/*
 * Lets an ObservableScrollView drive an AnimateToolbarRecyclerScrollListener. It forwards scroll
 * deltas unchanged and maps the scroll view's state codes onto the RecyclerView ones. The
 * RecyclerView argument is passed as null, and the wrapped listener's code never reads it.
 */
package ru.welsavia.channelone.ui.custom;

import android.support.v7.widget.RecyclerView;

public class AnimateToolbarRecyclerScrollListenerAdapter implements ObservableScrollView.ScrollListener {

    private AnimateToolbarRecyclerScrollListener mRecyclerScrollListener;

    public AnimateToolbarRecyclerScrollListenerAdapter(AnimateToolbarRecyclerScrollListener recyclerScrollListener) {
        mRecyclerScrollListener = recyclerScrollListener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        mRecyclerScrollListener.onScrolled(null, dx, dy);
    }

    @Override
    public void onScrollStateChanged(int newState) {
        // Any state other than the three known codes is dropped without being forwarded.
        switch (newState) {
            case ObservableScrollView.SCROLL_STATE_IDLE:
                mRecyclerScrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_IDLE);
                break;
            case ObservableScrollView.SCROLL_STATE_DRAGGING:
                mRecyclerScrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_DRAGGING);
                break;
            case ObservableScrollView.SCROLL_STATE_SETTLING:
                mRecyclerScrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_SETTLING);
                break;
        }
    }
}
