/*
 * Base class for list screens backed by a cursor loader. Subclasses supply the layout manager, the
 * adapter and the CursorLoader; this class wires them together and toggles an empty-state view.
 * Views are looked up in onViewCreated, the adapter is built in onActivityCreated before the
 * loader starts, and each loaded cursor is swapped into the adapter. The first fully visible
 * position is saved across recreation and scrolled to once the restored data has loaded.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.util.Loggi;

public abstract class AbstractRecyclerFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = AbstractRecyclerFragment.class.getSimpleName();

    public static final int RECYCLER_LOADER_ID = 0;

    private static final String STATE_RECYCLER_VIEW_POSITION = "recycler_view_position";

    private RecyclerView mRecyclerView;

    private View mEmptyView;
    private TextView mEmptyTitle;
    private TextView mEmptyMessage;
    private View mEmptyButton;
    private View mEmptyIcon;

    /**
     * A value of -1 means there is no position to restore.
     */
    private int mRestoredRecyclerViewPosition = -1;

    private CursorRecyclerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mRestoredRecyclerViewPosition = savedInstanceState.getInt(STATE_RECYCLER_VIEW_POSITION);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.fr_recycler_view);
        mEmptyView = view.findViewById(R.id.empty_recycler_view);
        mEmptyTitle = (TextView) view.findViewById(R.id.empty_title);
        mEmptyMessage = (TextView) view.findViewById(R.id.empty_message);
        mEmptyButton = view.findViewById(R.id.empty_update_button);
        mEmptyIcon = view.findViewById(R.id.empty_icon_telek);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before initLoader is called, because a loader that already holds
        // data can deliver it to onLoadFinished, which swaps it into mAdapter.
        initializeRecyclerView();

        getLoaderManager().initLoader(RECYCLER_LOADER_ID, null, this);
    }

    private void initializeRecyclerView() {
        mRecyclerView.setLayoutManager(getLayoutManager(getActivity()));
        mAdapter = getNewCursorRecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The adapter has no rows yet at this point, so onLoadFinished scrolls again once data
        // arrives.
        mRecyclerView.scrollToPosition(mRestoredRecyclerViewPosition);
    }

    protected abstract RecyclerView.LayoutManager getLayoutManager(Context context);

    protected abstract CursorRecyclerAdapter getNewCursorRecyclerAdapter();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        // The position stays -1 when the layout manager is neither type, and
        // findFirstCompletelyVisibleItemPosition also returns -1 when no item is fully visible;
        // onLoadFinished treats -1 as nothing to restore.
        int position = -1;

        if (lm instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        } else if (lm instanceof GridLayoutManager) {
            position = ((GridLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        }

        Loggi.d(TAG, "save RecyclerView position = " + position);
        outState.putInt(STATE_RECYCLER_VIEW_POSITION, position);
    }

    /**
     * Sets the empty-state text, and uses GONE for the retry button and icon when they are not
     * wanted, so they take no layout space.
     */
    protected void updateEmptyView(String title, String message, boolean showRetryButton, boolean showImage) {
        mEmptyTitle.setText(title);
        mEmptyMessage.setText(message);
        mEmptyButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
        mEmptyIcon.setVisibility(showImage ? View.VISIBLE : View.GONE);
    }

    protected void showEmptyView(boolean show) {
        Loggi.d(TAG, "showEmptyView = " + show);
        mEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public CursorRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loggi.d(TAG, "onCreateLoader id = " + id);
        return getCursorLoader();
    }

    protected abstract CursorLoader getCursorLoader();

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Loggi.d(TAG, "onLoadFinished data.getCount() = " + data.getCount());
        // An empty cursor shows the empty-state view, and any row hides it.
        showEmptyView(data.getCount() == 0);
        mAdapter.swapCursor(data);

        // Scrolls once after the first load and then clears the position, so later reloads keep
        // the user's place instead of jumping back.
        if (mRestoredRecyclerViewPosition != -1) {
            mRecyclerView.scrollToPosition(mRestoredRecyclerViewPosition);
            mRestoredRecyclerViewPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Loggi.d(TAG, "onLoaderReset");
        // Detaches the cursor from the adapter, so the adapter holds no reference to data the
        // loader is releasing.
        mAdapter.swapCursor(null);
    }
}
