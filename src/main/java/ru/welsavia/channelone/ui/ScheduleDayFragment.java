/*
 * Shows one schedule day as a list of telecasts read from the content provider for a fixed time
 * range, and switches between a progress wheel, the list and an empty view with a small state
 * machine. Two flags, one for the cursor load and one for the network schedule request, are kept
 * by the shared base state and read by the three states EMPTY, LOADING and OK to pick the next
 * state. Cursor events come from a CursorLoader in the parent fragment's LoaderManager, and
 * request events come from a HunkyManager listener registered between onStart and onStop. Taps on
 * telecasts are passed up to the parent fragment.
 */
package ru.welsavia.channelone.ui;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pnikosis.materialishprogress.ProgressWheel;

import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.SimpleProcessListener;

import java.util.Date;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.processor.GetScheduleProcessor;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

public class ScheduleDayFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys: the id doubles as the loader id, and the two times bound the page's half-open
     * range of air dates in milliseconds.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_TIME_FROM = "time_from";
    private static final String ARG_TIME_TO = "time_to";

    /**
     * Log tag used by every state's log line; setTag lets a caller replace it, for example to tell
     * pages apart in the log.
     */
    private String TAG = ScheduleDayFragment.class.getSimpleName();

    private ProgressWheel mProgressBar;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private Button mUpdateScheduleButton;
    private ScheduleDayAdapter mAdapter;

    /**
     * True from onForceLoad of the cursor loader until onLoadFinished delivers the result; LOADING
     * reads it so it does not leave before the new cursor arrives.
     */
    private boolean mCursorIsLoading = false;
    /**
     * True while a GetScheduleProcessor request runs, as reported by the listener or seeded in
     * onViewCreated.
     */
    private boolean mScheduleIsLoading = false;

    /**
     * Bound to the main looper and handed to the adapter; onDestroy clears every message posted on
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until onViewCreated enters LOADING; loader and request callbacks call into it, and both
     * arrive only later, since the loader starts in onActivityCreated and the listener is
     * registered in onStart.
     */
    private UiState mCurrentState;

    public void setTag(String tag) {
        this.TAG = tag;
    }

    /**
     * Packs the loader id and the day bounds into the arguments, so they are kept when the system
     * re-creates the fragment.
     */
    public static ScheduleDayFragment newInstance(int id, long timeFrom, long timeTo) {
        ScheduleDayFragment pageFragment = new ScheduleDayFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_TIME_FROM, timeFrom);
        arguments.putLong(ARG_TIME_TO, timeTo);
        arguments.putInt(ARG_ID, id);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor and gets its rows in onLoadFinished.
        mAdapter = new ScheduleDayAdapter(null, new Date(getArguments().getLong(ARG_TIME_FROM)),
                new Date(getArguments().getLong(ARG_TIME_TO)), mHandler);
        // Both callbacks are forwarded only if the parent fragment implements ActionsListener;
        // otherwise the event is dropped.
        mAdapter.setOnActionListener(new ScheduleDayAdapter.ActionsListener() {
            @Override
            public void onTelecastItemClicked(ScheduleDayAdapter.TelecastInfo telecastInfo) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof ScheduleDayAdapter.ActionsListener) {
                    ((ScheduleDayAdapter.ActionsListener) fragment).onTelecastItemClicked(telecastInfo);
                }
            }

            @Override
            public void onLiveStreamingItemSelected(ScheduleDayAdapter.TelecastInfo telecastInfo) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof ScheduleDayAdapter.ActionsListener) {
                    ((ScheduleDayAdapter.ActionsListener) fragment).onLiveStreamingItemSelected(telecastInfo);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_day, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = (ProgressWheel) view.findViewById(R.id.progress_bar);
        // The wheel and the empty view both start hidden; the setState call below decides which
        // one becomes visible.
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mUpdateScheduleButton = (Button) view.findViewById(R.id.update_schedule_button);
        mUpdateScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline tap shows an error instead of starting the request; a started request
                // reaches this page through the listener registered in onStart.
                if (isOnline())
                    HunkyManager.getInstance().startRequest(new GetScheduleProcessor());
                else
                    showNetworkError();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        // Seeds the flag from the running request, because a request that started before the
        // listener was registered never sends onStart here.
        mScheduleIsLoading = HunkyManager.getInstance().isRequestRunning(GetScheduleProcessor.class);
        // Every page begins in LOADING; the wheel appears only if the adapter has no rows yet.
        setState(mLoadingState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader lives in the parent's LoaderManager under this page's id, so pages sharing
        // that parent need distinct ids; initLoader hands back an existing loader with that id,
        // and its last result, instead of creating a new one.
        getParentFragment().getLoaderManager().initLoader(getArguments().getInt(ARG_ID), null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        HunkyManager.getInstance().registerServiceCallbackListener(mGetScheduleProcessListener);
        mAdapter.onFragmentStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops anything still posted on the main-thread handler, so nothing queued runs after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so request events reach the state machine only
        // while the fragment is started.
        HunkyManager.getInstance().unregisterServiceCallbackListener(mGetScheduleProcessListener);
    }

    private SimpleProcessListener<GetScheduleProcessor> mGetScheduleProcessListener = new SimpleProcessListener<GetScheduleProcessor>() {
        @Override
        public Class getProcessorClass() {
            return GetScheduleProcessor.class;
        }

        @Override
        public void onStart(GetScheduleProcessor processor) {
            // Forwards request progress to whichever state is current; the state sets the flag and
            // may switch to another state.
            mCurrentState.onScheduleLoading();
        }

        @Override
        public void onEnd(GetScheduleProcessor processor) {
            mCurrentState.onScheduleLoaded();
        }

    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The range is half-open, so a telecast airing exactly at time_to belongs to the next
        // page, for example the page running from 02:00 to the next 02:00 GMT.
        String sidSelection1 = Contract.Telecasts.TELECAST_AIR_DATE + " >= " + getArguments().getLong(ARG_TIME_FROM);
        String sidSelection2 = Contract.Telecasts.TELECAST_AIR_DATE + " < " + getArguments().getLong(ARG_TIME_TO);
        String sidSelection = DatabaseUtils.concatenateWhere(sidSelection1, sidSelection2);
        return new CursorLoader(getActivity(), Contract.TelecastsJoinTheObjects.CONTENT_URI, null,
                sidSelection, null, null) {
            @Override
            protected void onForceLoad() {
                super.onForceLoad();
                mCurrentState.onCursorLoading();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Acts only on the loader whose id matches this page's argument.
        if (loader.getId() == getArguments().getInt(ARG_ID)) {
            // The cursor is swapped before the state is told, so states that check getItemCount
            // see the new rows.
            mAdapter.swapCursor(data);
            // Scrolls to the telecast the adapter marks as live, if this day contains one.
            int position = mAdapter.getPositionForLiveStreaming();
            if (position != RecyclerView.NO_POSITION)
                mRecyclerView.scrollToPosition(position);
            mCurrentState.onCursorLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the old cursor when the loader is reset; the states are not notified.
        mAdapter.swapCursor(null);
    }

    /**
     * Base state: every method logs and keeps the two shared flags current, and each concrete
     * state calls super first, so the flags are updated before it reads them to choose a
     * transition.
     */
    private abstract class UiState {

        abstract String getName();

        void onCursorLoading() {
            Loggi.d(TAG, getName() + ": " + "onCursorLoading ");
            mCursorIsLoading = true;
        }

        void onCanceledCursorLoading() {
            Loggi.d(TAG, getName() + ": " + "onCanceledCursorLoading ");
            mCursorIsLoading = false;
        }

        void onCursorLoaded(Cursor cursor) {
            Loggi.d(TAG, getName() + ": " + "onCursorLoaded" + " cursor.count = " + (cursor != null ? cursor.getCount() : 0));
            mCursorIsLoading = false;
        }

        void onScheduleLoading() {
            mScheduleIsLoading = true;
            Loggi.d(TAG, getName() + ": " + "onScheduleLoading");
        }

        void onScheduleLoaded() {
            mScheduleIsLoading = false;
            Loggi.d(TAG, getName() + ": " + "onScheduleLoaded");
        }

        void enter() {
            Loggi.d(TAG, getName() + ": enter");
        }

        void exit() {
            Loggi.d(TAG, getName() + ": exit");
        }
    }

    /**
     * Runs exit on the old state before enter on the new one, so the new state's visibility
     * changes win. Example: going from LOADING to EMPTY hides the wheel, then shows the empty view
     * and hides the list.
     */
    private void setState(UiState state) {
        if (mCurrentState != null) {
            mCurrentState.exit();
        }
        state.enter();
        mCurrentState = state;
    }


    /**
     * EMPTY shows only the empty view and leaves once loading begins or a cursor with rows
     * arrives.
     */
    private final UiState mEmptyState = new UiState() {
        @Override
        String getName() {
            return "EMPTY";
        }

        @Override
        void onCursorLoading() {
            super.onCursorLoading();
            setState(mLoadingState);
        }

        @Override
        void onCursorLoaded(Cursor cursor) {
            super.onCursorLoaded(cursor);
            // A null or zero-row cursor keeps the page in EMPTY.
            if (cursor != null && cursor.getCount() > 0) {
                setState(mOkState);
            }
        }

        @Override
        void onScheduleLoading() {
            super.onScheduleLoading();
            setState(mLoadingState);
        }

        @Override
        void enter() {
            super.enter();
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }

        @Override
        void exit() {
            super.exit();
            // Only the empty view is hidden; the list stays GONE until OK's enter or LOADING's
            // onCursorLoaded shows it again.
            mEmptyView.setVisibility(View.GONE);
        }
    };


    /**
     * LOADING leaves only when neither the cursor load nor the request is running, and then picks
     * EMPTY or OK by whether there are rows.
     */
    private final UiState mLoadingState = new UiState() {
        @Override
        String getName() {
            return "LOADING";
        }

        @Override
        void onCanceledCursorLoading() {
            super.onCanceledCursorLoading();
            if (!mScheduleIsLoading) {
                if (mAdapter.getItemCount() == 0) {
                    setState(mEmptyState);
                } else {
                    setState(mOkState);
                }
            }
        }

        @Override
        void onCursorLoaded(Cursor cursor) {
            super.onCursorLoaded(cursor);
            // While the request runs, stay in LOADING. Show the wheel only if the new cursor has
            // nothing to display, and the list (hidden by EMPTY) if it has.
            if (mScheduleIsLoading) {
                if (cursor != null && cursor.getCount() > 0) {
                    mProgressBar.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                // With no request running, this cursor alone decides the next state.
                if (cursor == null || cursor.getCount() == 0) {
                    setState(mEmptyState);
                } else {
                    setState(mOkState);
                }
            }
        }

        @Override
        void onScheduleLoaded() {
            super.onScheduleLoaded();
            // If a reload is still pending, the decision waits for onCursorLoaded. Example: if the
            // provider change triggers onForceLoad before onEnd, mCursorIsLoading is true here,
            // and the page stays in LOADING until the fresh cursor arrives.
            if (!mCursorIsLoading) {
                if (mAdapter.getItemCount() == 0) {
                    setState(mEmptyState);
                } else {
                    setState(mOkState);
                }
            }
        }

        @Override
        void enter() {
            super.enter();
            // Existing rows stay visible without a wheel during a refresh; the wheel shows only
            // when there is nothing to display.
            if (mAdapter.getItemCount() == 0) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void exit() {
            super.exit();
            // Exit always hides the wheel, including when onCursorLoaded showed it while the
            // request ran.
            mProgressBar.setVisibility(View.GONE);
        }
    };

    /**
     * OK keeps the list visible; any new load moves to LOADING, and an empty cursor moves to
     * EMPTY.
     */
    private final UiState mOkState = new UiState() {
        @Override
        String getName() {
            return "OK";
        }

        @Override
        void onCursorLoading() {
            super.onCursorLoading();
            // The list stays visible in LOADING, and because the adapter has rows, no wheel
            // appears.
            setState(mLoadingState);
        }

        @Override
        void onCursorLoaded(Cursor cursor) {
            super.onCursorLoaded(cursor);
            if (cursor == null || cursor.getCount() == 0) {
                setState(mEmptyState);
            }
        }

        @Override
        void onScheduleLoading() {
            super.onScheduleLoading();
            setState(mLoadingState);
        }

        @Override
        void enter() {
            super.enter();
            // There is no exit override: leaving OK keeps the list visible unless the next state
            // hides it, as EMPTY's enter does.
            mRecyclerView.setVisibility(View.VISIBLE);
        }

    };
}
