/*
 * Adapter that binds episode rows from the episodes-join-downloads cursor, with paging and the
 * progress footer handled by AbstractPaginationAdapter. getAirDate supplies the date that the
 * pagination listener receives. Each ViewHolder copies the values of its current row in bind, and
 * listeners made once in its constructor read those copies at click time. Tapping the text opens
 * show details, play starts video from a local download when its file still exists or else from
 * the stream URL, and the star writes the favorite flag through the content provider on a
 * background thread.
 */
package ru.welsavia.channelone.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.ChannelOneApplication;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.cache.VideoCacheHelper;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.GoogleAnalyticsUtils;

public class TeleprojectEpisodesAdapter extends AbstractPaginationAdapter {

    View.OnClickListener onVideoShowClick;

    public TeleprojectEpisodesAdapter(Cursor cursor, PaginationListener paginationListener) {
        super(cursor, paginationListener);
    }

    @Override
    protected Date getAirDate(Cursor cursor) {
        // The air-date column is read as epoch milliseconds, which is what the Date(long)
        // constructor takes.
        return new Date(cursor.getLong(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_AIR_DATE)));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ((ViewHolder) viewHolder).bind(cursor);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // Passing false inflates with the parent's layout params but leaves attaching to
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_teleproject_episode, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.onVideoShowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        return viewHolder;
    }

    /**
     * The click listeners are created once per holder and read these fields only when clicked, so
     * rebinding the holder to another row redirects its clicks without new listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title;
        private ToggleButton star;
        private Uri episodeUri;

        private boolean isFavorite;
        private String videoUrl;
        private String filePath;
        private int itemId;
        private int downloadLink;
        private String preRollUrl;
        private String postRollUrl;
        private String teleprojectName;
        private String teleprojectId;
        public View.OnClickListener onVideoShowClick;
        public Cursor cursor;

        private Context context;

        public ViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();

            image = (ImageView) itemView.findViewById(R.id.item_image);
            title = (TextView) itemView.findViewById(R.id.item_tele_episode_title);

            itemView.findViewById(R.id.item_tele_episode_descr_lay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ShowInfoActivity.getStartIntent(episodeUri, context));
                }
            });

            itemView.findViewById(R.id.item_play_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stream URL is the default; a finished local download replaces it only if
                    // the file is still on disk.
                    String url = videoUrl;

                    if (filePath != null) {

                        File file = new File(filePath);

                        if (file.exists()) {
                            url = Uri.fromFile(file).toString();

                        } else {
                            //file has been deleted
                            VideoCacheHelper.removeSavedFile(context, downloadLink, filePath,
                                    Contract.TeleprojectEpisodes.TABLE_NAME, itemId);
                        }
                    }

                    context.startActivity(VideoActivity.getStartIntent(context, url, itemId, preRollUrl, postRollUrl, 493,
                            teleprojectName, teleprojectId));
                }
            });

            Resources resources = context.getResources();

            star = (ToggleButton) itemView.findViewById(R.id.item_episode_star);
            // The favorite star is shown only for one build flavor; in every other flavor it is
            // hidden and gets no click listener.
            if (!BuildConfig.FLAVOR.equals("eveningUrgant")) {
                star.setVisibility(View.GONE);

            } else {
                Drawable mStarDrawable = resources.getDrawable(R.drawable.teleproject_toggle_star);
                // The drawable is wrapped before tinting so that DrawableCompat can apply the tint
                // list on older API levels too.
                mStarDrawable = DrawableCompat.wrap(mStarDrawable);
                DrawableCompat.setTintList(mStarDrawable, resources.getColorStateList(R.color.teleproject_toggle_star_color_list));
                star.setBackgroundDrawable(mStarDrawable);

                star.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The new value is the inverse of the flag read at the last bind, not the
                        // toggle's own checked state.
                        setFavoriteStatus(itemId, !isFavorite, context);
                    }
                });
            }
        }

        public void bind(Cursor c) {
            // c must already be positioned on the row to show; all cached values come from that
            // row.
            cursor = c;

            itemId = c.getInt(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_ID));
            title.setText(c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_NAME)));

            String imageUrl = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_IMAGE_URL));
            Picasso.with(context)
                    .load(imageUrl)
                    .into(image);

            episodeUri = ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI,
                    c.getLong(c.getColumnIndex(Contract.TeleprojectEpisodes._ID)));
            videoUrl = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_VIDEO_URL));
            preRollUrl = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_PREROLL_URL));
            postRollUrl = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_POSTROLL_URL));

            teleprojectName = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME));
            teleprojectId = c.getString(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_ID));

            // Any positive flag value counts as favorite.
            isFavorite = c.getInt(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE)) > 0;
            star.setChecked(isFavorite);

            // Reset on every bind so that a recycled holder cannot play the previous row's local
            // file; downloadLink is read only when filePath is set.
            filePath = null;

            // 441 is the finished download state
            if (!c.isNull(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID))
                    && c.getInt(c.getColumnIndex(Contract.Downloads.DOWNLOAD_STATE)) == Contract.Downloads.STATE_DOWNLOADED) {
                filePath = c.getString(c.getColumnIndex(Contract.Downloads.DOWNLOAD_FILE_PATH));
                downloadLink = c.getInt(c.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_DOWNLOAD_ID));
            }
        }

        /**
         * The analytics event is sent only when an episode becomes favorite. The provider update
         * runs on a new thread to keep the write off the UI thread, and its result is not checked.
         */
        private void setFavoriteStatus(final int teleprojectEpisodeId, final boolean isFavorite, final Context context) {
            if (isFavorite) {
                GoogleAnalyticsUtils.trackEvent(ChannelOneApplication.getInstance(), "episode_events", "favoured", null, null);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = ContentHelper.createTeleprojectEpisodeFavoriteContentValues(teleprojectEpisodeId, isFavorite);
                    Uri uri = Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(teleprojectEpisodeId);
                    context.getContentResolver().update(uri, cv, null, null);
                }
            }).start();
        }
    }
}
