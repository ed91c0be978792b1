/*
 * Immutable outcome in which each factory fills only its own field and leaves the others null.
 * getResult is null for errors and cancels, and getError is null for successes and cancels. Kind
 * and getKind are package-private, so only code in this package, such as HunkyManager.deliver, can
 * branch on the outcome.
 */
package solletia.hunky.core;

/**
 * Outcome of {@link BaseProcessor#execute}: a success with its result, an error, or a cancel.
 */
public final class Report {

    /**
     * HunkyManager has no case for CANCEL and sends it to onCanceled through its default branch.
     */
    enum Kind {
        SUCCESS, ERROR, CANCEL
    }

    private final Kind mKind;
    private final Object mResult;
    private final ProcessError mError;

    private Report(Kind kind, Object result, ProcessError error) {
        mKind = kind;
        mResult = result;
        mError = error;
    }

    public static Report newSuccessReport(Object result) {
        return new Report(Kind.SUCCESS, result, null);
    }

    public static Report newErrorReport(ProcessError error) {
        return new Report(Kind.ERROR, null, error);
    }

    public static Report newCancelReport() {
        return new Report(Kind.CANCEL, null, null);
    }

    Kind getKind() {
        return mKind;
    }

    public Object getResult() {
        return mResult;
    }

    public ProcessError getError() {
        return mError;
    }
}
