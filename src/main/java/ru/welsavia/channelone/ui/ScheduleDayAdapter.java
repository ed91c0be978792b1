/*
 * Binds one day's schedule rows from a Cursor into RecyclerView items and tracks which row is on
 * air. When a cursor arrives (constructor, swapCursor, changeCursor, onFragmentStart),
 * initLiveStreamingPosition finds the live row inside the [mTimeFrom, mTimeTo] window and reports
 * it to ActionsListener. It then posts mUpdateLiveStreamPosition on the caller's Handler for each
 * future start time and for the window end, so the highlight moves through the day.
 * ViewHolder.bind compares each row's position with mLiveStreamingPosition to pick the live style,
 * and TelecastInfo carries one row's fields to the listener.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.model.Telecast;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Адаптер для отображения значений расписания на один день.
 */
public class ScheduleDayAdapter extends CursorRecyclerAdapter {
    /**
     * -1 marks that no row is live; mLiveStreamingPosition uses the same value.
     */
    public static final int INVALID_POSITION = -1;

    private static final String TAG = ScheduleDayAdapter.class.getSimpleName();

    public static final SimpleDateFormat DATE_FORMAT;

    static {
        // Times render as HH:mm in fixed GMT+3, whatever the device zone; an air date of 0 ms
        // shows as 03:00.
        DATE_FORMAT = new SimpleDateFormat("HH:mm");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+3"));
    }

    private ActionsListener mActionsListener;

    /**
     * Cursor position of the row on air now, or -1; written by searchLiveStreamingPosition and
     * setupUpdateTimer and read by bind.
     */
    private int mLiveStreamingPosition = -1;

    /**
     * Bounds of the shown day: outside them no row counts as live, and mTimeTo also gets a timer
     * so the highlight is recomputed when the day ends.
     */
    private final Date mTimeFrom;
    private final Date mTimeTo;

    private Handler mHandler;
    /**
     * Runs at each scheduled time: recomputes the live row on the current cursor, then redraws
     * every item.
     */
    private Runnable mUpdateLiveStreamPosition = new Runnable() {
        @Override
        public void run() {
            Loggi.v(TAG, "Update live stream position");
            searchLiveStreamingPosition(getCursor());
            notifyDataSetChanged();
        }
    };

    /**
     * Интерфейс для посылки событий о нажатии на определенный пункт расписания или на возможность
     * включения эфирного видео.
     */
    public interface ActionsListener {
        void onTelecastItemClicked(TelecastInfo telecastInfo);

        void onLiveStreamingItemSelected(TelecastInfo telecastInfo);
    }

    public ScheduleDayAdapter(Cursor data, Date fromTime, Date toTime, Handler handler) {
        super(data);
        mTimeFrom = fromTime;
        mTimeTo = toTime;
        mHandler = handler;

        // Runs before any listener can be attached, so the first live-row report from the
        // constructor reaches no one.
        initLiveStreamingPosition(data);
    }

    public void setOnActionListener(ActionsListener actionsListener) {
        this.mActionsListener = actionsListener;
    }

    private void setupUpdateTimer(Cursor cursor) {
        // Drops every pending callback and message on this Handler, so timers from an earlier
        // cursor never pile up.
        mHandler.removeCallbacksAndMessages(null);
        if (cursor != null && cursor.moveToFirst()) {
            Date now = new Date();
            do {
                Date scheduledTelecastStartTime = new Date(cursor.getLong(cursor.getColumnIndex
                        (Contract.Telecasts.TELECAST_AIR_DATE)));
                if (scheduledTelecastStartTime.after(now)) {
                    // postAtTime uses the uptime clock, so the wall-clock gap to the start is
                    // added to SystemClock.uptimeMillis. Example: at 10:00 with rows at 09:30,
                    // 10:15 and 11:00 and mTimeTo at 12:00, runs are posted 15, 60 and 120 minutes
                    // ahead.
                    mHandler.postAtTime(mUpdateLiveStreamPosition, SystemClock.uptimeMillis() +
                            (scheduledTelecastStartTime.getTime() - now.getTime()));
                    Loggi.v(TAG, "Handler will update current position at " +
                            scheduledTelecastStartTime);
                }
            } while (cursor.moveToNext());
            if (mTimeTo.after(now)) {
                mHandler.postAtTime(mUpdateLiveStreamPosition, SystemClock.uptimeMillis() +
                        (mTimeTo.getTime() - now.getTime()));
            }
        } else {
            // With no rows there is nothing to schedule and no live row.
            mLiveStreamingPosition = -1;
        }
    }

    private void searchLiveStreamingPosition(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            Date now = new Date();

            // Outside the day's window nothing is live, so past and future days show no highlight.
            if (now.before(mTimeFrom) || now.after(mTimeTo)) {
                mLiveStreamingPosition = -1;
                return;
            }

            // Relies on rows sorted by air date ascending. The last row that started before now is
            // live, and the first future row ends the scan; before the first start none is.
            mLiveStreamingPosition = -1;
            do {
                Date scheduledTelecastStartTime = new Date(cursor.getLong(cursor.getColumnIndex
                        (Contract.Telecasts.TELECAST_AIR_DATE)));
                if (scheduledTelecastStartTime.before(now)) {
                    mLiveStreamingPosition = cursor.getPosition();
                } else {
                    break;
                }
            } while (cursor.moveToNext());
        } else {
            mLiveStreamingPosition = -1;
        }

        // Once a live row is found, the cursor is moved back to it and that row is sent to the
        // listener; the cursor is left at that position.
        if (cursor != null && mLiveStreamingPosition != -1) {
            getItem(mLiveStreamingPosition);
            if (mActionsListener != null) {
                cursor.moveToPosition(mLiveStreamingPosition);
                mActionsListener.onLiveStreamingItemSelected(TelecastInfo.createInstanceFromCursor
                                (cursor));
            }
        }
    }

    /**
     * Recomputes the live row and reschedules timers against the current time, then redraws, for
     * use when the hosting fragment starts.
     */
    public void onFragmentStart() {
        initLiveStreamingPosition(getCursor());

        notifyDataSetChanged();
    }

    /**
     * Finds the live row first, then rebuilds the timers; each step moves the cursor to its first
     * row itself.
     */
    private void initLiveStreamingPosition(Cursor cursor) {
        searchLiveStreamingPosition(cursor);

        setupUpdateTimer(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The live row is computed on the incoming cursor before the base class takes it, so the
        // position already matches the new data.
        initLiveStreamingPosition(cursor);

        return super.swapCursor(cursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        initLiveStreamingPosition(cursor);

        super.changeCursor(cursor);
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((ViewHolder) holder).bind(cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_telecast,
                viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Context context;
        private ImageView image;
        private ImageView videoExistIcon;
        private View extendedLayout;
        private TextView time;
        private TextView title;

        /**
         * Live and ordinary styles are read once per holder, so bind only switches between them.
         */
        private int simpleTitleColor;
        private int simpleTimeColor;
        private String simpleTitleFontPath;
        private int airTitleColor;
        private int airTimeColor;
        private String airTitleFontPath;
        private TelecastInfo telecastInfo;

        public ViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();

            time = (TextView) itemView.findViewById(R.id.item_telecast_time);
            title = (TextView) itemView.findViewById(R.id.item_telecast_title);
            extendedLayout = itemView.findViewById(R.id.item_telecast_extended_layout);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            videoExistIcon = (ImageView) itemView.findViewById(R.id.item_telecast_has_video_icon);

            itemView.findViewById(R.id.item_play_click).setOnClickListener(this);
            itemView.setOnClickListener(this);

            Resources resources = context.getResources();
            airTitleColor = resources.getColor(R.color.primary);
            airTimeColor = resources.getColor(R.color.primary);
            airTitleFontPath = resources.getString(R.string.font_main_medium);
            simpleTitleColor = resources.getColor(R.color.primary_text);
            simpleTimeColor = resources.getColor(R.color.secondary_text);
            simpleTitleFontPath = resources.getString(R.string.font_main_regular);
        }

        public void bind(Cursor cursor) {
            telecastInfo = TelecastInfo.createInstanceFromCursor(cursor);
            title.setText(telecastInfo.getTitle());
            time.setText(ScheduleDayAdapter.DATE_FORMAT.format(telecastInfo.getAirDate()));

            // The live row gets the primary colour and medium font. Every other row resets
            // colours, font and the extended layout, so a recycled holder drops the live style.
            if (cursor.getPosition() == mLiveStreamingPosition) {
                // The image is cleared first so a recycled holder never keeps another row's
                // picture, including on tablets where nothing new is loaded.
                image.setImageDrawable(null);

                if (context.getResources().getBoolean(R.bool.is_tablet)) {
                    // на планстенах не показываем полный вариант пункта идущей в данный момент
                    // трансляции
                    extendedLayout.setVisibility(View.GONE);
                } else {
                    extendedLayout.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(telecastInfo.getPreviewImage()).into(image);
                }

                time.setTextColor(airTimeColor);
                title.setTextColor(airTitleColor);
                CalligraphyUtils.applyFontToTextView(context, title, airTitleFontPath);
            } else {
                extendedLayout.setVisibility(View.GONE);
                time.setTextColor(simpleTimeColor);
                title.setTextColor(simpleTitleColor);
                CalligraphyUtils
                        .applyFontToTextView(context, title, simpleTitleFontPath);

                // The icon is hidden only when there is no object video URL and the row is not
                // news, so news rows always show it. The type is dereferenced here and must not be
                // null.
                boolean hasVideo = true;
                if (telecastInfo.getObjectVideoUrl() == null && !telecastInfo.getType().equals
                        (Telecast.TELECAST_TYPE_NEWS)) {
                    hasVideo = false;
                }
                videoExistIcon.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The play area always opens the live stream, whichever row it belongs to; any other
            // click reports the TelecastInfo from the last bind.
            if (v.getId() == R.id.item_play_click) {
                context.startActivity(VideoActivity.getLiveStreamStartIntent(context));
            } else if (mActionsListener != null) {
                mActionsListener.onTelecastItemClicked(telecastInfo);
            }
        }
    }

    /**
     * Класс данных, содержащих информацию о телепередаче.
     */
    public static class TelecastInfo {
        private String title;
        private String previewImage;
        private String previewVideo;
        private Date airDate;
        private String type;
        private long showId;
        private String objectVideoUrl;

        /**
         * Reads the row at the cursor's current position. The cursor must carry every column named
         * here, including the joined object video URL, because getColumnIndex returns -1 for a
         * missing column.
         */
        private static TelecastInfo createInstanceFromCursor(Cursor cursor) {
            TelecastInfo telecastInfo = new TelecastInfo();
            telecastInfo.title = cursor.getString(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_TITLE));
            telecastInfo.airDate = new Date(cursor.getLong(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_AIR_DATE)));
            telecastInfo.previewVideo = cursor.getString(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_PREVIEW_VIDEO_URL));
            telecastInfo.previewImage = cursor.getString(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_PREVIEW_IMAGE_URL));
            telecastInfo.type = cursor.getString(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_TYPE));
            telecastInfo.showId = cursor.getLong(cursor.getColumnIndex
                    (Contract.Telecasts.TELECAST_SHOW_ID));
            telecastInfo.objectVideoUrl = cursor.getString(cursor.getColumnIndex
                    (Contract.TelecastsJoinTheObjects.OBJECT_VIDEO_URL));

            return telecastInfo;
        }

        /**
         * Private, so instances come only from cursor rows.
         */
        private TelecastInfo() {
        }

        public String getTitle() {
            return title;
        }

        public Date getAirDate() {
            return airDate;
        }

        public String getPreviewVideo() {
            return previewVideo;
        }

        public String getPreviewImage() {
            return previewImage;
        }

        public String getType() {
            return type;
        }

        public long getShowId() {
            return showId;
        }

        public String getObjectVideoUrl() {
            return objectVideoUrl;
        }
    }

    /**
     * The same value bind compares against; -1 when nothing is live.
     */
    public int getPositionForLiveStreaming() {
        return this.mLiveStreamingPosition;
    }

}
