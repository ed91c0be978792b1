/*
 * Locks orientation on creation: tablets follow the sensor within landscape, every other device
 * stays in portrait.
 */
package ru.welsavia.channelone.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class AutoRotationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
