/*
 * Shows the paginated, refreshable news list and adds a toolbar alarm action for notifications
 * about upcoming news broadcasts. The base class drives the main list through the hooks at the
 * bottom: refresh processor, cursor loader, adapter and page processor. Two extra loaders feed the
 * alarm action. The telecast loader fills mNewsReleases and enables the action. The notification
 * loader sets mHasNotifications and the icon. A click picks up to four upcoming releases and opens
 * a chooser dialog, then a minutes-before dialog, and ends in ShowNotificationHelper setting or
 * removing notifications.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.BaseProcessor;
import ru.welsavia.channelone.api.processor.GetNewsListProcessor;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.dialog.ChooseNewsReleaseDialogFragment;
import ru.welsavia.channelone.ui.dialog.ChooseShowNotificationTimeDialogFragment;
import ru.welsavia.channelone.util.Loggi;
import ru.welsavia.channelone.util.ShowNotificationHelper;

public class NewsFragment extends AbstractPaginableRefreshableFragment {

    private static final String TAG = "NewsFragment";
    /**
     * Ids of the two loaders this fragment runs besides the base class's list loader;
     * onCreateLoader and onLoadFinished both switch on them.
     */
    private static final int NEWS_NOTIFICATIONS_LOADER_ID = 147;
    private static final int TELECAST_NEWS_LOADER_ID = 148;
    /**
     * Caps how many upcoming releases the alarm action offers, and is the length of both arrays
     * handed to the chooser.
     */
    private static final int NEAREST_NEWS_RELEASES_NUMBER = 4;

    /**
     * Every news telecast row from the last telecast cursor, in cursor order; only onLoadFinished
     * writes it and only the alarm click reads it.
     */
    private List<NewsRelease> mNewsReleases = new ArrayList<>();
    //Used as container for mNewsReleases but only for NEAREST_NEWS_RELEASES_NUMBER most nearby
    // news releases
    private NewsRelease[] mNearestNewsReleases = new NewsRelease[NEAREST_NEWS_RELEASES_NUMBER];

    private ShowNotificationHelper mShowNotificationHelper;
    /**
     * True when the notification loader found at least one news row; it picks the toolbar icon, is
     * passed to the release chooser and selects between the changed and set toasts.
     */
    private boolean mHasNotifications;
    /**
     * Release picked in the first dialog; turnOnShowNotification reads it after the second dialog
     * returns, so it must be set before that dialog is shown.
     */
    private NewsRelease mChosenNewsRelease;

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderListener = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader;
            switch (id) {
                case TELECAST_NEWS_LOADER_ID:
                    // Only air date and title are projected, which is all a NewsRelease holds.
                    loader = new CursorLoader(getActivity(),
                            Contract.Telecasts.CONTENT_URI,
                            new String[]{Contract.Telecasts.TELECAST_AIR_DATE,
                                    Contract.Telecasts.TELECAST_TITLE},
                            "telecast_type = 'news'",
                            null, null);
                    break;
                case NEWS_NOTIFICATIONS_LOADER_ID:
                    // Null projection returns all columns, but only the row count is used.
                    loader = new CursorLoader(getActivity(),
                            Contract.ShowNotifications
                                    .CONTENT_URI,
                            null,
                            "show_is_news != 0",
                            null,
                            null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown loader id!");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case TELECAST_NEWS_LOADER_ID:
                    // mNewsReleases is filled anew from each delivered cursor. The notify action is
                    // enabled only once this cursor has at least one row.
                    mNewsReleases.clear();
                    if (cursor.moveToFirst()) {
                        do {
                            NewsRelease newsRelease = new NewsRelease();
                            newsRelease.mAirDate = cursor.getLong(cursor.getColumnIndex
                                    (Contract.Telecasts.TELECAST_AIR_DATE));
                            newsRelease.mTitle = cursor.getString(cursor.getColumnIndex
                                    (Contract.Telecasts.TELECAST_TITLE));
                            mNewsReleases.add(newsRelease);
                        } while (cursor.moveToNext());

                        mToolbar.getMenu().findItem(R.id.action_notify_news).setEnabled(true);
                    }
                    break;
                case NEWS_NOTIFICATIONS_LOADER_ID:
                    mHasNotifications = cursor.getCount() != 0;

                    MenuItem menuItem = mToolbar.getMenu().findItem(R.id
                            .action_notify_news);
                    if (mHasNotifications) {
                        menuItem.setIcon(R.drawable.ic_alarm_on_white_24dp);
                    } else {
                        menuItem.setIcon(R.drawable.ic_alarm_add_white_24dp);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * One news telecast: air date in epoch milliseconds, compared directly with
     * System.currentTimeMillis, and its title.
     */
    private static class NewsRelease {
        long mAirDate;
        String mTitle;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.news_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is inflated before the loaders start because onLoadFinished looks up
        // action_notify_news on mToolbar, which the base class provides.
        initToolbarMenu();

        getLoaderManager().initLoader(NEWS_NOTIFICATIONS_LOADER_ID, null, mLoaderListener);
        getLoaderManager().initLoader(TELECAST_NEWS_LOADER_ID, null, mLoaderListener);

        mShowNotificationHelper = new ShowNotificationHelper(getActivity());
    }

    private void initToolbarMenu() {
        mToolbar.inflateMenu(R.menu.list_news_menu);
        // Stays disabled until the telecast loader delivers at least one row.
        mToolbar.getMenu().findItem(R.id.action_notify_news).setEnabled(false);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_notify_news:
                        // Keeps the first releases in cursor order whose air date is after now, up
                        // to four. Example: with releases at now-1h, now+1h and now+3h, two are
                        // kept and the times array is [now+1h, now+3h, 0, 0], unused slots staying
                        // 0. These are the nearest only if the cursor is ordered by air date.
                        long[] nearestNewsReleasesTimes = new long[NEAREST_NEWS_RELEASES_NUMBER];
                        long timeNow = System.currentTimeMillis();
                        int nearestCount = 0;
                        for (NewsRelease newsRelease : mNewsReleases) {
                            if (newsRelease.mAirDate > timeNow) {
                                mNearestNewsReleases[nearestCount] = newsRelease;
                                nearestNewsReleasesTimes[nearestCount] = newsRelease.mAirDate;
                                ++nearestCount;
                            }
                            // Checked after each row, so the loop stops as soon as four are stored
                            // and never writes past the arrays.
                            if (nearestCount >= NEAREST_NEWS_RELEASES_NUMBER) {
                                break;
                            }
                        }
                        showNewsReleaseChooserDialog(nearestNewsReleasesTimes);
                        break;
                }
                // Returning false reports the click as not consumed to the Toolbar.
                return false;
            }
        });
    }

    private void showNewsReleaseChooserDialog(long[] nearestNewsReleasesTimes) {
        // The chooser gets the candidate times and whether notifications exist; its listener maps
        // the returned index back into mNearestNewsReleases.
        ChooseNewsReleaseDialogFragment
                .newInstance(
                        getActivity(),
                        nearestNewsReleasesTimes,
                        mHasNotifications)
                .setOnNewsReleaseSelectedListener(
                        new ChooseNewsReleaseDialogFragment.OnNewsReleaseSelectedListener() {
                            @Override
                            public void onNewsReleaseSelected(int which) {
                                // An index below the array length selects a release and opens the
                                // time dialog; any larger index is taken as the remove-all choice.
                                if (which < mNearestNewsReleases.length) {
                                    mChosenNewsRelease = mNearestNewsReleases[which];
                                    showNotificationTimeChooserDialog();
                                } else {
                                    removeAllNewsNotificationAndShowToast();
                                }
                            }
                        })
                .show(getChildFragmentManager(), null);
    }

    private void showNotificationTimeChooserDialog() {
        // Second step: the user picks how many minutes before air the notification fires.
        ChooseShowNotificationTimeDialogFragment
                .newInstance(
                        getString(R.string.news_notification_dialog_title_2),
                        false)
                .setOnTimeSelectedListener(
                        new ChooseShowNotificationTimeDialogFragment.OnTimeSelectedListener() {
                            @Override
                            public void onTimeSelected(int notifyMinutesBefore) {
                                turnOnShowNotification(notifyMinutesBefore);
                            }
                        })
                .show(getChildFragmentManager(), null);
    }

    private void turnOnShowNotification(int notifyMinutesBefore) {
        Loggi.v(TAG, "Chosen notification before " + notifyMinutesBefore + " minutes.");
        // -1 from the time dialog means remove notifications instead of setting one.
        if (notifyMinutesBefore != -1) {
            // Minutes become milliseconds, and the notification is set only if its fire time is
            // still ahead. Example: 15 minutes is 900000 ms, so a release at now+10min is rejected
            // and one at now+20min is accepted.
            if (mChosenNewsRelease.mAirDate - notifyMinutesBefore * 60 * 1000
                    > System.currentTimeMillis()) {
                mShowNotificationHelper.setupShowNotification(mChosenNewsRelease.mAirDate,
                        notifyMinutesBefore * 60 * 1000, mChosenNewsRelease.mTitle, true);

                // An existing news notification means this one replaces it, so the changed toast
                // is shown; otherwise the set toast.
                int toastRes = mHasNotifications ? R.string.show_notification_changed_toast : R
                        .string.show_notification_set_toast;

                Toast.makeText(getActivity(), toastRes, Toast.LENGTH_SHORT).show();
            } else {
                // The chosen minute count is formatted into the wrong-time message.
                Toast.makeText(getActivity(), getString(R.string
                        .notification_wrong_time, notifyMinutesBefore), Toast.LENGTH_SHORT).show();
            }
        } else {
            removeAllNewsNotificationAndShowToast();
        }
    }

    private void removeAllNewsNotificationAndShowToast() {
        // Removes every news notification through the helper, regardless of which release was
        // chosen.
        mShowNotificationHelper.removeAllNewsNotifications();
        Toast.makeText(getActivity(), R.string.show_notification_removed_toast, Toast
                .LENGTH_SHORT).show();
    }

    @Override
    protected BaseProcessor getRefreshProcessor() {
        return new GetNewsListProcessor();
    }

    @Override
    protected CursorLoader getCursorLoader() {
        // Main list rows come from news joined with downloads, leaving out rows flagged as only
        // for download.
        return new CursorLoader(
                getActivity(),
                Contract.NewsJoinDownloads.CONTENT_URI,
                null,
                "news_flag_is_only_for_download != 1",
                null,
                null);
    }

    @Override
    protected AbstractPaginationAdapter getPaginationAdapter(AbstractPaginationAdapter
            .PaginationListener paginationListener) {
        return new NewsAdapter(null, paginationListener);
    }

    @Override
    protected BaseProcessor getPageRequestProcessor(Date airDate) {
        // Pages are requested by an air date that the base class passes in.
        return new GetNewsListProcessor(airDate);
    }

}
