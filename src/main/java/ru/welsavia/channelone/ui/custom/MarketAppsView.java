/*
 * Builds a vertical list that promotes a fixed set of apps: a divider with a label, then one row
 * per app showing a rounded icon and a title. Tapping a row opens that app's store details page.
 * Every constructor ends in init, which binds the fixed item array. The entry whose id matches
 * this app's own application id is left out.
 */
package ru.welsavia.channelone.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.R;

public class MarketAppsView extends LinearLayout {

    /**
     * One list entry: the display title, an icon URI inside the app's assets, and the package id
     * used for both the self check and the store link.
     */
    private static class AppItem {
        private String mTitle;
        private String mIconPath;
        private String mAppId;

        public AppItem(String title, String iconPath, String appId) {
            mTitle = title;
            mIconPath = iconPath;
            mAppId = appId;
        }
    }

    /**
     * Field initializers run after the superclass constructor and before init, so this array is
     * already filled when bindApps reads it.
     */
    private AppItem[] mItems = new AppItem[] {
            new AppItem("Голос", "file:///android_asset/marketApps/golos.png", "ru.channelone.thevoice"),
            new AppItem("Кино1ТВ", "file:///android_asset/marketApps/kino.png", "ru.tv1.kino"),
            new AppItem("Вечерний Ургант", "file:///android_asset/marketApps/evening_urgant.png", "ru.inventos.apps.ort.evening_urgant"),
            new AppItem("Первый", "file:///android_asset/marketApps/ort.png", "com.ipspirates.ort"),
            new AppItem("Путешествия Познера и Урганта", "file:///android_asset/marketApps/poznerurgant.png", "ru.poznerurgant"),
            new AppItem("Голос.Дети", "file:///android_asset/marketApps/ugolos_deti.png", "ru.channelone.thevoicekids")
    };

    public MarketAppsView(Context context) {
        super(context);

        init();
    }

    public MarketAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MarketAppsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MarketAppsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        bindApps(mItems);
    }

    private void bindApps(AppItem[] items) {
        // Clearing first means a repeat bind replaces the rows instead of appending to them. A
        // null or empty array leaves the view with no children at all, not even the divider.
        removeAllViews();

        if (items == null || items.length == 0) {
            return;
        }

        // Inflating with this as parent but without attaching gives the row LinearLayout params.
        // The row is then added explicitly.
        View dividerView = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite_divider, this, false);
        addView(dividerView);

        // When this lookup runs, the divider is the only child, so the label has to come from the
        // divider layout.
        TextView labelView = (TextView) findViewById(R.id.nav_drawer_subtitle);
        labelView.setText(R.string.market_apps_title);

        // A single rounded-corner transformation (4 dp, not oval) is built once and shared by
        // every icon.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(4)
                .oval(false)
                .build();

        for (final AppItem appItem : items) {
            // This app's own entry is skipped.
            if (BuildConfig.APPLICATION_ID.equals(appItem.mAppId)) {
                continue;
            }

            View appView = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite_teleproject, this, false);

            TextView appTitleView = (TextView) appView.findViewById(R.id.nav_fav_item_title);
            appTitleView.setText(appItem.mTitle);

            // fit defers loading until the image view has a size. The icon is then cropped to fill
            // it and drawn with the shared rounded corners.
            Picasso.with(getContext())
                    .load(appItem.mIconPath)
                    .fit()
                    .transform(transformation)
                    .centerCrop()
                    .into((ImageView) appView.findViewById(R.id.nav_fav_item_img));

            // appItem is final so the listener can capture it. A click starts a view intent for
            // the store details URL built from that package id.
            appView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appItem.mAppId)));
                }
            });

            addView(appView);
        }
    }

}
