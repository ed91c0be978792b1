/*
 * Single-fragment activity that shows a TeleprojectEpisodesFragment for the teleproject id and
 * name carried in its start intent.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class TeleprojectEpisodesActivity extends AbstractOneFragmentActivity {

    private static final String EXTRA_TELEPROJECT_ID = "aextr_teleprj_id";
    private static final String EXTRA_TELEPROJECT_NAME = "aextr_teleprj_name";

    public static Intent getStartIntent(int teleprojectId, String teleprojectName, Context context) {
        Intent intent = new Intent(context, TeleprojectEpisodesActivity.class);
        intent.putExtra(EXTRA_TELEPROJECT_ID, teleprojectId);
        intent.putExtra(EXTRA_TELEPROJECT_NAME, teleprojectName);

        return intent;
    }

    public TeleprojectEpisodesActivity() {
    }

    private int getTeleprojectId() {
        // Gives -1 when the intent has no id extra, and that value is passed on to the fragment
        // unchanged.
        return getIntent().getIntExtra(EXTRA_TELEPROJECT_ID, -1);
    }

    private String getTeleprojectName() {
        return getIntent().getStringExtra(EXTRA_TELEPROJECT_NAME);
    }

    @Override
    protected Fragment getMainFragment() {
        // The fragment is built afresh from the intent extras on each call.
        return TeleprojectEpisodesFragment.getNewInstance(getTeleprojectId(), getTeleprojectName());
    }
}
