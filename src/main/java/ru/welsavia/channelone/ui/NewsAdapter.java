/*
 * Binds each row of a cursor over the news joined with their downloads to a card showing the
 * image, title and air date. The base pagination adapter calls onCreateViewHolder and
 * onBindViewHolder, and getAirDate gives it the row's air time. Tapping a card opens
 * ShowInfoActivity for the row's content URI, which the holder keeps from its last bind.
 */
package ru.welsavia.channelone.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Date;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.TimeUtils;

/**
 * Binds news rows from the joined news and downloads cursor; a row opens the item's page.
 */
public class NewsAdapter extends AbstractPaginationAdapter {

    public NewsAdapter(Cursor cursor, PaginationListener paginationListener) {
        super(cursor, paginationListener);
    }

    /**
     * The air date column holds epoch milliseconds, since it goes straight into Date(long); the
     * base class asks for it through this hook.
     */
    @Override
    protected Date getAirDate(Cursor cursor) {
        return new Date(cursor.getLong(cursor.getColumnIndex(Contract.News.NEWS_AIR_DATE)));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ((ViewHolder) holder).bind(cursor);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private final ImageView image;
        private final TextView title;
        private final TextView date;
        /**
         * Holders are recycled, so this changes on every bind; the click listener reads it at
         * click time and therefore always opens the row shown last.
         */
        private Uri newsUri;

        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            image = (ImageView) itemView.findViewById(R.id.item_image);
            title = (TextView) itemView.findViewById(R.id.item_news_title);
            date = (TextView) itemView.findViewById(R.id.item_news_date);
            itemView.findViewById(R.id.item_root_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ShowInfoActivity.getStartIntent(newsUri, context));
                }
            });
        }

        void bind(Cursor cursor) {
            // The URI is the joined content URI with the row's _ID appended, e.g. _ID 42 gives
            // CONTENT_URI/42, so the opened page sees the item together with its download state.
            newsUri = ContentUris.withAppendedId(Contract.NewsJoinDownloads.CONTENT_URI,
                    cursor.getLong(cursor.getColumnIndex(Contract.News._ID)));
            title.setText(cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_TITLE)));
            date.setText(TimeUtils.getDateName(cursor.getLong(cursor.getColumnIndex(Contract.News.NEWS_AIR_DATE)), context));
            // Picasso loads into the recycled ImageView; a new load into the same view replaces
            // the one started by its previous bind.
            Picasso.with(context).load(cursor.getString(cursor.getColumnIndex(Contract.News.NEWS_IMAGE_URL))).into(image);
        }
    }
}
