// Stand-in for the Honor Push SDK's HonorMessageService (com.hihonor.push.sdk): the service the app
// extends to get tokens and messages. Nothing calls it here, as there is no Honor push service.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
