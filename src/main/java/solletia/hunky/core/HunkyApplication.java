/*
 * Passes the application context to HunkyManager during onCreate, so processors started afterwards
 * run with a non-null context.
 */
package solletia.hunky.core;

import android.app.Application;

/**
 * Application that hands its context to {@link HunkyManager}, which runs the processors with it.
 */
public class HunkyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HunkyManager.getInstance().setContext(this);
    }
}
