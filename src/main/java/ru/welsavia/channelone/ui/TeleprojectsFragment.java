/*
 * Lists all teleprojects from the content provider and narrows the list by name as the user types
 * into a toolbar search view. Each change of text stores a filter, restarts loader 0 so that
 * getCursorLoader builds a new selection, and swaps the empty-view texts. Network refresh uses
 * GetTeleprojectsProcessor and is requested only when CacheHelper reports that the stored projects
 * need updating.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;

import ru.welsavia.channelone.ChannelOneApplication;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.BaseProcessor;
import ru.welsavia.channelone.api.processor.GetTeleprojectsProcessor;
import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.storage.provider.Contract;

public class TeleprojectsFragment extends AbstractSwipeRecyclerFragment {
    /**
     * Null means no filter; filterData never stores an empty string here.
     */
    private String mCurFilter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.teleprojects_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initToolbarMenu();
    }

    private void initToolbarMenu() {
        mToolbar.inflateMenu(R.menu.list_teleprojects_menu);

        SearchView searchView = (SearchView) mToolbar.getMenu().findItem(R.id.action_teleprojects_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_teleprojects_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to the SearchView's default handling, because
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterData(newText);
                return true;
            }
        });
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {

        // On tablets a grid is used in which the header at position 0 spans every column, e.g.
        // with 3 columns it takes a full row and each card takes one cell.
        if (isTablet()) {
            final int columnCount = getResources().getInteger(R.integer.column_count);
            GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? columnCount : 1;
                }
            });
            return layoutManager;
        } else {
            return new LinearLayoutManager(context);
        }
    }

    @Override
    protected CursorRecyclerAdapter getNewCursorRecyclerAdapter() {
        return new TeleprojectsAdapter(null);
    }

    @Override
    protected BaseProcessor getRefreshProcessor() {
        return new GetTeleprojectsProcessor();
    }

    @Override
    protected boolean shouldUpdateData() {
        return CacheHelper.shouldUpdateTeleprojects(ChannelOneApplication.getInstance());
    }

    @Override
    protected CursorLoader getCursorLoader() {
        return new CursorLoader(
                getActivity(),
                Contract.Teleprojects.CONTENT_URI,
                null,
                getFilterSelection(),
                null,
                null
        );
    }

    /**
     * Matches the upper-cased text anywhere in the upper-cased name, e.g. "news" becomes
     * teleproject_name_uppercase LIKE '%NEWS%'; a null filter gives a null selection, which loads
     * every row.
     */
    private String getFilterSelection() {
        // single quotes are doubled so the filter stays inside the SQL string literal
        return mCurFilter == null ? null : "teleproject_name_uppercase LIKE "
                + "'%" + mCurFilter.toUpperCase().replace("'", "''") + "%'";
    }

    public void filterData(String filter) {
        // The list goes back to the top before the new result loads.
        getRecyclerView().scrollToPosition(0);

        mCurFilter = TextUtils.isEmpty(filter) ? null : filter;

        // Restarting discards the old loader, so getCursorLoader runs again with the new
        // selection.
        getLoaderManager().restartLoader(0, null, this);

        // While a filter is set, the no-results text is shown; clearing the filter restores the
        // default empty texts.
        if (mCurFilter != null) {
            updateEmptyView("", getString(R.string.search_no_results), false, false);
        } else {
            updateEmptyView(getString(R.string.empty_title), getString(R.string.empty_text), true, false);
        }
    }
}
