/*
 * Push channel that starts the HonorPushClient SDK only under the com.misarel.happyfish.honor
 * package and only on a device that supports it. The token arrives later through PushService,
 * which reaches this channel through the static instance.
 */
package com.misarel.happyfish.push.channel.honor;

import android.app.Activity;
import android.util.Log;

import com.misarel.happyfish.push.PushChannelBase;
import com.hihonor.push.sdk.HonorPushClient;

public class PushChannelHonor extends PushChannelBase {
    public static PushChannelHonor instance;

    public PushChannelHonor() {
        super();
        // Holds the most recently constructed channel, and PushService reports the token through
        // it.
        instance = this;
        TAG = PushChannelHonor.class.getSimpleName();
    }

    @Override
    public void init(Activity activity) {
        Log.d(TAG, "init");
        if (!isSupport(activity)) {
            // This failure is reported synchronously, so PushCtl moves to the next channel before
            // init returns.
            onInitFail("not support");
            return;
        }

        Log.d(TAG, "init push");
        HonorPushClient.getInstance().init(activity, true);
    }

    @Override
    public boolean isSupport(Activity activity) {
        if (!activity.getPackageName().equals("com.misarel.happyfish.honor")) {
            return false;
        }

        if (!HonorPushClient.getInstance().checkSupportHonorPush(activity)) {
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return "honor";
    }
}
