/*
 * Shows a dialog with a title, a message and an OK button, built with MaterialDialog from the
 * fragment's arguments.
 */
package ru.welsavia.channelone.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A title and a message with one button that closes it.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * The texts go into the argument Bundle, which the fragment manager restores with a recreated
     * fragment, so onCreateDialog always finds them.
     */
    public static MessageDialogFragment getNewInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is rebuilt from the arguments on every creation, so it looks the same after
        // the fragment is recreated.
        return new MaterialDialog.Builder(getActivity())
                .title(getArguments().getString(ARG_TITLE))
                .content(getArguments().getString(ARG_MESSAGE))
                .positiveText(android.R.string.ok)
                .build();
    }
}
