/*
 * Reads window geometry for layout: the status bar height, taken from the platform dimension
 * resource, and whether the screen has a display cutout.
 */
package com.misarel.webview.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public class Uiutil {
    /** Status bar height in px, or 0 when the platform lacks the dimension. */
    public static int getBarHeight(Activity activity) {
        // getIdentifier answers 0 when the resource is absent, and the check below turns that into
        // a height of 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * True when the window reports a display cutout (API 28 and later). Before the window is
     * attached there are no insets yet, and the answer is false.
     */
    public static boolean hasNotchScreen(Activity activity) {
        // Cutout reporting only exists from API 28, so older devices always answer false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
