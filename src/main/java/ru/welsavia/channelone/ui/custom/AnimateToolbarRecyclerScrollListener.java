/*
 * Turns vertical scroll deltas into a toolbar offset that runs from 0 (fully shown) to the toolbar
 * height (fully hidden) and hands it to subclasses. Once the summed scroll passes a dead zone,
 * onScrolled moves the offset with each dy and reports it through onMoved. On reaching idle,
 * onScrollStateChanged snaps the toolbar fully open or fully closed and fires onShow or onHide.
 * Both methods share the running total and the offset, so they must be fed the same stream of
 * events.
 */
package ru.welsavia.channelone.ui.custom;

import android.support.v7.widget.RecyclerView;

public abstract class AnimateToolbarRecyclerScrollListener extends RecyclerView.OnScrollListener {

    private static final float HIDE_THRESHOLD_COEFFICIENT = 0.1f;
    private static final float SHOW_THRESHOLD_COEFFICIENT = 0.5f;

    private int mToolbarOffset = 0;
    private boolean mControlsVisible = true;
    private int mToolbarHeight;
    private int mAlwaysShowToolbarOffset;
    private int mPreventMovementOffset;

    /**
     * Sum of every dy seen so far, so it measures how far the content has moved since the listener
     * began.
     */
    private int mTotalScrolledDistance;
    /**
     * Set while the total is still inside the dead zone, so the first step past it can also apply
     * the part that overshot.
     */
    private boolean mWasUnhandledDistance;

    public AnimateToolbarRecyclerScrollListener(int toolbarHeight,
                                                int alwaysShowToolbarOffset,
                                                int preventMovementOffset) {
        mToolbarHeight = toolbarHeight;
        mAlwaysShowToolbarOffset = alwaysShowToolbarOffset;
        mPreventMovementOffset = preventMovementOffset;
    }

    public abstract void onHide();

    public abstract void onMoved(int distance);

    public abstract void onShow();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && mTotalScrolledDistance > mPreventMovementOffset) {
            // In the always-show range the toolbar opens whatever its current offset.
            if (mTotalScrolledDistance < mAlwaysShowToolbarOffset) {
                showToolbar();
            } else {
                if (mControlsVisible) {
                    // A shown toolbar hides once it has been pushed past 10% of its height. With
                    // height 56, any offset above 5.6 hides it.
                    if (mToolbarOffset > mToolbarHeight * HIDE_THRESHOLD_COEFFICIENT) {
                        hideToolbar();
                    } else {
                        showToolbar();
                    }
                } else {
                    // A hidden toolbar reopens only when more than half of it is back in view.
                    // With height 56, an offset of 20 leaves 36 visible, which is above 28, so it
                    // shows.
                    if (mToolbarHeight - mToolbarOffset > mToolbarHeight * SHOW_THRESHOLD_COEFFICIENT) {
                        showToolbar();
                    } else {
                        hideToolbar();
                    }
                }
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (mTotalScrolledDistance >= mPreventMovementOffset) {
            int unhandledDistance = 0;
            // Example with preventMovementOffset 100: a total of 90 and dy 30 leave the offset
            // still and set the flag. The next dy 10 sees a total of 120 and adds 10 plus the 20
            // overshoot.
            if (mWasUnhandledDistance) {
                mWasUnhandledDistance = false;
                unhandledDistance = mTotalScrolledDistance - mPreventMovementOffset;
            }

            // The offset only moves toward a limit it has not reached yet. The clip afterwards
            // pulls back a step that overshoots.
            if ((mToolbarOffset < mToolbarHeight && dy > 0) || (mToolbarOffset > 0 && dy < 0)) {
                mToolbarOffset += dy + unhandledDistance;
            }
            clipToolbarOffset();
            onMoved(mToolbarOffset);
        } else {
            mWasUnhandledDistance = true;
        }
        // This is added after the checks, so the dead-zone test above used the total from before
        // this dy.
        mTotalScrolledDistance += dy;
    }

    private void clipToolbarOffset() {
        if (mToolbarOffset > mToolbarHeight) {
            mToolbarOffset = mToolbarHeight;
        } else if (mToolbarOffset < 0) {
            mToolbarOffset = 0;
        }
    }

    /**
     * onShow fires only if the toolbar was not already fully shown. The visible flag is set either
     * way, and hideToolbar mirrors this.
     */
    private void showToolbar() {
        if (mToolbarOffset > 0) {
            onShow();
            mToolbarOffset = 0;
        }
        mControlsVisible = true;
    }

    private void hideToolbar() {
        if (mToolbarOffset < mToolbarHeight) {
            onHide();
            mToolbarOffset = mToolbarHeight;
        }
        mControlsVisible = false;
    }
}
