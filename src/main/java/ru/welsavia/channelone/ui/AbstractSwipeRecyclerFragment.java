/*
 * Adds swipe-to-refresh to a recycler fragment by starting a refresh processor through the
 * HunkyManager singleton and remembering the tag of the last processor it started. That tag is
 * shared by three paths: the duplicate-request check, the listener's filter, and the empty-view
 * decision after each cursor load. The tag is saved in the instance state and restored on
 * recreation. On each onStart the listener is registered again and the spinner is set from whether
 * that tag is still running, so a refresh that outlived the view still shows progress. Subclasses
 * supply the processor and may hook onRefreshRequest or turn off the first automatic refresh with
 * shouldUpdateData.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.ProcessError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.BaseProcessor;
import ru.welsavia.channelone.util.Loggi;

public abstract class AbstractSwipeRecyclerFragment extends AbstractRecyclerFragment {

    private static final String TAG = AbstractSwipeRecyclerFragment.class.getSimpleName();

    /**
     * Bundle key under which mProcessTag is saved in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String STATE_PROCESSOR_TAG = "asrf_page_tag";

    /**
     * Empty until the first refresh starts; afterwards it holds the tag of the most recently
     * started processor.
     */
    private String mProcessTag = "";

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProcessorReportListener mProcessorReportListener;

    /**
     * Records what setProgressState last requested, set at once even though the spinner itself is
     * updated later through a post.
     */
    private boolean refreshProgressState = false;

    public AbstractSwipeRecyclerFragment() {
        // One listener per fragment instance, so the object unregistered in onStop is the same one
        // registered in onStart.
        mProcessorReportListener = new ProcessorReportListener();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mProcessTag = savedInstanceState.getString(STATE_PROCESSOR_TAG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refresh_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fr_rr_swipe_refresh);
        // The button is looked up in the inflated layout and may be missing, hence the null check
        // before wiring it.
        Button updateButton = (Button) view.findViewById(R.id.empty_update_button);

        if(updateButton != null) {
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When offline only the network toast is shown and no request is started.
                    if(isOnline()) {
                        doRefreshRequest(getRefreshProcessor());
                    } else {
                       showNetworkError();
                    }
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeSwipeRefresh();
        // Loader id 0 with this fragment as callbacks; its results reach onLoadFinished below,
        // which decides the empty view.
        getLoaderManager().initLoader(0, null, this);

        // Only on first creation: after a restore the saved tag and the manager's running state
        // are used instead of a new request.
        if (savedInstanceState == null && shouldUpdateData()) {
            doRefreshRequest(getRefreshProcessor());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports that arrive while stopped are not received, so restoreProgressState re-reads the
        // running state straight from the manager.
        HunkyManager.getInstance().registerServiceCallbackListener(mProcessorReportListener);
        restoreProgressState();
    }

    @Override
    public void onStop() {
        HunkyManager.getInstance().unregisterServiceCallbackListener(mProcessorReportListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PROCESSOR_TAG, mProcessTag);
    }

    private void initializeSwipeRefresh() {
        //Implement swipe to refresh
        //Set color scheme for progress
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRefreshRequest(getRefreshProcessor());
            }
        });

        // The spinner is pulled down to the dimension's pixel offset from the top, with no
        // scaling.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_end_offset));
    }

    protected boolean getRefreshProgressState(){
        return refreshProgressState;
    }

    private void setProgressState(final boolean isProgress) {
        refreshProgressState = isProgress;
        // setRefreshing waits for the view's message queue, while the flag above has already
        // changed.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(isProgress);
            }
        });
    }

    private void restoreProgressState() {
        setProgressState(HunkyManager.getInstance().isRequestRunning(mProcessTag));
    }

    private void doRefreshRequest(BaseProcessor processor) {
        // Ignores the call while the previously started tag is still running, so one fragment has
        // at most one refresh of its own in flight and onRefreshRequest is skipped too.
        if (!HunkyManager.getInstance().isRequestRunning(mProcessTag)) {
            onRefreshRequest();
            // Stored before startRequest, so from then on getFilterTag and the running checks
            // refer to the new request.
            mProcessTag = processor.getTag();
            HunkyManager.getInstance().startRequest(processor);
        }
    }

    /**
     * Scrolls to the top and starts a refresh as a swipe would.
     */
    protected void refreshAsBySwipe() {
        getRecyclerView().scrollToPosition(0);
        doRefreshRequest(getRefreshProcessor());
    }

    protected abstract BaseProcessor getRefreshProcessor();

    /**
     * Hook run just before a new request starts; the default does nothing.
     */
    protected void onRefreshRequest() {
    }

    /**
     * Returning false skips the automatic refresh in onActivityCreated; swipe and the update
     * button still work.
     */
    protected boolean shouldUpdateData() {
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // An empty cursor shows the empty view only when no request with the current tag is
        // running; while one runs the list stays blank under the spinner.
        if (data.getCount() == 0) {
            if (HunkyManager.getInstance().isRequestRunning(mProcessTag)) {
                showEmptyView(false);
            } else {
                showEmptyView(true);
            }
        } else {
            showEmptyView(false);
        }
    }

    /**
     * Receives reports for BaseProcessor instances whose tag equals the current mProcessTag and
     * drives the spinner and empty view from them.
     */
    private class ProcessorReportListener extends BaseProcessListener<BaseProcessor> {

        @Override
        public Class<BaseProcessor> getProcessorClass() {
            return BaseProcessor.class;
        }

        @Override
        public String getFilterTag() {
            return mProcessTag;
        }

        @Override
        public void onStart(BaseProcessor processor) {
            Loggi.v(TAG, "Report onStart: " + processor.getTag());
            setProgressState(true);
            showEmptyView(false);
        }

        @Override
        public void onFailure(BaseProcessor processor, ProcessError error) {
            // The parent shows the network or error toast before the empty view is decided.
            super.onFailure(processor, error);
            Loggi.v(TAG, "Report onFailure: " + processor.getTag() + " error = " + error.getMessage());

            CursorRecyclerAdapter adapter = getAdapter();


            // DownloadsAdapter adds a header row to its count, so for these adapter types a count
            // of at most 1 is treated as holding no data; other adapters need exactly 0.
            if(adapter instanceof DownloadsAdapter || adapter instanceof TeleprojectsAdapter || adapter instanceof AbstractPaginationAdapter) {
                if(getAdapter().getItemCount() <= 1) {
                    showEmptyView(true);
                }
            } else {
                if (getAdapter().getItemCount() == 0) {
                    showEmptyView(true);
                }
            }
        }

        @Override
        public void onEnd(BaseProcessor processor) {
            Loggi.v(TAG, "Report onEnd: " + processor.getTag());
            // Only the spinner is cleared here; the empty view keeps whatever onFailure or the
            // loader last set.
            setProgressState(false);
        }
    }
}
