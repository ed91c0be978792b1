/*
 * Shows one drawer-chosen fragment in main_container. Each drawer entry's view id doubles as the
 * screen key: clicks and the first launch go through showScreen, which records the id, marks the
 * matching entry and replaces the fragment. After recreation the id comes back from saved state
 * and only the marking is redone, since the fragment manager restores the fragment itself. A fresh
 * launch also opens whatever the push data names, on top of this screen, and fetches a push token
 * on a background thread.
 */
package ru.welsavia.channelone.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.api.PushApi;
import ru.welsavia.channelone.api.model.NotificationData;
import ru.welsavia.channelone.storage.provider.Contract;
import ru.welsavia.channelone.util.Loggi;

/**
 * The main screen: the screens that nothing else opens (the schedule first, the projects, the
 * downloads and About), reached from a navigation drawer. Started from a push notification, it
 * opens what the notification's "data" names. Started fresh, it registers the device for push.
 */
public class MainActivity extends AutoRotationActivity {

    private static final String TAG = "MainActivity";
    private static final String EXTRA_PUSH_DATA = "data";
    private static final String STATE_SELECTED_ITEM = "ma_selected_item";

    /**
     * Every id here must exist in activity_main, because onCreate and markSelected look each one
     * up and call a method on it.
     */
    private static final int[] NAV_ITEMS = {R.id.nav_schedule, R.id.nav_teleprojects, R.id.nav_downloads, R.id.nav_about};

    private DrawerLayout mDrawerLayout;
    /**
     * Used when nothing was saved; carried across recreation under STATE_SELECTED_ITEM.
     */
    private int mSelectedItem = R.id.nav_schedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        for (int itemId : NAV_ITEMS) {
            findViewById(itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's own id picks the screen, so one listener shape serves
                    // every entry.
                    showScreen(v.getId());
                    // The drawer closes after the fragment swap has been committed.
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        }

        if (savedInstanceState == null) {
            showScreen(R.id.nav_schedule);
            // Runs after the schedule is placed, so the screen opened from the push sits above
            // this one and back returns here.
            openPushData(getIntent().getStringExtra(EXTRA_PUSH_DATA));
            // Runs only on a fresh start, not after rotation, and is repeated on every fresh
            // start.
            registerForPush();
        } else {
            mSelectedItem = savedInstanceState.getInt(STATE_SELECTED_ITEM, R.id.nav_schedule);
            markSelected();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_ITEM, mSelectedItem);
    }

    /**
     * Tells the push server this device's token, off the main thread: PushApi is synchronous.
     */
    private void registerForPush() {
        // Uses the application context so the thread holds no reference to this activity, which it
        // may outlive.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getToken blocks on the network, which is why it runs on a separate thread;
                    // "GCM" is the scope passed.
                    String token = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), "GCM");
                    PushApi.service.setDevice(token, "android");
                } catch (Exception e) {
                    // A failure is only logged; nothing retries it before the next fresh start.
                    Loggi.e(TAG, "Can't register for push", e);
                }
            }
        }).start();
    }

    private void showScreen(int itemId) {
        Fragment fragment;
        // Any id that is not matched, nav_schedule included, falls through to the schedule.
        if (itemId == R.id.nav_teleprojects) {
            fragment = new TeleprojectsFragment();
        } else if (itemId == R.id.nav_downloads) {
            fragment = new DownloadsFragment();
        } else if (itemId == R.id.nav_about) {
            fragment = new AboutFragment();
        } else {
            fragment = new ScheduleFragment();
        }
        // Recorded before the commit, so markSelected and onSaveInstanceState agree on which entry
        // is current.
        mSelectedItem = itemId;
        markSelected();
        // replace empties the container and no back-stack entry is added, so back leaves the
        // activity instead of returning to an earlier screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    private void markSelected() {
        for (int itemId : NAV_ITEMS) {
            // Exactly the current entry is selected, and every other entry is cleared.
            findViewById(itemId).setSelected(itemId == mSelectedItem);
        }
    }

    /**
     * "live" opens the live stream, "project" that project's episodes and "video"
     * ("projectId/videoId") the page of that stored episode. Anything else stays on this screen.
     */
    private void openPushData(String data) {
        // A null or empty extra is an ordinary launch.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        NotificationData notificationData;
        try {
            // Malformed JSON is ignored; valid JSON such as "null" parses to null, which the next
            // check catches.
            notificationData = new Gson().fromJson(data, NotificationData.class);
        } catch (JsonSyntaxException e) {
            return;
        }
        if (notificationData == null) {
            return;
        }
        // When several fields are set, live wins over project and project over video.
        if (!TextUtils.isEmpty(notificationData.live)) {
            startActivity(VideoActivity.getLiveStreamStartIntent(this));
        } else if (!TextUtils.isEmpty(notificationData.project)) {
            openTeleproject(notificationData.project);
        } else if (!TextUtils.isEmpty(notificationData.video)) {
            // TextUtils.split keeps trailing empty parts, so "12/" gives "12" and an empty second
            // id, and "12/34/56" uses only 12 and 34.
            String[] ids = TextUtils.split(notificationData.video, "/");
            if (ids.length > 1) {
                openEpisode(ids[0], ids[1]);
            }
        }
    }

    private void openTeleproject(String teleprojectId) {
        int id;
        try {
            // A non-numeric project id is dropped silently.
            id = Integer.parseInt(teleprojectId);
        } catch (NumberFormatException e) {
            return;
        }
        // The name stays null if the project is not stored yet; the episodes screen still opens
        // with the id alone.
        String name = null;
        Cursor cursor = getContentResolver().query(Contract.Teleprojects.buildTeleprojectUri(id), null, null, null, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(Contract.Teleprojects.TELEPROJECT_NAME));
        }
        cursor.close();
        startActivity(TeleprojectEpisodesActivity.getStartIntent(id, name, this));
    }

    private void openEpisode(String teleprojectId, String videoId) {
        // The ids are matched exactly as they arrived in the push, as text arguments.
        Cursor cursor = getContentResolver().query(Contract.TeleprojectEpisodes.CONTENT_URI, null,
                "episode_teleproject_id = ? AND episode_video_id = ?", new String[]{teleprojectId, videoId}, null);
        // An episode that is not stored yet opens nothing.
        if (cursor.moveToFirst()) {
            long internalId = cursor.getLong(cursor.getColumnIndex(Contract.TeleprojectEpisodes._ID));
            // Passes the row's local _ID on the episodes-joined-with-downloads URI, not the server
            // ids.
            startActivity(ShowInfoActivity.getStartIntent(
                    ContentUris.withAppendedId(Contract.TeleprojectEpisodesJoinDownloads.CONTENT_URI, internalId), this));
        }
        cursor.close();
    }

    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_menu_white_24dp;
    }

    @Override
    public void onNavigationClick() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does the activity
        // handle back.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
