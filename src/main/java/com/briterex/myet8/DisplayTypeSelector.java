/*
 * Classifies the screen as a tablet or a phone from its smaller pixel side, converted to
 * density-independent pixels.
 */
package com.briterex.myet8;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

public class DisplayTypeSelector {

    /**
     * A screen whose smaller side is at least 600 dp counts as a tablet.
     */
    public static String getDisplayType(Context context, Point screenSize) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 1080x1920 px at density 3.0 gives 360 dp, a phone, while 1600x2560 px at
        // density 2.0 gives 800 dp, a tablet.
        float smallestWidthDp = Math.min(screenSize.x, screenSize.y) / density;
        Log.i("DisplayTypeSelector", "smallest width (dp) = " + smallestWidthDp);

        if (smallestWidthDp >= 600) {
            return FullscreenActivity.DEVICE_TYPE_TABLET;
        }
        return FullscreenActivity.DEVICE_TYPE_PHONE;
    }
}
