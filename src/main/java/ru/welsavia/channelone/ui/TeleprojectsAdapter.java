/*
 * Feeds teleproject rows from a cursor into a RecyclerView, with one extra empty header view
 * before them. Each position after the header is shifted back by one before the base class binds
 * it, and each ViewHolder fills its name, image and star from its row. Tapping a card starts the
 * episodes activity for that project. Tapping the star writes the opposite favourite flag through
 * the content provider on a background thread and calls ParseUtils.subscribeToTeleprojectChannel.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.provider.ContentHelper;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.ParseUtils;

public class TeleprojectsAdapter extends CursorRecyclerAdapter {
    @SuppressWarnings("UnusedDeclaration")
    private int width;

    public TeleprojectsAdapter(Cursor c) {
        super(c);
    }

    private static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        int padding = recyclerView.getResources().getDimensionPixelSize(R.dimen.default_cardview_margin);
        // Screen width minus the card margin on both sides, e.g. 1080 px with a 16 px margin gives
        // 1048 px.
        width = recyclerView.getResources().getDisplayMetrics().widthPixels - 2 * padding;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Position 0 is the header and is not bound; position n binds cursor row n - 1, so
        // position 1 shows row 0.
        if (position != 0) {
            super.onBindViewHolder(vh, position - 1);
        }
    }

    /**
     * The cast holds because only item positions reach this binding, and onCreateViewHolder gives
     * them a ViewHolder.
     */
    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((ViewHolder) holder).bind(cursor);
    }

    @Override
    public final int getItemViewType(int position) {
        // View type values are resource ids, which onCreateViewHolder switches on; any type other
        // than the header gets an item view.
        if (position == 0) {
            return R.id.adapter_view_type_header;
        }
        return R.id.adapter_view_type_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case R.id.adapter_view_type_header:
                View headerView = LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.layout_recycler_empty_header, parent, false);
                return new SimpleViewHolder(headerView);
            default:
                View view = LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.item_teleproject, parent, false);
                return new ViewHolder(view);
        }
    }

    @Override
    public final int getItemCount() {
        // One more than the cursor rows for the header, so 5 rows give 6 items and 0 rows still
        // give the header alone.
        return super.getItemCount() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private ImageView image;
        private TextView title;
        private ToggleButton star;

        /**
         * id, isFavorite and startIntent are overwritten by each bind, and the click listeners set
         * once in the constructor read them, so a recycled holder acts on the row it currently
         * shows.
         */
        private int id;
        private boolean isFavorite;

        private Intent startIntent;

        public ViewHolder(View raw) {
            super(raw);
            context = raw.getContext();

            image = (ImageView) raw.findViewById(R.id.item_teleprj_image);
            title = (TextView) raw.findViewById(R.id.item_teleprj_title);

            raw.findViewById(R.id.item_root_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View item) {
                    context.startActivity(startIntent);
                }
            });

            Resources res = context.getResources();

            star = (ToggleButton) raw.findViewById(R.id.item_teleprj_star);

            // DrawableCompat.wrap lets the tint list apply on platform versions without native
            // drawable tinting.
            Drawable background = res.getDrawable(R.drawable.teleproject_toggle_star);
            background = DrawableCompat.wrap(background);
            DrawableCompat.setTintList(background, res.getColorStateList(R.color.teleproject_toggle_star_color_list));
            star.setBackgroundDrawable(background);

            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View item) {
                    // The flag written is the opposite of the one last bound; isFavorite itself
                    // changes only on the next bind.
                    setFavoriteStatus(id, !isFavorite, context);
                }
            });
        }

        public void bind(Cursor cursor) {
            id = cursor.getInt(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_ID));
            String name = cursor.getString(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_NAME));
            String imageUrl = cursor.getString(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_IMAGE_URL));
            isFavorite = cursor.getInt(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_FAVORITE)) > 0;


            // The intent is built during binding, so the card click needs no cursor access later.
            startIntent = TeleprojectEpisodesActivity.getStartIntent(id, name, context);

            title.setText(name);
            star.setChecked(isFavorite);
            Glide.with(context).load(imageUrl).asBitmap().into(image);
        }

        /**
         * Same steps as TeleprojectEpisodesFragment.setFavoriteStatus: a provider update on a new
         * thread that is not awaited, then the subscription call on the calling thread.
         */
        private void setFavoriteStatus(final int teleprojectId, final boolean isFavorite, final Context context) {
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
    }
}
