/*
 * Shows the episodes of one teleproject as a paged, refreshable list, with a toolbar offering
 * episode search and, when the project has more than one rubric, a rubric picker. Two loader
 * callback classes read the project row and its rubrics from the content provider. The rubric
 * result rebuilds the toolbar submenu, and picking an entry stores its id in mCurrentRubric, which
 * the refresh and page processors then send with each request. The episode list itself comes
 * through getCursorLoader, while the processors fetch data by project id, rubric and, for older
 * pages, a date. Arguments must be set through getNewInstance, because the id and name are read
 * back from them on every use.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.model.TeleprojectRubric;
import ru.welsavia.channelone.api.processor.BaseProcessor;
import ru.welsavia.channelone.api.processor.GetTeleprojectEpisodesProcessor;
import ru.welsavia.channelone.storage.Prefs;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.custom.ShowCaseView;
import ru.welsavia.channelone.util.Loggi;
import ru.welsavia.channelone.util.ParseUtils;

public class TeleprojectEpisodesFragment extends AbstractPaginableRefreshableFragment implements ToolbarNavigation {
    private static final String TAG = "TeleprojectEpisodesFragment";

    private static final String EXTRA_TELEPROJECT_ID = "extr_teleprj_id";
    private static final String EXTRA_TELEPROJECT_NAME = "extr_teleprj_name";

    /**
     * Null means the default rubric, that is no rubric filter; otherwise it holds the id of the
     * chosen submenu item, which is the rubric id because changeRubricsInToolbar adds each rubric
     * with its id as the item id.
     */
    private Integer mCurrentRubric;

    private CursorLoader mCursorLoader;

    /**
     * Null until FavoriteLoader has read the project row, and null again after that loader is
     * reset; true when the favourite column is above zero.
     */
    private Boolean isFavorite = null;

    private Handler mHandler = new Handler();

    /**
     * Stores the id and name in the arguments bundle, where getTeleprojectId and
     * getTeleprojectName read them back, so a fragment built without this factory has no arguments
     * to read.
     */
    public static TeleprojectEpisodesFragment getNewInstance(int teleprojectId, String teleprojectName) {
        TeleprojectEpisodesFragment fragment = new TeleprojectEpisodesFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_TELEPROJECT_ID, teleprojectId);
        args.putString(EXTRA_TELEPROJECT_NAME, teleprojectName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.teleproject_episodes_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getTeleprojectName());

        initToolbar();
    }

    private void initToolbar() {
        // Both loaders use fixed ids, so when the view is recreated initLoader reuses an existing
        // loader and its data instead of building a new one.
        new FavoriteLoader().start();
        new RubricsLoader().start();

        mToolbar.inflateMenu(R.menu.teleproject_menu);
        // The favourite actions from the menu resource are removed right after inflating, so
        // neither is shown in this toolbar.
        mToolbar.getMenu().removeItem(R.id.action_set_favorite);
        mToolbar.getMenu().removeItem(R.id.action_remove_from_favorite);

        // The subtitle names the rubric in use; it starts at the default label, matching a null
        // mCurrentRubric.
        mToolbar.setSubtitle(R.string.default_rubric);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.action_episodes_search:
                        // The search fragment is added over the whole content view and put on the
                        // back stack, so Back removes it and returns here; this fragment is its
                        // target, which ToolbarFragment.onAttach checks for a ToolbarNavigation
                        // when no parent fragment is one.
                        Fragment fragment = SearchTeleprojectEpisodesFragment.getNewInstance(getTeleprojectId(), getTeleprojectName());
                        fragment.setTargetFragment(TeleprojectEpisodesFragment.this, 0);
                        getFragmentManager()
                                .beginTransaction()
                                .add(android.R.id.content, fragment)
                                .addToBackStack("search_episodes")
                                .commit();
                        return true;
                    case R.id.action_set_favorite:
                        setFavoriteStatus(getTeleprojectId(), true, getActivity());
                        return true;
                    case R.id.action_remove_from_favorite:
                        setFavoriteStatus(getTeleprojectId(), false, getActivity());
                        return true;
                }

                // Items not handled above are rubric entries when they belong to the group that
                // changeRubricsInToolbar builds, and their item id is the rubric id.
                if (item.getGroupId() == R.id.actions_group_rubrics) {
                    onRubricItemClick(item.getTitle(), item.getItemId());
                }

                return false;
            }

            // Maps the default entry to null and any other entry to its id, shows the title as
            // subtitle, then refreshes so that getRefreshProcessor sends the new rubric.
            private void onRubricItemClick(CharSequence title, int itemId) {
                Loggi.d(TAG, "Rubric chosen: " + title);
                if (itemId == R.id.default_rubric) {
                    mCurrentRubric = null;
                } else {
                    mCurrentRubric = itemId;
                }
                mToolbar.setSubtitle(title);
                refreshAsBySwipe();
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(null);
        // When the activity is finishing, the rubric is cleared before the refresh starts, so
        // getRefreshProcessor builds its processor with no rubric.
        if (getActivity().isFinishing()) {
            mCurrentRubric = null;
            refreshAsBySwipe();
        }
    }

    /**
     * Reads the single row of this project to learn whether it is marked favourite.
     */
    private class FavoriteLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private static final String TAG = "FavoriteLoader";

        /**
         * Must differ from RUBRICS_LOADER_ID, since initLoader with an id already in use returns
         * that existing loader.
         */
        private static final int FAVORITE_LOADER_ID = 342867;

        public void start() {
            getLoaderManager().initLoader(FAVORITE_LOADER_ID, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == FAVORITE_LOADER_ID) {
                Loggi.d(TAG, "onCreateLoader id = " + id);

                return new CursorLoader(
                        getActivity(),
                        Contract.Teleprojects.buildTeleprojectUri(getTeleprojectId()),
                        null,
                        null,
                        null,
                        null
                );
            }

            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == FAVORITE_LOADER_ID) {
                Loggi.d(TAG, "onLoadFinished");

                // An empty cursor leaves isFavorite at its previous value.
                if (data.moveToFirst()) {
                    isFavorite = data.getInt(data.getColumnIndex(Contract.Teleprojects.TELEPROJECT_FAVORITE)) > 0;
                }

                updateToolbarMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == FAVORITE_LOADER_ID) {
                Loggi.d(TAG, "onLoaderReset");
                isFavorite = null;
                updateToolbarMenu();
            }
        }
    }

    /**
     * Loads the rubrics of this project and hands them to changeRubricsInToolbar, or hands null
     * when there are too few to offer a choice.
     */
    private class RubricsLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * A project with this many rubrics or fewer gets no rubric menu: with 1 row the test 1 > 1
         * fails and the list stays null, while with 2 rows both are listed.
         */
        public static final int HIDE_RUBRICS_NUMBER = 1;
        private static final String TAG = "RubricsLoader";

        private static final int RUBRICS_LOADER_ID = 341874;

        public void start() {
            getLoaderManager().initLoader(RUBRICS_LOADER_ID, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == RUBRICS_LOADER_ID) {
                String[] projection = new String[]{
                        Contract.TeleprojectRubrics._ID,
                        Contract.TeleprojectRubrics.RUBRIC_ID,
                        Contract.TeleprojectRubrics.RUBRIC_NAME
                };

                // The project id is passed as a bound argument, so only rows whose
                // rubric_teleproject_id equals it, for example "42", are returned.
                String selection = "rubric_teleproject_id = ?";
                String[] selectionArgs = {
                        String.valueOf(getTeleprojectId()),
                };

                Loggi.d(TAG, "onCreateLoader id = " + id);
                return new CursorLoader(
                        getActivity(),
                        Contract.TeleprojectRubrics.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == RUBRICS_LOADER_ID) {
                Loggi.d(TAG, "onLoadFinished");

                List<TeleprojectRubric> rubricsList = null;

                if (data != null && data.getCount() > HIDE_RUBRICS_NUMBER) {
                    rubricsList = new ArrayList<>(data.getCount());
                    // Reads from the first row, also when the same cursor is delivered again.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        rubricsList.add(new TeleprojectRubric(
                                data.getInt(data.getColumnIndex(Contract.TeleprojectRubrics.RUBRIC_ID)),
                                data.getString(data.getColumnIndex(Contract.TeleprojectRubrics.RUBRIC_NAME))
                        ));
                    }
                }

                changeRubricsInToolbar(rubricsList);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == RUBRICS_LOADER_ID) {
                Loggi.d(TAG, "onLoaderReset");
                changeRubricsInToolbar(null);
            }
        }
    }

    private void updateToolbarMenu() {
    }

    /**
     * The provider update runs on a new background thread and is not awaited, while
     * ParseUtils.subscribeToTeleprojectChannel is called at once on the calling thread with the
     * same flag.
     */
    private static void setFavoriteStatus(final int teleprojectId, final boolean isFavorite, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                context.getContentResolver().update(
                        Contract.Teleprojects.buildTeleprojectUri(teleprojectId),
                        ContentHelper.createTeleprojectFavoriteContentValues(teleprojectId, isFavorite),
                        null,
                        null
                );
            }
        }).start();
        ParseUtils.subscribeToTeleprojectChannel(teleprojectId, isFavorite);
    }

    private String getTeleprojectName() {
        return getArguments().getString(EXTRA_TELEPROJECT_NAME);
    }

    private int getTeleprojectId() {
        return getArguments().getInt(EXTRA_TELEPROJECT_ID);
    }

    @Override
    protected AbstractPaginationAdapter getPaginationAdapter(AbstractPaginationAdapter.PaginationListener paginationListener) {
        return new TeleprojectEpisodesAdapter(null, paginationListener);
    }

    @Override
    protected BaseProcessor getPageRequestProcessor(Date beforeDate) {
        // Each page request carries the date before which episodes are wanted along with the
        // project id and current rubric, so a rubric change also applies to later pages.
        return new GetTeleprojectEpisodesProcessor(getTeleprojectId(), beforeDate, mCurrentRubric);
    }

    @Override
    protected BaseProcessor getRefreshProcessor() {
        // Unlike page requests, the refresh processor is given no date.
        return new GetTeleprojectEpisodesProcessor(getTeleprojectId(), mCurrentRubric);
    }

    @Override
    protected CursorLoader getCursorLoader() {
        // The id is an int and is concatenated in, e.g. id 42 gives "episode_teleproject_id = 42
        // AND episode_flag_teleproject = 1"; the rubric is not part of this selection.
        String selection = "episode_teleproject_id = " + getTeleprojectId() + " AND "
                + "episode_flag_teleproject = 1";

        // A new loader is built on each call, and the latest one is kept in mCursorLoader.
        mCursorLoader = new CursorLoader(
                getActivity(),
                Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI,
                null,
                selection,
                null,
                null);

        return mCursorLoader;
    }

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_arrow_back_white_24dp;
    }

    @Override
    public void onNavigationClick() {
        // The toolbar arrow acts like the Back key for the hosting activity.
        getActivity().onBackPressed();
    }

    /**
     * Hides and disables the rubric item for a null or empty list; otherwise it rebuilds that
     * item's submenu and shows it.
     */
    private void changeRubricsInToolbar(@Nullable List<TeleprojectRubric> rubricsList) {
        MenuItem rubricsMenu = mToolbar.getMenu().findItem(R.id.action_change_rubrics);

        if (rubricsList == null || rubricsList.isEmpty()) {
            rubricsMenu.setVisible(false);
            rubricsMenu.setEnabled(false);

        } else {
            if (rubricsMenu.hasSubMenu()) {
                SubMenu subMenu = rubricsMenu.getSubMenu();

                // Clearing first keeps reloads from duplicating entries; the default entry always
                // comes first, then one entry per rubric in cursor order, all in the rubrics group
                // that onMenuItemClick checks.
                subMenu.clear();
                subMenu.add(R.id.actions_group_rubrics, R.id.default_rubric, 0, R.string.default_rubric);

                for (TeleprojectRubric rubric : rubricsList) {
                    subMenu.add(R.id.actions_group_rubrics, rubric.getId(), 0, rubric.getName());
                }
            }

            rubricsMenu.setVisible(true);
            rubricsMenu.setEnabled(true);

            if (Prefs.needShowRubricsHelp()) {

                // Shown after one second, and only if the fragment is still resumed and no earlier
                // load has shown it meanwhile. The help is marked as shown only when it actually
                // appears, so a skipped attempt is retried on a later load.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed() && Prefs.needShowRubricsHelp()) {
                            ShowCaseView.show(getActivity(), R.layout.layout_show_case_rubrics_help, R.id.show_case_view_hole);
                            Prefs.rubricsHelpWasShown();
                        }
                    }
                }, 1000);
            }

        }
    }
}
