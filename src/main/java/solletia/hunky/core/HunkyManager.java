/*
 * Process-wide singleton that runs each processor on a worker thread and sends its lifecycle
 * events to matching listeners through a main-thread Handler. startRequest marks the processor as
 * running, posts onStart and executes the processor with the stored context. deliver then posts,
 * in one main-thread step, the removal from the running list and the outcome callbacks. The
 * running list is read from any thread and is guarded by its own monitor. setContext must run
 * before any request, or processors receive a null context.
 */
package solletia.hunky.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs processors off the main thread and reports their events to the registered listeners on the
 * main thread. A request counts as running from startRequest until its result is delivered.
 * Events that arrive while no listener matches are dropped.
 */
public final class HunkyManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final HunkyManager INSTANCE = new HunkyManager();

    /**
     * A cached pool reuses idle threads or makes new ones, so every started request runs at once,
     * with no queue and no upper bound.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write: listenersOf iterates over a snapshot, so a callback may register or
     * unregister listeners without a ConcurrentModificationException.
     */
    private final List<SimpleProcessListener<?>> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Not thread-safe by itself: every access synchronizes on this list. A processor started twice
     * is added twice, and each delivery removes one occurrence.
     */
    private final List<BaseProcessor> mRunning = new ArrayList<>();
    private Context mContext;

    private HunkyManager() {
    }

    public static HunkyManager getInstance() {
        return INSTANCE;
    }

    void setContext(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    public void startRequest(final BaseProcessor processor) {
        synchronized (mRunning) {
            // Added before anything is posted, so isRequestRunning is already true when
            // startRequest returns, before onStart has run.
            mRunning.add(processor);
        }
        // Posted before the worker starts, and deliver posts to the same Handler later, so a
        // listener sees onStart before the outcome. Listeners are matched each time a runnable
        // runs, so one registered in between can get an outcome without an onStart.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SimpleProcessListener listener : listenersOf(processor)) {
                    listener.onStart(processor);
                }
            }
        });
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Report report;
                try {
                    report = processor.execute(mContext, null);
                } catch (RuntimeException e) {
                    // A RuntimeException becomes an error report with code -1 and the exception
                    // message, which may be null, so listeners still get onFailure and onEnd.
                    report = Report.newErrorReport(ProcessError.newError(e.getMessage(), -1));
                }
                deliver(processor, report);
            }
        });
    }

    private void deliver(final BaseProcessor processor, final Report report) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mRunning) {
                    // The processor is removed before any callback runs, so isRequestRunning
                    // called from onSuccess or onEnd already returns false for it.
                    mRunning.remove(processor);
                }
                for (SimpleProcessListener listener : listenersOf(processor)) {
                    // CANCEL has no case of its own and reaches onCanceled through default. Every
                    // outcome is followed by onEnd on the same listener.
                    switch (report.getKind()) {
                        case SUCCESS:
                            listener.onSuccess(processor, report.getResult());
                            break;
                        case ERROR:
                            listener.onFailure(processor, report.getError());
                            break;
                        default:
                            listener.onCanceled(processor);
                            break;
                    }
                    listener.onEnd(processor);
                }
            }
        });
    }

    /**
     * A listener matches only if its processor class is non-null and accepts this processor,
     * subclasses included, and its filter tag is null or equal to the processor's tag. For
     * example, class X with tag "a" matches a subclass of X whose tag is "a", but not one whose
     * tag is "b".
     */
    private List<SimpleProcessListener> listenersOf(BaseProcessor processor) {
        List<SimpleProcessListener> matching = new ArrayList<>();
        for (SimpleProcessListener<?> listener : mListeners) {
            Class<?> processorClass = listener.getProcessorClass();
            String filterTag = listener.getFilterTag();
            if (processorClass != null && processorClass.isInstance(processor)
                    && (filterTag == null || filterTag.equals(processor.getTag()))) {
                matching.add(listener);
            }
        }
        return matching;
    }

    /**
     * Scans the processors from startRequest until their delivery runnable has run on the main
     * thread.
     */
    public boolean isRequestRunning(String tag) {
        synchronized (mRunning) {
            for (BaseProcessor processor : mRunning) {
                if (processor.getTag().equals(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRequestRunning(Class<? extends BaseProcessor> processorClass) {
        synchronized (mRunning) {
            for (BaseProcessor processor : mRunning) {
                if (processorClass.isInstance(processor)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void registerServiceCallbackListener(SimpleProcessListener<?> listener) {
        // contains uses equals, so a listener registered twice still gets each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterServiceCallbackListener(SimpleProcessListener<?> listener) {
        // Removing a listener that is not registered does nothing. Removing it on the main thread
        // also stops events that are already posted, because matching happens when each runnable
        // runs.
        mListeners.remove(listener);
    }
}
