/*
 * Base for fragments with a toolbar. It finds a ToolbarNavigation on attach and, once the view
 * exists, wires the toolbar's navigation icon and click to it.
 */
package ru.welsavia.channelone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ru.welsavia.channelone.R;

public abstract class ToolbarFragment extends BaseFragment {
    private ToolbarNavigation mToolbarNavigation;

    protected Toolbar mToolbar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment is checked before the target fragment, which is checked before the
        // activity; when none of them implements ToolbarNavigation, attaching fails.
        if (getParentFragment() instanceof ToolbarNavigation) {
            mToolbarNavigation = (ToolbarNavigation) getParentFragment();
        } else if (getTargetFragment() instanceof ToolbarNavigation) {
            mToolbarNavigation = (ToolbarNavigation) getTargetFragment();
        } else if (activity instanceof ToolbarNavigation) {
            mToolbarNavigation = (ToolbarNavigation) activity;
        } else {
            throw new IllegalStateException("Activity or target fragment or parent fragment must implements ToolbarNavigation!");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // An icon value of 0 or less leaves the toolbar's current icon unchanged.
            int icon = mToolbarNavigation.getNavigationIcon();
            if (icon > 0) {
                mToolbar.setNavigationIcon(icon);
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    mToolbarNavigation.onNavigationClick();
                }
            });
        }
    }

    /**
     * Both setTitle overloads do nothing when the layout has no toolbar view.
     */
    protected void setTitle(int titleResId) {
        if (mToolbar != null) {
            mToolbar.setTitle(titleResId);
        }
    }

    protected void setTitle(CharSequence title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }
}
