/*
 * Robolectric tests of HunkyManager's request lifecycle, driven through StubApi. A started
 * processor's fixed report turns into a start, result and end sequence of events, and
 * isRequestRunning matches it by tag or by class only while it runs. FakeProcessor returns
 * whatever report it was built with, so each test chooses the outcome. OtherProcessor is a
 * subclass with an empty sub tag and a success report. Listeners registered on the HunkyManager
 * singleton stay registered across tests, so the listener test removes its own in a finally block.
 */
package solletia.hunky.core;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.welsavia.channelone.StubApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HunkyManagerTest {

    /**
     * Reports what it is built with; its sub tag tells two instances apart.
     */
    static class FakeProcessor extends BaseProcessor {
        private final String mSubTag;
        private final Report mReport;

        FakeProcessor(String subTag, Report report) {
            mSubTag = subTag;
            mReport = report;
        }

        @Override
        public String getSubTag() {
            return mSubTag;
        }

        /**
         * Ignores the context and the progress listener and returns the report it was built with.
         * A run therefore does no work and reports no progress.
         */
        @Override
        public Report execute(Context context, ProgressListener progressListener) {
            return mReport;
        }
    }

    static class OtherProcessor extends FakeProcessor {
        OtherProcessor() {
            super("", Report.newSuccessReport(1));
        }
    }

    @Test
    public void eventsComeInOrderOnTheMainThreadAfterStartRequest() {
        FakeProcessor processor = new FakeProcessor("#1", Report.newSuccessReport(7));
        StubApi.Events events = StubApi.start(processor);

        // No event has arrived right after start, so events are not delivered during the start
        // call itself.
        assertEquals(Collections.emptyList(), events.list);
        assertTrue(HunkyManager.getInstance().isRequestRunning(processor.getTag()));
        assertTrue(HunkyManager.getInstance().isRequestRunning(FakeProcessor.class));
        // Neither an empty tag nor an unknown one matches the running request.
        assertFalse(HunkyManager.getInstance().isRequestRunning(""));
        assertFalse(HunkyManager.getInstance().isRequestRunning("unknown"));

        // After awaitEnd the full sequence is present, with the report's value 7 in the success
        // event, and the request no longer counts as running.
        events.awaitEnd();
        assertEquals(Arrays.asList("start", "success:7", "end"), events.list);
        assertFalse(HunkyManager.getInstance().isRequestRunning(processor.getTag()));
    }

    @Test
    public void errorAndCancelReportsReachTheirCallbacks() {
        // The error's message appears in the failure event; the -1 passed with it does not show in
        // the event text.
        assertEquals(Arrays.asList("start", "failure:broken", "end"),
                StubApi.run(new FakeProcessor("#e", Report.newErrorReport(ProcessError.newError("broken", -1)))));
        assertEquals(Arrays.asList("start", "canceled", "end"),
                StubApi.run(new FakeProcessor("#c", Report.newCancelReport())));
    }

    @Test
    public void listenersGetOnlyTheirClassAndFilterTag() {
        final FakeProcessor wanted = new FakeProcessor("#wanted", Report.newSuccessReport(1));
        final List<String> heard = new java.util.ArrayList<>();
        SimpleProcessListener<FakeProcessor> listener = new SimpleProcessListener<FakeProcessor>() {
            @Override
            public Class<FakeProcessor> getProcessorClass() {
                return FakeProcessor.class;
            }

            @Override
            public String getFilterTag() {
                return wanted.getTag();
            }

            @Override
            public void onEnd(FakeProcessor processor) {
                heard.add(processor.getSubTag());
            }
        };
        HunkyManager.getInstance().registerServiceCallbackListener(listener);
        try {
            // The first run differs from wanted only in its sub tag. The second is another class
            // with another tag. Only the third carries the filter tag, and the listener records
            // the sub tag of each run it hears.
            StubApi.run(new FakeProcessor("#other", Report.newSuccessReport(1)));
            StubApi.run(new OtherProcessor());
            StubApi.run(wanted);
        } finally {
            HunkyManager.getInstance().unregisterServiceCallbackListener(listener);
        }
        assertEquals(Collections.singletonList("#wanted"), heard);
    }
}
