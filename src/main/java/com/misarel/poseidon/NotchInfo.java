/*
 * Holds the last notch property set from outside and turns it into a cut-out rectangle for native
 * code. updateNotchRectToGame sends an empty rectangle until setNotchProperty has delivered a
 * notched property, so it must be called again after the property arrives.
 */
package com.misarel.poseidon;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import notchtools.geek.com.notchtools.core.NotchProperty;

/**
 * Keeps what the notch helper reported about the screen cut-out (MainActivity sets it once full
 * screen is applied) and hands the cut-out rectangle to the game.
 */
public class NotchInfo {
    private static final String TAG = "NotchInfo";

    private static NotchProperty sNotchProperty;

    public static void setNotchProperty(NotchProperty notchProperty) {
        sNotchProperty = notchProperty;
        if (notchProperty != null) {
            Log.d(TAG, "setNotchProperty isNotch:" + notchProperty.isNotch() + ",height:" + notchProperty.getNotchHeight());
        }
    }

    /**
     * Sends the cut-out rectangle in screen pixels: a strip of the notch height along the short
     * edge, that is on the left in landscape and at the top in portrait. Without a notch (or
     * before the helper has reported) the rectangle is empty.
     */
    public static void updateNotchRectToGame() {
        NotchProperty property = sNotchProperty;
        // A missing property, no notch, or a zero height all collapse into the empty rectangle
        // 0,0,0,0.
        if (property == null || !property.isNotch() || property.getNotchHeight() <= 0) {
            nativeSetNotchRect(0, 0, 0, 0);
            return;
        }
        int height = property.getNotchHeight();
        // The system resources' metrics are used, so the orientation follows the current
        // configuration, not a particular window.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (metrics.widthPixels > metrics.heightPixels) {
            // Example: a 2340x1080 landscape screen with a notch height of 80 gives left 0, top 0,
            // right 80, bottom 1080.
            nativeSetNotchRect(0, 0, height, metrics.heightPixels);
        } else {
            nativeSetNotchRect(0, 0, metrics.widthPixels, height);
        }
    }

    /**
     * Implemented in native code, so the library that provides it must be loaded before any call.
     */
    private static native void nativeSetNotchRect(int left, int top, int right, int bottom);
}
