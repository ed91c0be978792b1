/*
 * Wraps each subclass's process step so that execute turns thrown exceptions into error Reports
 * instead of passing them up. Retrofit failures of kind NETWORK become network errors, while other
 * Retrofit failures and any other Exception become generic loading errors, all logged first.
 */
package ru.welsavia.channelone.api.processor;

import android.content.Context;

import solletia.hunky.core.ProcessError;
import solletia.hunky.core.Report;

import retrofit.RetrofitError;

import ru.welsavia.channelone.R;
import ru.welsavia.channelone.util.Loggi;

public abstract class BaseProcessor extends solletia.hunky.core.BaseProcessor {

    private static final String TAG = "BaseProcessor";

    @Override
    public Report execute(Context context, ProgressListener progressListener) {
        Report report;

        try {
            report = process(context, progressListener);
        } catch (RetrofitError error) {
            Loggi.w("Retrofit error: ", error);

            // Only connection-level failures count as network errors; HTTP and conversion failures
            // take the generic branch.
            if (RetrofitError.Kind.NETWORK == error.getKind()) {
                report = Report.newErrorReport(
                        ProcessError.newNetworkError(context.getString(R.string.network_error_message),
                                -1));
            } else {
                report = Report.newErrorReport(
                        ProcessError.newError(context.getString(R.string.loading_error_message),
                                -1));
            }
        } catch (Exception e) {
            // Catches anything else process throws, including runtime exceptions, so callers still
            // get a report.
            Loggi.e(TAG, e);
            report = Report.newErrorReport(
                    ProcessError.newError(context.getString(R.string.loading_error_message),
                            -1));
        }

        return report;
    }

    protected abstract Report process(Context context, ProgressListener progressListener)
            throws RetrofitError;
}
