/*
 * Base for Robolectric screen tests that run against the shared stub server. Each test gets the
 * application and the server, launches activities through controllers it records, and drives the
 * main looper with sleeps and idles so that loaders and background work reach the screen. After
 * the test, every recorded activity still alive is torn down. Helpers follow the activities and
 * services the app started as Android would, lay out RecyclerViews so their rows exist as
 * children, and click rows of the latest list dialog.
 */
package ru.welsavia.channelone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screens of the app against the stub server: activities started here are closed after each test,
 * so their listeners leave the process-wide HunkyManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application mApp;
    protected StubServer mServer;
    /**
     * Every controller launched in the current test, in launch order, for closeActivities to tear
     * down; JUnit builds a new test object per test, so the list starts empty each time.
     */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();
    /**
     * One controller per service class, so a later start of the same service reaches the existing
     * instance through onStartCommand instead of creating it again.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Start ids handed to startCommand; pre-incremented, so the first start gets 1.
     */
    private int mStartId;

    @Before
    public void setUpApp() {
        // Starts the stub server on first use only; later tests get the same instance and the same
        // URL properties.
        mServer = StubApi.server();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeActivities() {
        for (ActivityController<? extends Activity> controller : mControllers) {
            // Skips activities the test already destroyed through its controller, so the lifecycle
            // is not driven past destroy a second time.
            if (!controller.get().isDestroyed()) {
                // Pause, stop, then destroy is the order Android tears an activity down in, so
                // onDestroy runs after the callbacks that precede it.
                controller.pause().stop().destroy();
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return launchController(activityClass, intent).get();
    }

    /**
     * Launches the activity and hands back its controller, to stop, start or recreate it.
     */
    protected <T extends Activity> ActivityController<T> launchController(Class<T> activityClass, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity comes back
        // resumed and attached.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mControllers.add(controller);
        return controller;
    }

    /**
     * Launches what the activity started last, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // one. The intent must name an explicit component, whose class is then loaded by name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected static void idleUntil(String what, Callable<Boolean> condition) {
        StubApi.idleUntil(what, condition);
    }

    /**
     * Lets the loaders and other background work of the screens finish.
     */
    protected static void settle() {
        // Ten rounds of a 30 ms sleep then an idle, about 300 ms in all: the sleep gives
        // background threads time to post results, the idle runs what they posted on the main
        // looper.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked exception, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idleFor(Duration duration) {
        // Advances the main looper clock by the duration and runs the tasks due within it, such as
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static RecyclerView recycler(Activity activity, int id) {
        return recycler((RecyclerView) activity.findViewById(id));
    }

    /**
     * The list laid out tall enough to hold its rows as children.
     */
    protected static RecyclerView recycler(RecyclerView recycler) {
        // The list has no window to size it, so an exact 480 by 4000 pixel measure and layout
        // gives it room to bind and attach its rows, and child counts then follow the adapter.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /**
     * Waits until the list shows the number of positions (header and footer included).
     */
    protected static RecyclerView awaitRows(final Activity activity, final int id, final int count) {
        // Rechecked after each idle: until the screen inflates the list findViewById gives null,
        // and until it is set the adapter is null; both count as not yet.
        idleUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView recycler = (RecyclerView) activity.findViewById(id);
                return recycler != null && recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count;
            }
        });
        // Laid out only once the count matches, so its children are the awaited rows.
        return recycler(activity, id);
    }

    /**
     * Clicks the row of the shown list dialog.
     */
    protected static void chooseInDialog(int position) {
        // The latest dialog shown in this test; a list dialog must be showing when this is called.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(com.afollestad.materialdialogs.R.id.contentListView);
        // The row view is built from the adapter rather than found on screen, so the click works
        // whether or not the list was laid out.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // 100 ms of looper time lets the work that the click handler posts run.
        idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the services that the app started, as Android would: one instance of each.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue of started-service intents; a service that starts another during its
        // command adds to the queue, and a later round picks that up.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = mServices.get(serviceClass);
            // The first start of a class creates the service with this intent; later starts reuse
            // it.
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                mServices.put(serviceClass, controller);
            }
            // withIntent sets the intent this command receives, with flags 0 and the next start
            // id.
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }
}
