/*
 * Shows a dialog for choosing how many minutes before a show to be notified: 5, 15 or 30, each
 * with its own icon, plus an optional "do not notify" row. The title and the flag for that extra
 * row are stored in the fragment arguments by newInstance. onCreateDialog reads them and builds
 * one map per row for a SimpleAdapter, which binds the icon and text into the row layout. A tap
 * reports the matching minute value to the listener and then dismisses the dialog.
 */
package ru.welsavia.channelone.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SimpleAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.welsavia.channelone.R;

public class ChooseShowNotificationTimeDialogFragment
        extends DialogFragment {

    private static final String ARGS_SHOULD_SHOW_CLEAR_BUTTON = "args_should_show_clear_button";
    private static final String ARGS_DIALOG_TITLE = "args_dialog_title";

    /**
     * Reported as the minute value when the clear row is chosen.
     */
    public static final int DO_NOT_NOTIFY = -1;

    private static final int ITEM_LAYOUT = R.layout.item_choose_show_notification_time;

    /**
     * Parallel to NOTIFY_ICONS, so the same index gives a row's minute value and its icon. The
     * clear option must stay last because buildData treats the final slot specially.
     */
    private static final int[] NOTIFY_BEFORE = {5, 15, 30, DO_NOT_NOTIFY};
    private static final int[] NOTIFY_ICONS = {R.drawable.ic_alarm_5,
            R.drawable.ic_alarm_15,
            R.drawable.ic_alarm_30,
            R.drawable.ic_alarm_cancel};

    /**
     * Map keys in FROM are bound in order to the view ids in TO, so "icon" fills the image and
     * "text" fills the label.
     */
    private static final String[] FROM = {"icon", "text"};
    private static final int[] TO = {R.id.notification_time_icon, R.id.notification_time_text};

    private OnTimeSelectedListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean shouldShowClearButton = getArguments().getBoolean(ARGS_SHOULD_SHOW_CLEAR_BUTTON);
        SimpleAdapter simpleAdapter = new SimpleAdapter(
                getActivity(),
                buildData(shouldShowClearButton),
                ITEM_LAYOUT,
                FROM,
                TO
        );

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(getArguments().getString(ARGS_DIALOG_TITLE))
                .adapter(simpleAdapter, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // The row position indexes NOTIFY_BEFORE directly, which works because
                        // rows are added in the array's order. Position 3 exists only when the
                        // clear row is shown, and it yields DO_NOT_NOTIFY.
                        if (mListener != null) mListener.onTimeSelected(NOTIFY_BEFORE[which]);
                        dismiss();
                    }
                });

        return builder.build();
    }

    private List<Map<String, Object>> buildData(boolean shouldShowClearButton) {
        List<Map<String, Object>> data = new ArrayList<>();
        // the last entry is the "do not notify" option, added only on request
        for (int i = 0; i < NOTIFY_BEFORE.length - 1; i++) {
            // The string resource receives the minute count as its format argument, for example 15
            // for the second row.
            data.add(buildItem(NOTIFY_ICONS[i], getString(R.string.show_notification_time_variant, NOTIFY_BEFORE[i])));
        }
        if (shouldShowClearButton) {
            data.add(buildItem(NOTIFY_ICONS[NOTIFY_BEFORE.length - 1], getString(R.string.show_notification_do_not_notify)));
        }
        return data;
    }

    private Map<String, Object> buildItem(int icon, String text) {
        Map<String, Object> item = new HashMap<>(2);
        item.put(FROM[0], icon);
        item.put(FROM[1], text);
        return item;
    }

    public ChooseShowNotificationTimeDialogFragment setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        mListener = listener;
        return this;
    }


    public static ChooseShowNotificationTimeDialogFragment newInstance(String title, boolean shouldShowClearButton) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SHOULD_SHOW_CLEAR_BUTTON, shouldShowClearButton);
        args.putString(ARGS_DIALOG_TITLE, title);

        ChooseShowNotificationTimeDialogFragment fragment = new ChooseShowNotificationTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public interface OnTimeSelectedListener {
        void onTimeSelected(int minutesBefore);
    }

}
