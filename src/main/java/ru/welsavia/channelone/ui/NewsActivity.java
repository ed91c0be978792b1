/*
 * Builds a screen whose only content is a new NewsFragment, given to the base class through
 * getMainFragment; getStartIntent makes its launch intent with no extras.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Hosts NewsFragment.
 */
public class NewsActivity extends AbstractOneFragmentActivity {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, NewsActivity.class);
    }

    @Override
    protected Fragment getMainFragment() {
        return new NewsFragment();
    }
}
