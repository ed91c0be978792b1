/*
 * Hosts one fragment, supplied by the subclass, in a shared container layout, and adds it only on
 * first creation because the fragment manager restores it after recreation.
 */
package ru.welsavia.channelone.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.welsavia.channelone.R;

public abstract class AbstractOneFragmentActivity extends AutoRotationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_fragment);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.one_fragment_container, getMainFragment())
                    .commit();
        }
    }

    protected abstract Fragment getMainFragment();

}
