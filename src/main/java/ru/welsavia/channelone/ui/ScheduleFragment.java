/*
 * Hosts the schedule as a pager of five day pages, from two days before the current schedule day
 * to two days after it, each a ScheduleDayFragment for a 24-hour range starting at 02:00 GMT. The
 * inner adapter computes the ranges and tab titles. It rebuilds them on every start and through a
 * handler post timed for the end of the current day, which forces new page fragments because the
 * page ids are the range start times. Taps reported by the pages open news, a show screen or a
 * toast by telecast type, and on tablets they fill a live card. A schedule request starts on
 * create when the cache calls for one.
 */
package ru.welsavia.channelone.ui;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.SimpleProcessListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.welsavia.channelone.ChannelOneApplication;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.api.processor.GetScheduleProcessor;
import ru.welsavia.channelone.storage.cache.CacheHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.ui.widget.SlidingTabLayout;
import ru.welsavia.channelone.util.GoogleAnalyticsUtils;

public class ScheduleFragment extends ToolbarFragment implements ScheduleDayAdapter.ActionsListener {

    private static final String TAG = ScheduleFragment.class.getSimpleName();


    /**
     * Abbreviated weekday name in the Russian locale, used as the title of the two outer pages.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EE", new Locale("RU"));

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private ScheduleAdapter mAdapter;
    /**
     * Carries the day-rollover post and is bound to the thread that creates the fragment;
     * onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    private TextView mTime;
    private TextView mTitle;
    private ImageView mImage;
    private View mLiveCard;

    /**
     * Only page selection matters here: each selected page reports a screen view named by its
     * position.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            GoogleAnalyticsUtils.trackScreenView(ChannelOneApplication.getInstance(),
                    GoogleAnalyticsUtils.scheduleScreenNameByPosition(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a schedule download only when the cache helper asks for one; the day pages learn
        // of it through their own listeners.
        if (CacheHelper.shouldUpdateSchedule(ChannelOneApplication.getInstance())) {
            HunkyManager.getInstance().startRequest(new GetScheduleProcessor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.schedule_title);
        // The live card and its views exist only in the tablet layout; on phones these fields stay
        // null, and onLiveStreamingItemSelected checks isTablet before it uses them.
        if (isTablet()) {
            mTime = (TextView) view.findViewById(R.id.item_telecast_time);
            mTitle = (TextView) view.findViewById(R.id.item_telecast_title);
            mImage = (ImageView) view.findViewById(R.id.item_image);
            view.findViewById(R.id.item_play_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play control always opens the live stream, whichever telecast the card
                    // shows.
                    startActivity(VideoActivity.getLiveStreamStartIntent(getActivity()));
                }
            });
            mLiveCard = view.findViewById(R.id.live_card);
            mLiveCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the telecast set by onLiveStreamingItemSelected; until one is
                    // set, a tap does nothing.
                    ScheduleDayAdapter.TelecastInfo telecastInfo = (ScheduleDayAdapter.TelecastInfo) mLiveCard.getTag();
                    if (telecastInfo != null)
                        onTelecastItemClicked(telecastInfo);
                }
            });
        }
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mAdapter = new ScheduleAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);
        // Opens on today, the middle of the five pages.
        mViewPager.setCurrentItem(ScheduleAdapter.TODAY_POSITION);

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.layout_tab_indicator, R.id.tab_text);
        mSlidingTabLayout.setDistributeEvenly(true);
        // Tablets show all five tabs, while phones show three and keep the active tab centred.
        mSlidingTabLayout.setMaxVisibleTabs(isTablet() ? 5 : 3);
        mSlidingTabLayout.setActiveTabAlwaysInCenter(!isTablet());
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_text_selected));
        mSlidingTabLayout.setOnPageChangeListener(mPageChangeListener);
        mSlidingTabLayout.setViewPager(mViewPager, ScheduleAdapter.TODAY_POSITION);
    }

    @Override
    public void onTelecastItemClicked(ScheduleDayAdapter.TelecastInfo telecastInfo) {
        // News telecasts open the news screen, whatever their show id.
        if (Telecast.TELECAST_TYPE_NEWS.equals(telecastInfo.getType())) {
            startActivity(NewsActivity.getStartIntent(getActivity()));
        } else {
            long id = telecastInfo.getShowId();
            // A preview video marks the show screen as promo, and the air date is passed as its
            // begin time.
            boolean promo = telecastInfo.getPreviewVideo() != null;
            long beginTime = telecastInfo.getAirDate().getTime();
            // A show id of 0 means the telecast has no screen of its own, so a toast is shown; a
            // non-zero id whose type is not movie, simple or teleproject does nothing.
            if (id != 0) {
                Uri uri = null;
                if (Telecast.TELECAST_TYPE_MOVIE.equals(telecastInfo.getType())
                        || Telecast.TELECAST_TYPE_SIMPLE.equals(telecastInfo.getType())) {
                    // Movies and simple telecasts share one show URI, and teleprojects use the
                    // episodes URI; both get the show id appended.
                    uri = ContentUris.withAppendedId(Contract.SimpleShowsJoinDownloads.CONTENT_URI, id);
                } else if (Telecast.TELECAST_TYPE_TELEPROJECT.equals(telecastInfo.getType())) {
                    uri = ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI, id);
                }
                if (uri != null) {
                    startActivity(ShowInfoActivity.getStartIntent(uri, promo, beginTime, getActivity()));
                }
            } else {
                showToast(getString(R.string.no_sepatate_screen_for_telecast));
            }
        }

    }

    @Override
    public void onLiveStreamingItemSelected(ScheduleDayAdapter.TelecastInfo telecastInfo) {
        if (isTablet()) {
            // The tag is read by the live card's click listener set in onViewCreated.
            mLiveCard.setTag(telecastInfo);
            mTitle.setText(telecastInfo.getTitle());
            mTime.setText(ScheduleDayAdapter.DATE_FORMAT.format(telecastInfo.getAirDate()));
            // Clears the previous picture so it is not shown while Picasso loads the new one.
            mImage.setImageDrawable(null);
            Picasso.with(getActivity()).load(telecastInfo.getPreviewImage()).into(mImage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        HunkyManager.getInstance().registerServiceCallbackListener(mGetScheduleProcessListener);
        // Recomputes the pages on each start, so returning after the schedule day has changed
        // shows the current dates.
        mAdapter.onFragmentStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        HunkyManager.getInstance().unregisterServiceCallbackListener(mGetScheduleProcessListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Registered only between onStart and onStop, for GetScheduleProcessor events.
     */
    private SimpleProcessListener<GetScheduleProcessor> mGetScheduleProcessListener = new BaseFragment.BaseProcessListener<GetScheduleProcessor>() {

        @Override
        public Class getProcessorClass() {
            return GetScheduleProcessor.class;
        }

    };

    /**
     * Title and day bounds of one pager page, fixed at construction.
     */
    private static class PageInfo {
        public final String title;
        public final Date dateFrom;
        public final Date dateTo;

        public PageInfo(String title, Date dateFrom, Date dateTo) {
            this.title = title;
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
        }
    }

    private class ScheduleAdapter extends FragmentPagerAdapter {
        /**
         * Five pages with today in the middle, so yesterday and tomorrow sit beside it and
         * positions 0 and 4 are two days away.
         */
        public static final int PAGE_COUNT = 5;
        public static final int TODAY_POSITION = 2;
        public static final int YESTERDAY_POSITION = 1;
        public static final int TOMORROW_POSITION = 3;
        private PageInfo[] mPages = new PageInfo[PAGE_COUNT];
        private Context mContext;

        public ScheduleAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            initPagesInfo();
        }

        private void initPagesInfo() {
            // All bounds are computed in GMT, whatever the device time zone.
            Calendar calendarNow = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            Calendar calendarMidnight = (Calendar) calendarNow.clone();
            calendarMidnight.set(Calendar.HOUR_OF_DAY, 0);
            calendarMidnight.set(Calendar.MINUTE, 0);
            calendarMidnight.set(Calendar.SECOND, 0);
            calendarMidnight.set(Calendar.MILLISECOND, 0);

            Calendar calendar2AM = (Calendar) calendarNow.clone();
            calendar2AM.set(Calendar.HOUR_OF_DAY, 2);
            calendar2AM.set(Calendar.MINUTE, 0);
            calendar2AM.set(Calendar.SECOND, 0);
            calendar2AM.set(Calendar.MILLISECOND, 0);

            // A schedule day starts at 02:00 GMT
            Calendar calendarToday = (Calendar) calendarNow.clone();
            calendarToday.set(Calendar.HOUR_OF_DAY, 2);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);

            // Between 00:00 and 02:00 GMT, the schedule day began at 02:00 on the previous date.
            // Example: at 01:30 GMT on the 10th, today runs from 02:00 on the 9th to 02:00 on the
            // 10th; at 03:00 on the 10th, it starts at 02:00 on the 10th.
            if (calendarNow.after(calendarMidnight) && calendarNow.before(calendar2AM)) {
                calendarToday.add(Calendar.DAY_OF_MONTH, -1);
            }
            for (int i = 0; i < mPages.length; i++) {
                // Each page is offset by whole days from today's start T. Example: page 0 covers T
                // minus two days to T minus one day, and page 4 covers T plus two days to T plus
                // three days.
                Date dateFrom = new Date(calendarToday.getTimeInMillis() + (i - ScheduleAdapter.TODAY_POSITION) * DateUtils.DAY_IN_MILLIS);
                Date dateTo = new Date(dateFrom.getTime() + DateUtils.DAY_IN_MILLIS);
                String title;
                if (i == TODAY_POSITION) {
                    title = mContext.getString(R.string.schedule_today).toUpperCase();
                } else if (i == YESTERDAY_POSITION) {
                    title = mContext.getString(R.string.schedule_yesterday).toUpperCase();
                } else if (i == TOMORROW_POSITION) {
                    title = mContext.getString(R.string.schedule_tomorrow).toUpperCase();
                } else {
                    // Only positions 0 and 4 use the weekday name of their start date.
                    title = DATE_FORMAT.format(dateFrom).toUpperCase();
                }
                mPages[i] = new PageInfo(title, dateFrom, dateTo);
            }

            // postAtTime expects an instant on the uptime clock, so the wall-clock time left until
            // today's page ends is added to the current uptime. Example: with 3 hours left, the
            // rebuild runs after about 3 hours of uptime.
            long time = SystemClock.uptimeMillis() + mPages[TODAY_POSITION].dateTo.getTime() - new Date().getTime();
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    reInitPagesInfo();
                }
            }, time);
        }

        /**
         * Recomputes the ranges, makes the pager rebuild every page, and rebinds the tabs so they
         * show the new titles at the current position.
         */
        private void reInitPagesInfo(){
            initPagesInfo();
            notifyDataSetChanged();
            mSlidingTabLayout.setViewPager(mViewPager, mViewPager.getCurrentItem());
        }

        @Override
        public long getItemId(int position) {
            // Returns the start time in milliseconds; FragmentPagerAdapter tags fragments by this
            // id, so new dates create new fragments instead of reusing the old ones. getItem also
            // narrows it to int for the page's loader id.
            return mPages[position].dateFrom.getTime();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and re-create every page.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = ScheduleDayFragment.newInstance((int) getItemId(position),
                    mPages[position].dateFrom.getTime(), mPages[position].dateTo.getTime());
            fragment.setTargetFragment(ScheduleFragment.this, 0);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages[position].title;
        }

        /**
         * Called from the fragment's onStart; through initPagesInfo it also posts another rollover
         * rebuild.
         */
        public void onFragmentStart() {
            reInitPagesInfo();
        }
    }
}
