/*
 * Shows downloaded items from a cursor as a list whose position 0 is a fixed header, followed by
 * one row per cursor row. Each row's type column selects which joined columns (news, simple show
 * or teleproject episode) fill the title, image, ad URLs and the values handed to the player.
 * Tapping the description opens the details screen; tapping play starts the local file if it
 * exists, or otherwise asks the dialog interface to offer a retry download. In the eveningUrgant
 * flavor episode rows get a favourite star that writes the change to the content provider on a
 * background thread.
 */
package ru.welsavia.channelone.ui;

import android.content.ContentUris;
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

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.ChannelOneApplication;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.GoogleAnalyticsUtils;

public class DownloadsAdapter extends CursorRecyclerAdapter {

    /**
     * May be null, in which case tapping play on a missing file does nothing.
     */
    private DownloadDialogInterface mDialogInterface;

    public DownloadsAdapter(Cursor cursor, DownloadDialogInterface dialogInterface) {
        super(cursor);
        mDialogInterface = dialogInterface;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position - 1 - because of header
        if (position != 0) {
            // Cursor row = adapter position minus one, e.g. position 3 binds cursor row 2; the
            // header at position 0 is never bound.
            super.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * Only item rows reach this, since position 0 is filtered out above, so the holder is always
     * the item ViewHolder.
     */
    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((ViewHolder) holder).bind(cursor);
    }

    @Override
    public final int getItemViewType(int position) {
        // Resource ids serve as view type values, so onCreateViewHolder can switch on them.
        return position == 0 ? R.id.adapter_view_type_header : R.id.adapter_view_type_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case R.id.adapter_view_type_header:
                View header = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_recycler_empty_header, viewGroup, false);
                holder = new SimpleViewHolder(header);
                break;
            // Every type other than the header, i.e. the item type, gets a download row.
            default:
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
                holder = new ViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public final int getItemCount() {
        // One more than the cursor rows, so an empty cursor still yields a count of 1 (the header
        // alone); the swipe fragment treats a count of at most 1 as empty for this adapter.
        return super.getItemCount() + 1;
    }

    private static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Fields hold the currently bound row; the listeners set once in the constructor read them at
     * click time, so a recycled holder always acts on its latest row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private String type;
        private TextView title;
        private ImageView image;
        private ToggleButton star;
        private Uri downloadUri;
        private int downloadLink;
        private File videoFile;
        private int itemId;
        private String videoUrl;
        private String preRollUrl;
        private String postRollUrl;
        private int videoType;
        private String teleprojectName;
        private Boolean isFavorite;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            image = (ImageView) itemView.findViewById(R.id.item_image);

            title = (TextView) itemView.findViewById(R.id.item_download_title);

            itemView.findViewById(R.id.item_download_descr_lay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ShowInfoActivity.getStartIntent(downloadUri, context));
                }
            });

            itemView.findViewById(R.id.item_play_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked at click time rather than at bind, so a file deleted
                    // after binding leads to the retry dialog.
                    if (videoFile.exists()) {
                        String uriPath = Uri.fromFile(videoFile).toString();
                        context.startActivity(VideoActivity.getStartIntent(context, uriPath, itemId, preRollUrl, postRollUrl, videoType, teleprojectName, null));
                    } else {
                        if (mDialogInterface != null) {
                            // Hands over everything needed to start the same download again,
                            // including the download row id and target path.
                            mDialogInterface.showRetryDownloadDialog(downloadLink, videoFile.getAbsolutePath(), type, itemId, videoUrl, preRollUrl, postRollUrl, videoType, teleprojectName);
                        }
                    }
                }
            });

            Resources resources = context.getResources();
            star = (ToggleButton) itemView.findViewById(R.id.item_download_star);

            // The star exists in every layout but is only used in the eveningUrgant flavor;
            // elsewhere it is hidden and gets no listener.
            if (!BuildConfig.FLAVOR.equals("eveningUrgant")) {
                star.setVisibility(View.GONE);
            } else {
                Drawable drawable = resources.getDrawable(R.drawable.teleproject_toggle_star);
                // Wrapping lets DrawableCompat apply the colour state list tint on older platform
                // versions too.
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTintList(drawable, resources.getColorStateList(R.color.teleproject_toggle_star_color_list));
                star.setBackgroundDrawable(drawable);
                star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Null for non-episode rows, so a click there changes nothing; otherwise
                        // the inverse of the bound value is written.
                        if (isFavorite != null) {
                            setFavoriteStatus(itemId, !isFavorite, context);
                        }
                    }
                });
            }

        }

        public void bind(Cursor cursor) {
            // Reset on every bind, because only episodes set them. A reused holder would otherwise
            // keep an earlier episode's values.
            isFavorite = null;
            teleprojectName = null;

            // Must be one of the three table names below; any other value throws, so the download
            // rows may only point at these tables.
            type = cursor.getString(cursor.getColumnIndex(Contract.Downloads.DOWNLOAD_TYPE));
            String imageUrl;

            switch (type) {
                case Contract.News.TABLE_NAME:
                    // The videoType number is passed on unchanged to the player and to the retry
                    // dialog.
                    videoType = 492;
                    title.setText(cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_VIDEO_TITLE)));
                    imageUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_IMAGE_URL));
                    preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_PREROLL_URL));
                    postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_POSTROLL_URL));
                    // The details URI uses the news internal id from the downloads join, not the
                    // public NEWS_ID kept in itemId.
                    downloadUri = ContentUris.withAppendedId(Contract.NewsJoinDownloads.CONTENT_URI, cursor.getLong(cursor.getColumnIndex(Contract.DownloadsJoinContained.NEWS_INTERNAL_ID)));
                    itemId = cursor.getInt(cursor.getColumnIndex(Contract.News.NEWS_ID));
                    videoUrl = cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_ISSUES_VIDEOS));
                    break;
                case Contract.SimpleShows.TABLE_NAME:
                    videoType = 494;
                    title.setText(cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_NAME)));
                    imageUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_IMAGE_URL));
                    preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_PREROLL_URL));
                    postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_POSTROLL_URL));
                    downloadUri = ContentUris.withAppendedId(Contract.SimpleShowsJoinDownloads.CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex(Contract.DownloadsJoinContained.SHOW_INTERNAL_ID)));
                    itemId = cursor.getInt(cursor.getColumnIndex(Contract.SimpleShows.SHOW_ID));
                    videoUrl = cursor.getString(cursor.getColumnIndex(Contract.SimpleShows.SHOW_VIDEO_URL));
                    break;
                case Contract.TeleprojectEpisodes.TABLE_NAME:
                    videoType = 493;
                    teleprojectName = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_TELEPROJECT_NAME));
                    title.setText(cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_NAME)));
                    imageUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_IMAGE_URL));
                    preRollUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_PREROLL_URL));
                    postRollUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_POSTROLL_URL));
                    downloadUri = ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex(Contract.DownloadsJoinContained.EPISODE_INTERNAL_ID)));
                    itemId = cursor.getInt(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_ID));
                    videoUrl = cursor.getString(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_VIDEO_URL));
                    isFavorite = cursor.getInt(cursor.getColumnIndex(Contract.TeleprojectEpisodes.EPISODE_FLAG_FAVORITE)) > 0;
                    break;
                default:
                    throw new IllegalArgumentException("Wrong type: " + type);
            }

            // The download row's own id, passed to the retry dialog as downloadLink.
            downloadLink = cursor.getInt(cursor.getColumnIndex(Contract.Downloads._ID));
            videoFile = new File(cursor.getString(cursor.getColumnIndex(Contract.Downloads.DOWNLOAD_FILE_PATH)));
            // Picasso loads the image asynchronously into the reused ImageView.
            Picasso.with(context).load(imageUrl).into(image);

            // Rows that are not episodes show the star unchecked, whatever the holder showed before.
            if (BuildConfig.FLAVOR.equals("eveningUrgant")) {
                star.setChecked(isFavorite != null && isFavorite);
            }
        }

        /**
         * An analytics event is sent only when marking a favourite, not when removing one.
         */
        private void setFavoriteStatus(final int episodeId, final boolean isFavorite, final Context context) {

            if (isFavorite) {
                GoogleAnalyticsUtils.trackEvent(
                        ChannelOneApplication.getInstance(),
                        "episode_events",
                        "favoured",
                        null,
                        null
                );
            }

            // The provider update runs off the main thread; its result is not checked and nothing
            // is done on failure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    context.getContentResolver().update(
                            Contract.TeleprojectEpisodes.buildTeleprojectEpisodeUri(episodeId),
                            ContentHelper.createTeleprojectEpisodeFavoriteContentValues(episodeId, isFavorite),
                            null,
                            null
                    );
                }
            }).start();
        }
    }

    public interface DownloadDialogInterface {

        void showRetryDownloadDialog(int downloadLink, String filePath, String type, int itemId,
                                     String videoUrl, String preRollUrl, String postRollUrl, int videoType, String teleprojectName);

    }
}
