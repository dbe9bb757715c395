/*
 * Receives Honor push SDK callbacks and passes a new token to the current PushChannelHonor, as
 * success when the token is non-empty and as failure when it is null or empty. Received messages
 * are only logged.
 */
package com.misarel.happyfish.push.channel.honor;

import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class PushService extends HonorMessageService {
    public static String TAG = PushService.class.getSimpleName();

    @Override
    public void onNewToken(String pushToken) {
        Log.d(TAG, "onNewToken " + pushToken);
        // If no channel has been constructed yet, the token is not reported anywhere.
        if (PushChannelHonor.instance == null) {
            return;
        }

        if (pushToken == null || pushToken.isEmpty()) {
            PushChannelHonor.instance.onInitFail("get token fail in service");
            return;
        }
        PushChannelHonor.instance.onInitSuccess(pushToken);
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        Log.d(TAG, "onMessageReceived " + msg.toString());
    }
}
