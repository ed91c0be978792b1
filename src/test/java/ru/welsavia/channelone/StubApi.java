/*
 * Holds the one StubServer for the whole test run and points the app at it through system
 * properties, offers stop and restart on the same port for failure tests, and runs the main looper
 * until a condition holds. run and start drive a processor through HunkyManager with an Events
 * listener that records its callbacks as strings; the listener unregisters itself when the
 * processor ends, and awaitEnd idles until then. The server is static, so the data it serves and
 * the hits it records carry over from test to test.
 */
package ru.welsavia.channelone;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import solletia.hunky.core.BaseProcessor;
import solletia.hunky.core.HunkyManager;
import solletia.hunky.core.ProcessError;
import solletia.hunky.core.SimpleProcessListener;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stub server for the tests: started once on a free loopback port, with the app's server URLs
 * pointed at it before the API clients are built.
 */
public final class StubApi {

    /**
     * Static so it outlives single tests; the synchronized methods guard it with the class lock.
     */
    private static StubServer sServer;

    private StubApi() {
    }

    public static synchronized StubServer server() {
        if (sServer == null) {
            try {
                // Port 0 lets the system pick a free port; the stubs/data path is resolved against
                // the working directory.
                sServer = StubServer.start(0, new File("stubs/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first start, since restart keeps the port and so every URL built on
            // the base.
            System.setProperty("channelone.api.url", sServer.getBaseUrl() + "/json-api/");
            System.setProperty("channelone.stream.api.url", sServer.getBaseUrl() + "/");
            System.setProperty("admodule.lpdid.url", sServer.getBaseUrl() + "/getid?t=xml");
            System.setProperty("channelone.tracker.url", sServer.getBaseUrl() + "/vod2/");
            System.setProperty("channelone.push.url", sServer.getBaseUrl());
        }
        return sServer;
    }

    /**
     * Stops the server, so that the app finds it down, until {@link #restart()}.
     */
    public static synchronized void stop() {
        // The reference is kept, so restart can read the port it ran on.
        sServer.stop();
    }

    public static synchronized void restart() {
        try {
            // The same port as before, so URLs the app already holds stay valid.
            sServer = StubServer.start(sServer.getPort(), new File("stubs/data"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, or fails after ten seconds.
     */
    public static void idleUntil(String what, java.util.concurrent.Callable<Boolean> condition) {
        // A wall-clock deadline, since looper time need not advance while waiting.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                // The sleep lets background threads post; the idle runs what they posted on the
                // main looper.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // AssertionError is an Error and is not caught here; runtime exceptions pass through
            // as they are, and checked ones such as InterruptedException are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /**
     * Starts the processor through HunkyManager, as the app does, and returns its events once it has
     * ended: "start", then "success:<result>", "failure:<message>" or "canceled", then "end".
     */
    public static List<String> run(BaseProcessor processor) {
        Events events = start(processor);
        events.awaitEnd();
        return events.list;
    }

    public static Events start(final BaseProcessor processor) {
        final Events events = new Events(processor);
        // Registered before startRequest, so the start callback cannot be missed.
        HunkyManager.getInstance().registerServiceCallbackListener(events);
        HunkyManager.getInstance().startRequest(processor);
        return events;
    }

    public static final class Events extends SimpleProcessListener<BaseProcessor> {
        public final List<String> list = new ArrayList<>();
        public ProcessError error;
        private final BaseProcessor mProcessor;

        Events(BaseProcessor processor) {
            mProcessor = processor;
        }

        @Override
        public Class<BaseProcessor> getProcessorClass() {
            // BaseProcessor covers every processor class; the tag below narrows the callbacks to
            // one processor.
            return BaseProcessor.class;
        }

        @Override
        public String getFilterTag() {
            // Callbacks are matched by this tag, not by instance, which lets PushTest catch a load
            // it did not start itself.
            return mProcessor.getTag();
        }

        @Override
        public void onStart(BaseProcessor processor) {
            list.add("start");
        }

        @Override
        public void onSuccess(BaseProcessor processor, Object result) {
            list.add("success:" + result);
        }

        @Override
        public void onFailure(BaseProcessor processor, ProcessError error) {
            // Kept for tests that check the kind of error, such as isNetworkError.
            this.error = error;
            list.add("failure:" + error.getMessage());
        }

        @Override
        public void onCanceled(BaseProcessor processor) {
            list.add("canceled");
        }

        @Override
        public void onEnd(BaseProcessor processor) {
            list.add("end");
            // Unregisters itself, so ended listeners do not pile up in the process-wide manager
            // from test to test.
            HunkyManager.getInstance().unregisterServiceCallbackListener(this);
        }

        public void awaitEnd() {
            // Waits for the end marker rather than an outcome, since every outcome, a cancel
            // included, is followed by it.
            idleUntil(mProcessor.getTag(), () -> list.contains("end"));
        }
    }
}
