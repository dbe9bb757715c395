// Stand-in for the Tapjoy SDK's TJPlacement (com.tapjoy), written from the calls this project makes.
// A request fails unless a test has set an offerwall available; the listener hears the answer on
// the calling thread.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private static final String TAG = "TJPlacement";
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        if (!Tapjoy.isTestOfferwallAvailable()) {
            listener.onRequestFailure(this, new TJError("offerwall service unreachable"));
            return;
        }
        listener.onContentReady(this);
    }

    /**
     * Only writes a log line. Tapjoy's showContent opens the offerwall.
     */
    public void showContent() {
        Log.i(TAG, "offerwall shown: " + name);
    }
}
