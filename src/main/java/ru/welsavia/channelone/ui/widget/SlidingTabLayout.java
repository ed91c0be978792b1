/*
 * Keeps a scrollable row of tabs in step with a ViewPager. setViewPager inflates one tab per page
 * into TabStrip and registers PageListener with the pager. Each scroll event moves the strip's
 * selection and scrolls the row, then goes on to the caller's listener. onMeasure can give all
 * tabs an equal width and pad the strip so any tab can be centred; onLayout scrolls to the current
 * selection. The setters only store options, so they must be called before setViewPager and the
 * layout pass that follows.
 */
package ru.welsavia.channelone.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welsavia.channelone.util.UiUtils;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. The selected tab
 * is underlined and follows the pager as it scrolls; a tab click selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private final PageListener mPageListener = new PageListener();

    /**
     * setCustomTabView must run before setViewPager, which inflates these; at their default of 0
     * there is no layout to inflate.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;
    /**
     * Zero or less means that every tab counts as visible.
     */
    private int mMaxVisibleTabs;
    private boolean mActiveTabAlwaysInCenter;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The strip is stretched to the view's width when the tabs are narrower than the view.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from the layout and titled through its text view.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * All tabs get the same width: the view's width over the number of visible tabs.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setMaxVisibleTabs(int maxVisibleTabs) {
        mMaxVisibleTabs = maxVisibleTabs;
    }

    /**
     * The selected tab is kept in the middle of the view, the first and last ones too.
     */
    public void setActiveTabAlwaysInCenter(boolean activeTabAlwaysInCenter) {
        mActiveTabAlwaysInCenter = activeTabAlwaysInCenter;
    }

    /**
     * Colours of the underline, one per position, repeated.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Gets the pager's events, forwarded.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter and selects the position.
     */
    public void setViewPager(ViewPager viewPager, int initialPosition) {
        // Detaches from any previous pager, so its scrolling no longer moves this row.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(mPageListener);

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tabView.findViewById(mTabViewTextViewId)).setText(adapter.getPageTitle(i));
            // The click listener needs a final copy of the loop index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Selecting with offset 0 marks the initial tab; requestLayout makes onMeasure size the
        // new tabs and onLayout scroll to that tab.
        mTabStrip.select(initialPosition, 0f);
        requestLayout();
    }

    private int getVisibleTabCount() {
        int count = mTabStrip.getChildCount();
        // For example, a maximum of 3 with 5 tabs gives 3; a maximum of 0 gives 5.
        return mMaxVisibleTabs > 0 ? Math.min(mMaxVisibleTabs, count) : count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int visibleTabCount = getVisibleTabCount();
        if (mDistributeEvenly && visibleTabCount > 0 && width > 0) {
            // For example, a width of 1080 with 3 visible tabs makes each tab 360; weight 0 makes
            // the LinearLayout use exactly that width.
            int tabWidth = width / visibleTabCount;
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTabStrip.getChildAt(i).getLayoutParams();
                params.width = tabWidth;
                params.weight = 0;
            }
            // The padding lets the first and last tabs sit in the middle too: (1080 - 360) / 2 =
            // 360 on each side.
            int sidePadding = mActiveTabAlwaysInCenter ? (width - tabWidth) / 2 : 0;
            mTabStrip.setPadding(sidePadding, 0, sidePadding, 0);
        }
        // The layout params are changed before super so that this same measure pass uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab positions are only known after layout, so the scroll happens here and follows every
        // relayout.
        scrollToTab(mTabStrip.mSelectedPosition, mTabStrip.mSelectionOffset);
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // The offset is a fraction of the tab's width: left 360, width 360 and offset 0.5 give
        // 540. Centring adds 180 - 540, giving 180, and HorizontalScrollView.scrollTo keeps the
        // result within its scroll range.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        if (mActiveTabAlwaysInCenter) {
            x += tab.getWidth() / 2 - getWidth() / 2;
        }
        scrollTo(x, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While dragging, position is the left page and positionOffset is the fraction of the
            // way to the next page.
            mTabStrip.select(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mTabStrip.select(position, 0f);
            scrollToTab(position, 0f);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The tabs in a row, with the underline drawn under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight = UiUtils.dpToPx(3);
        private int[] mIndicatorColors = {0xFFFFFFFF};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and the underline is drawn there.
            setWillNotDraw(false);
        }

        void select(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            // The selected state moves to the next tab past the halfway point, while the underline
            // itself slides continuously in onDraw.
            int selected = offset > 0.5f ? position + 1 : position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == selected);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(mSelectedPosition);
            if (tab == null) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                // The underline edges slide toward the next tab: left 0, next left 360 and offset
                // 0.25 give 90.
                left += (int) (mSelectionOffset * (next.getLeft() - left));
                right += (int) (mSelectionOffset * (next.getRight() - right));
            }
            // The colours repeat by position: with 3 colours, position 4 uses index 1.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}
