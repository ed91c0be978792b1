/*
 * Single-fragment activity that shows a ShowInfoFragment. The show URI, a promo flag and a show
 * begin time travel as intent extras, and getMainFragment reads them back to build the fragment.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public class ShowInfoActivity extends AbstractOneFragmentActivity {

    private static final String EXTRA_URI = "sia_extra_uri";
    private static final String EXTRA_IS_PROMO_FLAG = "sia_extra_promo";
    private static final String EXTRA_SHOW_BEGIN_TIME = "sia_extra_show_begin_time";

    public ShowInfoActivity() {
    }

    public static Intent getStartIntent(Uri showUri, Context context) {
        // The short form starts a non-promo show with begin time 0.
        return getStartIntent(showUri, false, 0, context);
    }

    public static Intent getStartIntent(Uri showUri, boolean isPromo, long showBeginTime, Context context) {
        Intent intent = new Intent(context, ShowInfoActivity.class);
        intent.putExtra(EXTRA_URI, showUri);
        intent.putExtra(EXTRA_IS_PROMO_FLAG, isPromo);
        intent.putExtra(EXTRA_SHOW_BEGIN_TIME, showBeginTime);

        return intent;
    }

    private Uri getShowUri() {
        return getIntent().getParcelableExtra(EXTRA_URI);
    }

    public boolean isPromo() {
        // Both getters fall back to the same defaults (false, 0) that the short getStartIntent
        // form writes, so a missing extra behaves like that form.
        return getIntent().getBooleanExtra(EXTRA_IS_PROMO_FLAG, false);
    }

    public long getShowBeginTime() {
        return getIntent().getLongExtra(EXTRA_SHOW_BEGIN_TIME, 0);
    }

    @Override
    protected Fragment getMainFragment() {
        // Each call builds a new fragment from the current intent extras.
        return ShowInfoFragment.getNewInstance(getShowUri(), isPromo(), getShowBeginTime(), this);
    }
}
