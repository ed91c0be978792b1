/*
 * Lets the user search the episodes of one teleproject. Each text change in the toolbar search
 * view is debounced by 500 ms through a Handler. After the pause, a
 * SearchTeleprojectEpisodesProcessor request is started through HunkyManager and a CursorLoader
 * over the episodes-join-downloads provider is restarted; its rows feed the paging adapter. When
 * the adapter reaches its last element, another request is started with that element's air date to
 * fetch the next page. A listener registered between onResume and onPause switches the full-screen
 * progress, footer progress and empty view. mSearchText survives recreation, and mSearchRequestTag
 * marks the latest request.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pnikosis.materialishprogress.ProgressWheel;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.SimpleProcessListener;

import java.util.Date;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.SearchTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

public class SearchTeleprojectEpisodesFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SearchTeleprojectEpisodesFragment.class.getSimpleName();
    /**
     * Quiet period after the last query change before the search runs; every change restarts this
     * wait.
     */
    private static final int SEARCH_DELAY_MILLIS = 500;
    /**
     * The same id is used to init, restart and destroy the one cursor loader this fragment uses.
     */
    private static final int SEARCH_LOADER_ID = 0;

    private static final String STATE_SEARCH_TEXT = "STATE_SEARCH_TEXT";

    /**
     * Argument keys written by getNewInstance; getTeleprojectId reads the id back through the
     * first of them.
     */
    private static final String EXTRA_TELEPROJECT_NAME = "extr_teleprj_name";
    private static final String EXTRA_TELEPROJECT_ID = "extr_teleprj_id";

    private ProgressWheel mProgressBar;
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private AbstractPaginationAdapter mAdapter;

    private SearchView mSearchView;
    /**
     * Last query that was acted on. The debounced runnable compares the current query with it to
     * skip repeats, and empty means no active search.
     */
    private String mSearchText = "";

    /**
     * Tag of the most recently started processor. onEnd compares against it, so an older request
     * that finishes late cannot hide the progress of a newer one. It is null after the query is
     * cleared.
     */
    private String mSearchRequestTag;

    /**
     * A Handler made with no Looper binds to the thread that creates the fragment, so the
     * debounced runnable runs on that thread and may touch views.
     */
    private Handler mHandler = new Handler();

    public SearchTeleprojectEpisodesFragment() {
    }

    /**
     * Values go into the arguments Bundle rather than fields so that they are restored when the
     * system recreates the fragment.
     */
    public static SearchTeleprojectEpisodesFragment getNewInstance(int teleprojectId, String teleprojectName) {
        SearchTeleprojectEpisodesFragment fragment = new SearchTeleprojectEpisodesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TELEPROJECT_ID, teleprojectId);
        bundle.putString(EXTRA_TELEPROJECT_NAME, teleprojectName);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the query, falling back to "" so mSearchText is never null for the equals check
        // in the runnable.
        if (savedInstanceState != null) {
            mSearchText = savedInstanceState.getString(STATE_SEARCH_TEXT, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_teleproject_episodes_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH_TEXT, mSearchText);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressWheel) view.findViewById(R.id.progress_bar);
        mEmptyView = view.findViewById(R.id.empty_search_view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fr_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(getLayoutManager(getActivity()));

        // The adapter starts with no cursor; rows arrive only through onLoadFinished.
        mAdapter = new TeleprojectEpisodesAdapter(null, new AbstractPaginationAdapter.PaginationListener() {
            @Override
            public void onLastElement(Date airDate) {
                // Further pages are requested only once at least a page of items is in the
                // adapter. With fewer, reaching the end requests nothing more.
                if (mAdapter.getItemCount() >= SearchTeleprojectEpisodesProcessor.DEFAULT_ITEM_COUNT_IN_PAGE) {
                    startProcessor(airDate);
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // On recreation the restored query equals mSearchText, so the runnable skips
        // restartLoader. Initialising the loader here is what brings the stored rows back. On a
        // first start nothing is loaded until the user types.
        if (savedInstanceState != null) {//get data from local storage, if any
            getLoaderManager().initLoader(SEARCH_LOADER_ID, null, this);
        }

        initToolbar();
    }

    /**
     * The runnable passes null to begin a fresh search; pagination passes the last shown item's
     * air date. The tag is stored before the request starts so the listener's onEnd can match it.
     */
    private void startProcessor(Date airDate) {
        SearchTeleprojectEpisodesProcessor processor = new SearchTeleprojectEpisodesProcessor(mSearchText, getTeleprojectId(), airDate);
        mSearchRequestTag = processor.getSearchTag();

        HunkyManager.getInstance().startRequest(processor);
    }

    private int getTeleprojectId() {
        return getArguments().getInt(EXTRA_TELEPROJECT_ID);
    }

    /**
     * The query is read when the runnable fires, not when the key was pressed. isAdded guards
     * against a run that lands after the fragment detached within the 500 ms delay. Non-empty and
     * changed text starts a search; unchanged text does nothing; empty text resets state and drops
     * the loader.
     */
    private Runnable mSubmitSearchRequest = new Runnable() {
        @Override
        public void run() {
            String newText = mSearchView.getQuery().toString();

            if (isAdded()) {//check if fragment is attached
                if (newText.length() > 0) {//search text
                    if (!mSearchText.equals(newText)) {//new text is different
                        mSearchText = newText;

                        // The network request and the loader restart go together, so the list is
                        // requeried from the provider for the new search.
                        startProcessor(null);
                        getLoaderManager().restartLoader(SEARCH_LOADER_ID, null, SearchTeleprojectEpisodesFragment.this);
                    }

                } else {//clear request
                    mSearchText = "";
                    // Clearing the tag means no still-running request matches in onEnd; progress
                    // is hidden directly on the next lines instead.
                    mSearchRequestTag = null;

                    mProgressBar.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);

                    // Destroying a loader that has delivered data makes LoaderManager call
                    // onLoaderReset, which empties the adapter.
                    getLoaderManager().destroyLoader(SEARCH_LOADER_ID);
                }
            }
        }
    };

    /**
     * Tablets get a grid of column_count columns and other devices a plain list. In the grid,
     * position 0 and the progress footer (when shown, it is the last position) span the whole row;
     * every other item takes one cell. With 3 columns, item 0 fills row one, items 1 to 3 share
     * row two, and so on. The null check covers span lookups made before mAdapter is assigned,
     * since this runs before the adapter is created.
     */
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        final LinearLayoutManager layoutManager;

        if (isTablet()) {
            final int columnCount = getResources().getInteger(R.integer.column_count);

            final GridLayoutManager manager = new GridLayoutManager(context, columnCount);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mAdapter != null && mAdapter.isFooterShowing() && position + 1 == mAdapter.getItemCount()) {
                        return columnCount;

                    } else if (position == 0) {
                        return columnCount;

                    } else {
                        return 1;
                    }
                }
            });

            layoutManager = manager;

        } else {
            layoutManager = new LinearLayoutManager(context);
        }

        return layoutManager;
    }

    private void initToolbar() {
        // mToolbar comes from ToolbarFragment; the search view is taken from the inflated menu
        // item's action view.
        mToolbar.inflateMenu(R.menu.search_episodes_menu);

        MenuItem item = mToolbar.getMenu().findItem(R.id.action_episodes_search);
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setQueryHint(getString(R.string.search_teleproject_episodes_hint));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change both go through the same debounce, so pressing
                // enter does not bypass the delay.
                trySubmitSearchRequest();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                trySubmitSearchRequest();
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideSoftKeyboard();
                // Closing the search view leaves the screen altogether after hiding the keyboard.
                getActivity().onBackPressed();

                // Returning false lets SearchView also run its default close handling.
                return false;
            }
        });

        // Expands the search view at once, so the user can type without tapping the icon.
        mSearchView.setIconified(false);//always show search view
    }

    /**
     * Removing the pending run before posting again keeps only the latest one. For example, typing
     * "a", "b", "c" 100 ms apart leads to a single run 500 ms after "c".
     */
    private void trySubmitSearchRequest() {
        mHandler.removeCallbacks(mSubmitSearchRequest);
        mHandler.postDelayed(mSubmitSearchRequest, SEARCH_DELAY_MILLIS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The search text is not part of the selection. Rows are chosen by teleproject id and by
        // their for-search flag, whatever else is stored in the provider. The id is an int, so the
        // concatenation yields a plain number.
        String selection = "episode_teleproject_id = " + getTeleprojectId()
                + " AND episode_flag_is_for_search = 1 ";

        return new CursorLoader(getActivity(), Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI,
                null, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to release its cursor, so the adapter must stop referencing it.
        mAdapter.swapCursor(null);
    }

    /**
     * getProcessorClass names the processor type this listener handles; every callback updates
     * this fragment's views.
     */
    private SimpleProcessListener<SearchTeleprojectEpisodesProcessor> mSearchTeleprojectEpisodesListener = new BaseProcessListener<SearchTeleprojectEpisodesProcessor>() {

        @Override
        public Class<SearchTeleprojectEpisodesProcessor> getProcessorClass() {
            return SearchTeleprojectEpisodesProcessor.class;
        }

        @Override
        public void onStart(SearchTeleprojectEpisodesProcessor processor) {
            super.onStart(processor);

            mEmptyView.setVisibility(View.GONE);

            // A null air-date string marks a first-page search: the full-screen progress shows and
            // the old list is cleared. Otherwise a later page is loading, so only the footer
            // progress shows below the existing rows.
            if (processor.getAirDateStr() == null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mAdapter.hideProgressFooter();
                mAdapter.swapCursor(null);

            } else {
                mAdapter.showProgressFooter();
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSuccess(SearchTeleprojectEpisodesProcessor processor, Object result) {
            super.onSuccess(processor, result);

            // The empty view appears only for a first-page search whose result is 0. The result is
            // cast to int, so a non-null result must be an Integer.
            if (processor.getAirDateStr() == null && result != null && (int) result == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onEnd(SearchTeleprojectEpisodesProcessor processor) {
            super.onEnd(processor);

            // Only the end of the latest request hides the indicators; an earlier request ending
            // while a newer one runs leaves them visible.
            if (processor.getSearchTag().equals(mSearchRequestTag)) {
                mAdapter.hideProgressFooter();
                mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCanceled(SearchTeleprojectEpisodesProcessor processor) {
            super.onCanceled(processor);

            // Cancellation only logs; the indicators are left to onEnd and to the tag check there.
            Loggi.v(TAG, "Canceled search processor: " + processor.getSearchTag());
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        // Registration is held only while resumed, so the listener's view updates stay within the
        // time the views are on screen.
        HunkyManager.getInstance().unregisterServiceCallbackListener(mSearchTeleprojectEpisodesListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        HunkyManager.getInstance().registerServiceCallbackListener(mSearchTeleprojectEpisodesListener);
    }
}
