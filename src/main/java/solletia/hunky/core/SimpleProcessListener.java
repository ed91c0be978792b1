/*
 * Every callback is empty, so a subclass overrides only the events it needs. HunkyManager calls
 * getProcessorClass and getFilterTag again for every event it delivers, so changing what they
 * return changes which processors match from then on.
 */
package solletia.hunky.core;

/**
 * Receives, on the main thread, the events of every processor that is an instance of
 * {@link #getProcessorClass()} and whose tag equals {@link #getFilterTag()} (any tag when null):
 * onStart, then one of onSuccess, onFailure or onCanceled, then onEnd.
 */
public abstract class SimpleProcessListener<P extends BaseProcessor> {

    /**
     * Returning null means the listener never matches any processor.
     */
    public abstract Class<P> getProcessorClass();

    public String getFilterTag() {
        return null;
    }

    public void onStart(P processor) {
    }

    public void onSuccess(P processor, Object result) {
    }

    public void onFailure(P processor, ProcessError error) {
    }

    public void onCanceled(P processor) {
    }

    public void onEnd(P processor) {
    }
}
