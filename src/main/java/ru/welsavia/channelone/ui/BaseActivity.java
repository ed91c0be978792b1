/*
 * Base for the app's activities: the context is wrapped with Calligraphy, toolbar navigation uses
 * a back arrow that acts as the back key, and a message dialog is shown on first creation when the
 * starting intent carries both a title and a message. Callers put those two extras on the intent
 * with addStartDialog before starting the activity.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.ui.dialog.MessageDialogFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity implements ToolbarNavigation {

    private static final String START_ACTIVITY_DIALOG_TITLE_EXTRA = "ba_start_dialog_title";
    private static final String START_ACTIVITY_DIALOG_MESSAGE_EXTRA = "ba_start_dialog_message";

    /**
     * Both extras are required; showStartDialogIfNeeded ignores an intent that has only one of
     * them.
     */
    public static void addStartDialog(String title, String message, Intent intent) {
        intent.putExtra(START_ACTIVITY_DIALOG_TITLE_EXTRA, title);
        intent.putExtra(START_ACTIVITY_DIALOG_MESSAGE_EXTRA, message);
    }

    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when restoring, so a rotation does not add a second copy of the dialog.
        if (savedInstanceState == null) {
            showStartDialogIfNeeded(getIntent().getExtras());
        }
    }

    protected void showStartDialogIfNeeded(Bundle startExtra) {
        if (startExtra != null && startExtra.containsKey(START_ACTIVITY_DIALOG_TITLE_EXTRA) && startExtra.containsKey(START_ACTIVITY_DIALOG_MESSAGE_EXTRA)) {
            MessageDialogFragment fragment = MessageDialogFragment.getNewInstance(
                    startExtra.getString(START_ACTIVITY_DIALOG_TITLE_EXTRA),
                    startExtra.getString(START_ACTIVITY_DIALOG_MESSAGE_EXTRA)
            );
            // Shown with a null tag, so it cannot later be looked up by tag.
            fragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_arrow_back_white_24dp;
    }

    @Override
    public void onNavigationClick() {
        // Tapping the toolbar navigation icon behaves exactly like the back key.
        onBackPressed();
    }
}
