// Stand-in for the Tapjoy SDK (com.tapjoy: offerwall service), written from the calls this project
// makes. It keeps the user id; no offerwall can be shown unless a test has set one available with
// setTestOfferwallAvailable.
package com.tapjoy;

import android.app.Activity;

public class Tapjoy {
    private static boolean testOfferwallAvailable = false;
    private static String userId;

    /** For tests only: whether a placement's request finds an offerwall to show (false: none). */
    public static void setTestOfferwallAvailable(boolean available) {
        testOfferwallAvailable = available;
    }

    static boolean isTestOfferwallAvailable() {
        return testOfferwallAvailable;
    }

    /**
     * Both activity hooks do nothing here. Tapjoy uses them to track the session.
     */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static String getUserID() {
        return userId;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
