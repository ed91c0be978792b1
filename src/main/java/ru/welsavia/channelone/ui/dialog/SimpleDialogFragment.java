/*
 * Wraps a MaterialDialog with an optional title, message and positive and negative buttons, and
 * forwards button presses and cancellation to a DialogActionsListener. The nested Builder packs
 * all settings into the fragment arguments, which onCreateDialog reads back, so the dialog can be
 * rebuilt after recreation. The listener is resolved in onAttach from the host activity or,
 * failing that, the target fragment, so one of them must implement the interface before the
 * fragment is attached. Callbacks receive the fragment itself, so a host can tell several dialogs
 * apart, for example by tag or by extra arguments.
 */
package ru.welsavia.channelone.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class SimpleDialogFragment
        extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";
    private static final String ARG_POSITIVE_TEXT = "positive_text";
    private static final String ARG_NEGATIVE_TEXT = "negative_text";
    private static final String ARG_CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";

    private DialogActionsListener mButtonClickListener;
    /**
     * Each button runs the library default first and then calls the resolved listener.
     * mButtonClickListener is set in onAttach before any dialog exists, or onAttach has thrown.
     */
    private MaterialDialog.ButtonCallback mButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
            super.onPositive(dialog);
            mButtonClickListener.onPositive(SimpleDialogFragment.this);
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            super.onNegative(dialog);
            mButtonClickListener.onNegative(SimpleDialogFragment.this);
        }

        @Override
        public void onNeutral(MaterialDialog dialog) {
            super.onNeutral(dialog);
            mButtonClickListener.onNeutral(SimpleDialogFragment.this);
        }
    };

    /**
     * The activity takes priority: if both the activity and the target fragment implement the
     * interface, only the activity gets callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getActivity() instanceof DialogActionsListener) {
            mButtonClickListener = (DialogActionsListener) activity;
        } else if (getTargetFragment() instanceof DialogActionsListener) {
            mButtonClickListener = (DialogActionsListener) getTargetFragment();
        } else {
            throw new IllegalStateException("Activity or target fragment must implements OnDialogButtonClickListener!");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        Bundle args = getArguments();

        // A bundle made by Builder holds all four keys, possibly with null values, so these checks
        // only skip setters for bundles created some other way.
        if (args.containsKey(ARG_TITLE)) {
            builder.title(args.getString(ARG_TITLE));
        }
        if (args.containsKey(ARG_CONTENT)) {
            builder.content(args.getString(ARG_CONTENT));
        }
        if (args.containsKey(ARG_POSITIVE_TEXT)) {
            builder.positiveText(args.getString(ARG_POSITIVE_TEXT));
        }
        if (args.containsKey(ARG_NEGATIVE_TEXT)) {
            builder.negativeText(args.getString(ARG_NEGATIVE_TEXT));
        }
        builder.callback(mButtonCallback);
        Dialog dialog = builder.build();
        // Defaults to true only when the key is absent. Builder always writes this key, and its
        // field defaults to false, so Builder-made dialogs stay open on outside touches unless
        // canceledOnTouchOutside(true) was called.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    /**
     * Reached when the dialog is cancelled, for example by the back key or an outside touch, and
     * reported to the same listener as the buttons.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mButtonClickListener.onCancel(SimpleDialogFragment.this);
    }

    public interface DialogActionsListener {
        void onPositive(SimpleDialogFragment dialog);

        void onNegative(SimpleDialogFragment dialog);

        void onNeutral(SimpleDialogFragment dialog);

        void onCancel(SimpleDialogFragment dialog);
    }

    public static class Builder {
        private String mTitle;
        private String mContent;
        private String mPositiveText;
        private String mNegativeText;
        private boolean mCanceledOnTouchOutside;
        private Bundle mAdditionalParams;

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder content(String content) {
            mContent = content;
            return this;
        }

        public Builder positiveText(String positiveText) {
            mPositiveText = positiveText;
            return this;
        }

        public Builder negativeText(String negativeText) {
            mNegativeText = negativeText;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceled) {
            mCanceledOnTouchOutside = canceled;
            return this;
        }

        /**
         * Only the last bundle passed is kept. Its entries are copied after the standard keys, so
         * a key with the same name as title or content overrides that setting.
         */
        public Builder addArguments(Bundle params) {
            mAdditionalParams = params;
            return this;
        }

        public SimpleDialogFragment build() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, mTitle);
            args.putString(ARG_CONTENT, mContent);
            args.putString(ARG_POSITIVE_TEXT, mPositiveText);
            args.putString(ARG_NEGATIVE_TEXT, mNegativeText);
            args.putBoolean(ARG_CANCELED_ON_TOUCH_OUTSIDE, mCanceledOnTouchOutside);
            if (mAdditionalParams != null) {
                args.putAll(mAdditionalParams);
            }
            fragment.setArguments(args);
            return fragment;
        }

    }
}
