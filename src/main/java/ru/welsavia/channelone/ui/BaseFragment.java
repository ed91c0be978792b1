/*
 * Holds helpers shared by the app's fragments: a connectivity check, short toasts, hiding the soft
 * keyboard, and showing or dismissing dialogs only when the activity can take them. The inner
 * listener base is non-static, so it reads the enclosing fragment's activity and strings to turn
 * processor failures into toasts.
 */
package ru.welsavia.channelone.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import solletia.hunky.core.BaseProcessor;
import solletia.hunky.core.ProcessError;
import solletia.hunky.core.SimpleProcessListener;

import ru.welsavia.channelone.R;

public abstract class BaseFragment extends Fragment {

    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Returns false without showing anything unless the fragment is resumed and attached, which
     * avoids committing a dialog after the state has been saved.
     */
    protected boolean showDialogSafely(DialogFragment dialog, String tag) {
        if (isResumed()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    dialog.show(fragmentManager, tag);
                    return true;
                }
            }
        }
        return false;
    }

    protected void dismissDialogIfExist(String tag) {
        // Needs an attached activity; nothing happens when no fragment has the tag or the one
        // found is not a DialogFragment.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) ((DialogFragment) fragment).dismiss();
    }

    protected boolean isOnline() {
        // False when detached, when there is no active network, or when the active one is not
        // connected.
        boolean connected = false;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                connected = true;
            }

        }
        return connected;
    }

    protected boolean isOffline() {
        return !isOnline();
    }

    protected void showNetworkError() {
        showToast(getString(R.string.network_error_message));
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void hideSoftKeyboard() {
        // Any exception, for example when no view has focus or the fragment is detached, is
        // swallowed, so the call then does nothing.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Non-static so it can use the enclosing fragment's getString and getActivity; it must be
     * created from a fragment instance.
     */
    public abstract class BaseProcessListener<P extends BaseProcessor> extends SimpleProcessListener<P> {

        @Override
        public void onFailure(P processor, ProcessError error) {
            // Network errors get the fixed network message; other errors use their own message,
            // falling back to the generic loading message when it is null or empty.
            if (error.isNetworkError()) {
                showNetworkError();
            } else {
                String message = error.getMessage();
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.loading_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
