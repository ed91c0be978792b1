/*
 * Shows the about screen: it sets the toolbar title, fills in the build version and wires two
 * buttons, one opening an email chooser for feedback and one opening the app's store page.
 * onViewCreated looks up the views first and then calls initViews, so the listeners and the
 * version text are set only once the inflated layout exists.
 */
package ru.welsavia.channelone.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.R;

public class AboutFragment extends ToolbarFragment {
    private TextView mVersionName;
    private View mErrorButton;
    private View mMentionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.about_title);

        mVersionName = (TextView) view.findViewById(R.id.about_version_name);
        mErrorButton = view.findViewById(R.id.about_error_button);
        mMentionButton = view.findViewById(R.id.about_mention_button);

        initViews();
    }

    private void initViews() {
        // about_version is a format string, and the build's version name fills its argument.
        mVersionName.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));

        mErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        mMentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketPage();
            }
        });
    }

    private void sendFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the same
        // address also goes into EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));

        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{getString(R.string.feedback_email)});

        // The subject is formatted from the app name and version, and the body from the device
        // manufacturer, model and Android release, so each report carries the environment it came
        // from.
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.feedback_subject,
                        getString(R.string.app_name),
                        BuildConfig.VERSION_NAME));

        intent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.feedback_text,
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE));

        startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
    }

    private void openMarketPage() {
        String appPackageName = getActivity().getPackageName();

        try {
            // The market scheme opens the store app; when no activity resolves it, startActivity
            // throws ActivityNotFoundException and the web store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
