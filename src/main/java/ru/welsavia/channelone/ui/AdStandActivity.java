/*
 * Declares an activity with no behaviour beyond the platform Activity.
 */
package ru.welsavia.channelone.ui;

import android.app.Activity;

public class AdStandActivity extends Activity {
}
