package solletia.hunky.core;

import android.content.Context;

/**
 * Base type for units of work that run through execute() and report progress through a
 * ProgressListener.
 */
public abstract class BaseProcessor {

    private String tag;

    /**
     * Indicates whether this processor is sticky.
     *
     * @return {@code true} if processor is sticky, {@code false} otherwise.
     */
    public boolean isSticky() {
        // Processors are not sticky by default. Subclasses override this to opt in.
        return false;
    }

    /**
     * Gets tag string of this processor: its class name followed by {@link #getSubTag()}.
     *
     * @return tag of this processor
     */
    public final String getTag() {
        // The tag is built on the first call and cached, so getSubTag() is read only once and
        // later changes to it are not seen. For example, class "a.B" with sub tag "#1" gives
        // "a.B#1".
        if (tag == null) {
            tag = getClass().getName() + getSubTag();
        }
        return tag;
    }

    /**
     * Gets additional information to be added to processor's tag.
     *
     * @return string to forming tag
     */
    public String getSubTag() {
        return "";
    }

    public abstract Report execute(Context context, ProgressListener progressListener);

    /**
     * Used to trace the progress of the {@link BaseProcessor} execution.
     */
    public interface ProgressListener {

        /**
         * Reports the progress of the execution.
         *
         * @param percent progress of the execution
         */
        void onProgress(int percent);
    }
}
