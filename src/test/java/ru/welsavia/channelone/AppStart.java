/*
 * Drives the app with Robolectric controllers. launch builds an activity from an intent and
 * records its controller. follow launches the next activity the given one started. run is a
 * real-time loop that advances the main looper, runs started services, imitates video playback and
 * tears down finishing activities. save renders the current screen. Each step in tour relies on
 * the screen the step before it reached, so their order matters.
 */
package ru.welsavia.channelone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.welsavia.channelone.ui.splash.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android would start it (not part of the test run; the README's start command
 * runs it with the stub server): the application, then the launcher SplashActivity; the main looper
 * runs through the splash, each activity the app starts is followed, the services it starts are
 * run, and a PNG of every screen reached is saved to target/screens. Then a short walk through
 * the screens a user reaches from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Relative to the working directory of the test run.
     */
    private final File mScreens = new File("target/screens");
    /**
     * One controller per service class, created with its first intent and reused, so later
     * commands reach the same service instance, as with a started service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Every launched activity in launch order. playMedia and destroyFinishedActivities walk this
     * list on each run step.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Counts saved screens. It numbers the PNG files and also goes into service startIds.
     */
    private int mScreenCount;
    private static final int MEDIA_DURATION_MILLIS = 3000;
    /**
     * The video URI being imitated. It is shared by all activities, and a different URI restarts
     * the imitation.
     */
    private String mMediaUri;
    /**
     * Wall-clock start of the imitated playback. 0 once playback has completed.
     */
    private long mMediaStart;

    @Test
    public void start() throws Exception {
        mScreens.mkdirs();
        // The same main or launcher intent a home screen sends, made explicit so launch can read
        // its class name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = launch(launcher);
        save(splash, "splash");

        // The splash interval, the interstitial, then what the splash opens.
        run(Duration.ofSeconds(4));
        // The splash must have started an activity by now, or follow throws.
        Activity main = follow(splash);
        run(Duration.ofSeconds(2));
        save(main, "main-schedule");

        tour(main);
    }

    private void tour(Activity main) throws Exception {
        click(main, R.id.nav_teleprojects);
        run(Duration.ofSeconds(2));
        save(main, "main-teleprojects");

        // Position 1 is the second row. It must already be laid out, because
        // findViewHolderForAdapterPosition returns null otherwise.
        clickRow(main, R.id.fr_recycler_view, 1, R.id.item_root_click);
        Activity episodes = follow(main);
        run(Duration.ofSeconds(3));
        save(episodes, "teleproject-episodes");
        // The rubric help is read and closed.
        episodes.getWindow().getDecorView().findViewById(R.id.show_case_close_button).performClick();
        run(Duration.ofSeconds(1));

        ((android.support.v7.widget.Toolbar) episodes.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_episodes_search, 0);
        run(Duration.ofMillis(300));
        // The search opens as a fragment in the content container. The query is set on that
        // fragment's SearchView without submitting it.
        android.support.v4.app.Fragment search = ((android.support.v4.app.FragmentActivity) episodes)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((android.support.v7.widget.SearchView) ((android.support.v7.widget.Toolbar) search.getView()
                .findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_episodes_search).getActionView())
                .setQuery("Кижи", false);
        run(Duration.ofSeconds(2));
        save(episodes, "teleproject-episodes-search");
        // Back is pressed on the same activity, and the episode list is clicked next, so the
        // activity must still be showing it.
        back(episodes);

        clickRow(episodes, R.id.fr_recycler_view, 1, R.id.item_tele_episode_descr_lay);
        Activity episode = follow(episodes);
        run(Duration.ofSeconds(2));
        save(episode, "show-info-episode");

        click(episode, R.id.show_info_download_bt);
        run(Duration.ofMillis(300));
        save(episode, "show-info-download-dialog");
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        run(Duration.ofSeconds(1));
        // The positive button queued downloads with the shadow DownloadManager. They complete only
        // when finishDownloads copies and reports them.
        finishDownloads();
        run(Duration.ofSeconds(1));
        save(episode, "show-info-downloaded");

        click(episode, R.id.show_info_play_bt);
        Activity video = follow(episode);
        run(Duration.ofSeconds(2));
        // The first frames after play. The next save comes after 3 s more, once the pre-roll has
        // given way.
        save(video, "video-pre-roll");
        run(Duration.ofSeconds(3));
        save(video, "video-playing");
        // Six more seconds is well past MEDIA_DURATION_MILLIS, so the imitated video has completed
        // by now.
        run(Duration.ofSeconds(6));
        System.out.println("video finished: " + video.isFinishing());
        // Two backs return to main, which the next click uses.
        back(episode);
        back(episodes);

        click(main, R.id.nav_schedule);
        run(Duration.ofSeconds(2));
        // Matched by title text rather than position, because the schedule's rows differ from run
        // to run.
        clickRowWhere(main, R.id.recycler_view, "Новости");
        Activity news = follow(main);
        run(Duration.ofSeconds(3));
        save(news, "news");
        ((android.support.v7.widget.Toolbar) news.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_notify_news, 0);
        run(Duration.ofMillis(300));
        save(news, "news-reminder-dialog");
        // Dismissed so the dialog is not showing when a later screen of this activity is saved.
        ShadowDialog.getLatestDialog().dismiss();
        back(news);

        click(main, R.id.nav_downloads);
        run(Duration.ofSeconds(1));
        save(main, "main-downloads");

        click(main, R.id.nav_about);
        run(Duration.ofSeconds(1));
        save(main, "main-about");

        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(android.support.v4.view.GravityCompat.START);
        run(Duration.ofSeconds(1));
        save(main, "main-drawer");

        // A push message arrives, and its notification is tapped.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(main, MyGcmListenerService.class)
                .putExtra("from", "1").putExtra("message", "Новые выпуски проекта").putExtra("data", "{\"project\":\"5856\"}");
        // Started directly as a service. The next run picks it up like any other service the app
        // starts.
        main.startService(message);
        run(Duration.ofSeconds(1));
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The first posted notification. get throws if none was posted.
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("notification: " + shadowOf(notification).getContentText());
        // The notification's saved intent must name an activity class, because launch reads it
        // from the component.
        Activity opened = launch(shadowOf(notification.contentIntent).getSavedIntent());
        run(Duration.ofSeconds(2));
        // The activity the notification opens starts another, and that one shows the project.
        Activity project = follow(opened);
        run(Duration.ofSeconds(2));
        save(project, "push-project-episodes");
    }

    /**
     * The device's DownloadManager finishing each download it was given.
     */
    private void finishDownloads() throws IOException {
        // Does what the system would do: for each request, it fetches the URI over the real
        // network into the destination path, marks it successful and broadcasts
        // ACTION_DOWNLOAD_COMPLETE with its id.
        android.app.DownloadManager manager = (android.app.DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf(manager);
        // Request ids are taken to be 0 through the request count minus one.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            File file = new File(request.getDestination().getPath());
            // The destination folder may not exist yet.
            file.getParentFile().mkdirs();
            try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
                java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            // Limited to the app's package, so the app's receiver gets it.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        }
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and becoming visible, as a real
        // launch would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        System.out.println("activity: " + activityClass.getSimpleName());
        mActivities.add(controller);
        return controller.get();
    }

    /**
     * The activity that the given one started last.
     */
    private Activity follow(Activity from) throws ClassNotFoundException {
        // Takes the next intent from the activity's started-activity queue. It throws when there
        // is none, so a step that went wrong stops the walk at once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
        }
        return launch(next);
    }

    /**
     * Runs the main looper for the time, letting the app's background work (the stub server's
     * answers, images) come back, and runs the services the app starts.
     */
    private void run(Duration duration) throws InterruptedException {
        // Measured in real time, because the server answers and the app's background threads run
        // in real time.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            // Each step advances the looper clock by 100 ms and then sleeps 50 ms of real time.
            // Services run after the looper, so intents started by posted work are handled in the
            // same step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            playMedia();
            destroyFinishedActivities();
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = mServices.get(serviceClass);
                if (controller == null) {
                    // Created once, with the first intent for its class.
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    mServices.put(serviceClass, controller);
                }
                // Each intent is delivered as a new start command to the one instance of its
                // class.
                controller.withIntent(intent).startCommand(0, mServices.size() + mScreenCount);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void destroyFinishedActivities() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            Activity activity = controller.get();
            // finish only marks the activity. The controller then takes it through pause, stop and
            // destroy, and the isDestroyed check keeps that from happening twice.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * The device's media player: a video view that is given a video prepares it, plays it for
     * MEDIA_DURATION_MILLIS of real time, and completes.
     */
    private void playMedia() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            Activity activity = controller.get();
            // Destroyed activities and activities without a video view are skipped.
            View view = activity.isDestroyed() ? null : activity.findViewById(R.id.video_view);
            if (view == null) {
                continue;
            }
            ShadowVideoView player = shadowOf((VideoView) view);
            String uri = player.getVideoURIString();
            if (uri == null) {
                continue;
            }
            // A new URI starts the imitation: it records the start time, sets the duration and
            // calls the prepared listener, which the app must have set.
            if (!uri.equals(mMediaUri)) {
                mMediaUri = uri;
                mMediaStart = System.currentTimeMillis();
                player.setDuration(MEDIA_DURATION_MILLIS);
                player.getOnPreparedListener().onPrepared(null);
            } else if (player.getCurrentVideoState() == ShadowVideoView.START && mMediaStart > 0) {
                int position = (int) Math.min(System.currentTimeMillis() - mMediaStart, MEDIA_DURATION_MILLIS);
                ((VideoView) view).seekTo(position);
                if (position == MEDIA_DURATION_MILLIS) {
                    mMediaStart = 0;
                    player.getOnCompletionListener().onCompletion(null);
                }
            }
        }
    }

    private void click(Activity activity, int viewId) {
        // The view must exist on the current screen, or findViewById returns null.
        activity.findViewById(viewId).performClick();
    }

    private void clickRow(Activity activity, int recyclerId, int position, int viewId) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(recyclerId);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /**
     * Clicks the first row of the list whose title contains the text.
     */
    private void clickRowWhere(Activity activity, int recyclerId, String text) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(recyclerId);
        // Only attached children are searched, so the row must be on screen. Rows without a title
        // view are skipped, and the method throws when nothing matches.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            android.widget.TextView title = (android.widget.TextView) row.findViewById(R.id.item_telecast_title);
            if (title != null && title.getText().toString().contains(text)) {
                row.performClick();
                return;
            }
        }
        throw new IllegalStateException("No row with " + text);
    }

    private void back(Activity activity) throws InterruptedException {
        activity.onBackPressed();
        // The short run lets the looper process the back press and destroys any activity it
        // finished.
        run(Duration.ofMillis(300));
    }

    private void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is saved instead only if it is showing and owned by this activity.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            root = dialog.getWindow().getDecorView();
        }
        // Measures and lays out again at the current window size, so the drawn view tree matches
        // what the window shows.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third save, "main-teleprojects", writes 03-main-teleprojects.png.
        String fileName = String.format("%02d-%s.png", ++mScreenCount, name);
        try (FileOutputStream out = new FileOutputStream(new File(mScreens, fileName))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + fileName);
    }
}
