/*
 * Builds a list dialog of upcoming news release times, each shown as a release label plus an HH:mm
 * clock time, with an optional "do not notify" entry at the end. The static factory formats the
 * items once and stores them in the fragment arguments, so onCreateDialog can rebuild the same
 * list after the fragment is recreated. A tap passes the chosen row's position to the listener set
 * through the chained setter, then closes the dialog.
 */
package ru.welsavia.channelone.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.welsavia.channelone.R;

public class ChooseNewsReleaseDialogFragment
        extends DialogFragment {

    private static final String ARGS_NEWS_RELEASES = "args_news_releases";
    private static final String ARGS_DIALOG_ITEMS = "args_news_releases_times";

    /**
     * Formats epoch milliseconds as 24-hour hours and minutes in the device's default time zone,
     * and is shared by every call to newInstance.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");

    private OnNewsReleaseSelectedListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.news_notification_dialog_title)
                .items(getArguments().getStringArray(ARGS_DIALOG_ITEMS))
                .itemColorRes(R.color.default_text_color)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        // The raw row position is passed, so when the extra entry is present its
                        // position equals the number of release times rather than an index into
                        // them.
                        if (mListener != null)
                            mListener.onNewsReleaseSelected(which);
                        dismiss();
                    }
                })
                .build();
    }

    public ChooseNewsReleaseDialogFragment setOnNewsReleaseSelectedListener(OnNewsReleaseSelectedListener listener) {
        mListener = listener;
        return this;
    }

    public static ChooseNewsReleaseDialogFragment newInstance(Context context, @NonNull long[] nearestNewsReleases, boolean shouldShowClearButton) {
        // One extra slot is added for the clear entry: three release times with the flag set give
        // four items, with the times at 0 to 2 and "do not notify" at 3.
        int itemsLenght = nearestNewsReleases.length + (shouldShowClearButton ? 1 : 0);
        String[] dialogItems = new String[itemsLenght];
        for (int i = 0; i < nearestNewsReleases.length; i++) {
            dialogItems[i] = context.getString(R.string.news_notification_release) + " " + DATE_FORMAT.format(new Date(nearestNewsReleases[i]));
        }
        if (shouldShowClearButton) dialogItems[itemsLenght - 1] = context.getString(R.string.show_notification_do_not_notify);
        Bundle args = new Bundle();
        args.putLongArray(ARGS_NEWS_RELEASES, nearestNewsReleases);
        args.putStringArray(ARGS_DIALOG_ITEMS, dialogItems);

        ChooseNewsReleaseDialogFragment fragment = new ChooseNewsReleaseDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public interface OnNewsReleaseSelectedListener {
        void onNewsReleaseSelected(int releaseIndex);
    }
}
