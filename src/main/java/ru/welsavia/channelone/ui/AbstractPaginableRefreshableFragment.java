/*
 * Adds infinite scrolling to the swipe-refresh recycler fragment. The pagination adapter calls
 * onLastElement when its final cursor row is bound, and the fragment then starts a page request
 * through HunkyManager unless that air date was already loaded or a refresh is running. A
 * listener, registered between onStart and onStop, follows the current request's tag and shows or
 * hides the adapter's progress footer; onLoadFinished also hides the footer when new cursor data
 * arrives. The request tag is kept in instance state, so the footer can be restored after
 * recreation.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.ProcessError;

import java.util.Date;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.BaseProcessor;
import ru.welsavia.channelone.util.Loggi;

public abstract class AbstractPaginableRefreshableFragment extends AbstractSwipeRecyclerFragment implements AbstractPaginationAdapter.PaginationListener
{
    private static final String TAG = "AbstractPaginableRefreshableFragment";

    private static final String STATE_PAGE_PROCESSOR_TAG = "aprf_page_tag";

    /**
     * Tag of the latest page request, empty until one starts; it is used both to check whether
     * that request is still running and as the listener's filter.
     */
    private String mPageProcessTag = "";

    private PageProcessorReportListener mProcessorReportListener = new PageProcessorReportListener();

    private AbstractPaginationAdapter mAdapter;

    /**
     * Air date of the last page that loaded successfully; the epoch value means none has loaded
     * yet, so any date triggers a request.
     */
    private Date lastPageItemDate = new Date(0);

    /**
     * Air date of the page in flight, copied into lastPageItemDate only when the request succeeds.
     */
    private Date requestDate;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mPageProcessTag = savedInstanceState.getString(STATE_PAGE_PROCESSOR_TAG);
        }
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        RecyclerView.LayoutManager lm;

        if (isTablet()) {
            final int columnCount = getResources().getInteger(R.integer.column_count);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columnCount);

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // On tablets the header (position 0) and, while shown, the progress footer
                    // (the last position) span all columns, and every other cell takes one. For
                    // example, with 3 columns, 4 rows and the footer on, the count is 6, so
                    // positions 0 and 5 span 3 columns.
                    return mAdapter != null &&
                            mAdapter.isFooterShowing() &&
                            position + 1 == mAdapter.getItemCount() ?
                            columnCount : (position == 0 ? columnCount
                                    : 1);
                }
            });

            lm = gridLayoutManager;
        } else {
            lm = new LinearLayoutManager(context);
        }

        return lm;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so reports reach only a started fragment; the
        // footer is then resynced because reports may have been missed while the fragment was
        // stopped.
        HunkyManager.getInstance().registerServiceCallbackListener(mProcessorReportListener);
        restorePaginationProgressState();
    }

    @Override
    public void onStop() {
        HunkyManager.getInstance().unregisterServiceCallbackListener(mProcessorReportListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_PAGE_PROCESSOR_TAG, mPageProcessTag);
    }

    @Override
    protected final CursorRecyclerAdapter getNewCursorRecyclerAdapter() {
        mAdapter = getPaginationAdapter(this);
        return mAdapter;
    }

    @Override
    public void onLastElement(Date airDate) {
        Loggi.d(TAG, "onLastElement airDate = " + airDate);
        // Binding the bottom again without new data yields the same last date, so the equality
        // check stops a duplicate request; a running refresh also blocks paging.
        if (lastPageItemDate.compareTo(airDate) == 0 || getRefreshProgressState()) return;

        requestDate = airDate;

        doNewPageRequest(getPageRequestProcessor(airDate));
    }

    @Override
    protected void onRefreshRequest() {
        super.onRefreshRequest();
        // Resetting to the epoch lets the first page after a refresh or reset be requested again,
        // even if its last date matches the old one.
        lastPageItemDate = new Date(0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        lastPageItemDate = new Date(0);
    }

    protected abstract BaseProcessor getPageRequestProcessor(Date airDate);

    protected abstract AbstractPaginationAdapter getPaginationAdapter(AbstractPaginationAdapter.PaginationListener listener);

    protected void setPaginationProgressState(boolean isProgress) {
        if (isProgress) {
            mAdapter.showProgressFooter();
        } else {
            mAdapter.hideProgressFooter();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // New cursor data means the page has landed, so the footer is hidden before the base class
        // swaps the cursor.
        setPaginationProgressState(false);
        super.onLoadFinished(loader, data);
    }

    private void restorePaginationProgressState() {
        setPaginationProgressState(HunkyManager.getInstance().isRequestRunning(mPageProcessTag));
    }

    private void doNewPageRequest(BaseProcessor processor) {
        // Only one page request runs at a time; reaching the bottom again while it runs just keeps
        // the footer visible.
        if (!HunkyManager.getInstance().isRequestRunning(mPageProcessTag)) {
            mPageProcessTag = processor.getTag();
            HunkyManager.getInstance().startRequest(processor);
        } else {
            Loggi.d(TAG, "old request is running yet! " + mPageProcessTag);
            setPaginationProgressState(true);
        }
    }

    private class PageProcessorReportListener extends BaseProcessListener<BaseProcessor> {

        @Override
        public Class<BaseProcessor> getProcessorClass() {
            return BaseProcessor.class;
        }

        @Override
        public String getFilterTag() {
            return mPageProcessTag;
        }

        @Override
        public void onStart(BaseProcessor processor) {
            Loggi.v(TAG, "Report onStart: " + processor.getTag());
            setPaginationProgressState(true);
        }

        @Override
        public void onSuccess(BaseProcessor processor, Object result) {
            // A result of 0 hides the footer at once; any other value leaves it showing until
            // onLoadFinished delivers the new rows.
            if ((int)result == 0) {
                setPaginationProgressState(false);
            }

            // Recorded on every success whatever the result, so the same last date is not
            // requested again.
            lastPageItemDate = requestDate;
        }

        @Override
        public void onFailure(BaseProcessor processor, ProcessError error) {
            super.onFailure(processor, error);
            Loggi.v(TAG, "Report onFailure: " + processor.getTag() + " error = " + error.getMessage());
            setPaginationProgressState(false);
        }

        @Override
        public void onEnd(BaseProcessor processor) {
            Loggi.v(TAG, "Report onEnd: " + processor.getTag());
        }
    }
}
