/*
 * Converts dp to pixels by the system display density, rounded: 10 dp at density 1.5 gives 15.
 */
package ru.welsavia.channelone.util;

import android.content.res.Resources;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Density-independent pixels to pixels of this device's display.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
