/*
 * Common base for push channels. A subclass's init should end by calling onInitSuccess or
 * onInitFail. Those methods log the outcome and pass the channel, token and reason to the listener
 * that PushCtl sets before calling init.
 */
package com.misarel.happyfish.push;

import android.app.Activity;
import android.util.Log;

public class PushChannelBase {
    public IPushChannelListener listener;
    public String TAG = "PushChannelBase";

    public PushChannelBase() {

    }

    public void init(Activity activity) {

    }

    public boolean isSupport(Activity activity) {
        return true;
    }

    /**
     * On failure the token is null, and on success the reason is null.
     */
    private void onInitEnd(boolean isOk, String token, String reason) {
        if (token != null) {
            Log.d(TAG, "get token:" + token);
        } else {
            Log.d(TAG, "get token error:" + reason);
        }

        if (listener != null) {
            listener.onChannelInitEnd(this, token, reason);
        }
    }

    public void onInitSuccess(String token) {
        onInitEnd(true, token, null);
    }

    public void onInitFail(String reason) {
        onInitEnd(false, null, reason);
    }

    public String getName() {
        return "default";
    }
}
