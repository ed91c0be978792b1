/*
 * Extends ScrollView to report scroll deltas and a dragging, settling or idle state to a single
 * listener, in the manner of RecyclerView. Touch events produce the drag and idle states. To know
 * when a fling ends, fling replays the same fling on a private Scroller and posts an idle report
 * after that Scroller's duration. A later ACTION_DOWN cancels any pending idle report.
 */
package ru.welsavia.channelone.ui.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

public class ObservableScrollView extends ScrollView {

    private Handler mHandler = new Handler();
    private ScrollListener mListener;
    /**
     * Mirrors each fling so that its isFinished flag and duration can stand in for the
     * ScrollView's own fling state.
     */
    private Scroller mScroller;
    /**
     * Last vertical position reported, used to drop changes that do not move vertically.
     */
    private int mOldY;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Horizontal-only changes are not forwarded. dx and dy are the differences between the
        // framework's old and new positions.
        if (t != mOldY) {
            mOldY = t;
            if (mListener != null) {
                mListener.onScrolled(l - oldl, t - oldt);
            }
        }
    }

    public interface ScrollListener {
        void onScrollStateChanged(int newState);
        void onScrolled(int dx, int dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isHandled = super.onTouchEvent(ev);

        if (mListener != null) {
            // This is read after super.onTouchEvent, which may have started a fling on release. A
            // flung release therefore finds the mirror running and leaves the idle report to the
            // delayed callback.
            final boolean isBeingDragged = mScroller.isFinished();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels any pending idle report and stops the mirror, so
                    // catching a fling counts as a drag.
                    mHandler.removeCallbacksAndMessages(null);
                    mScroller.abortAnimation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isBeingDragged) {
                        mListener.onScrollStateChanged(SCROLL_STATE_DRAGGING);
                    } else {
                        mListener.onScrollStateChanged(SCROLL_STATE_SETTLING);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isBeingDragged) {
                        mListener.onScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                    break;

            }
        }

        return isHandled;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);

        final int height = getHeight() - getPaddingBottom() - getPaddingTop();
        final int bottom = getChildAt(0).getHeight();
        // The scroll range is the child height minus the padded visible height, floored at 0. For
        // example, an 800-high view with no padding over a 2000-high child can scroll from 0 to
        // 1200.
        mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, Math.max(0, bottom - height));

        final int flingDuration = mScroller.getDuration();
        // Idle is reported once the mirrored fling's duration has passed.
        mHandler.postDelayed(mCallbackIdleStateRunnable, flingDuration);
    }

    private Runnable mCallbackIdleStateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null){
                mListener.onScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    };


    public void setListener(ScrollListener listener) {
        mListener = listener;
    }
}
