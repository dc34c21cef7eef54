/*
 * Stand-in for the camera SDK's screen utility: the screen size from the display metrics.
 */
package com.sellara.see51.widget;

import android.app.Activity;
import android.util.DisplayMetrics;

public class LocUtil {

    public static ScreenBean getScreenPix(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new ScreenBean(dm.widthPixels, dm.heightPixels);
    }
}
