/*
 * Immutable value built only through two factories, which differ only in the network flag. Neither
 * factory checks the message or the code. HunkyManager builds one with newError and code -1 when a
 * processor throws a RuntimeException.
 */
package solletia.hunky.core;

/**
 * Error of a failed processor: a message for the user (may be null), a code, and whether the
 * network was the cause.
 */
public final class ProcessError {

    private final String mMessage;
    private final int mCode;
    private final boolean mIsNetworkError;

    private ProcessError(String message, int code, boolean isNetworkError) {
        mMessage = message;
        mCode = code;
        mIsNetworkError = isNetworkError;
    }

    public static ProcessError newError(String message, int code) {
        return new ProcessError(message, code, false);
    }

    public static ProcessError newNetworkError(String message, int code) {
        return new ProcessError(message, code, true);
    }

    public String getMessage() {
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isNetworkError() {
        return mIsNetworkError;
    }
}
