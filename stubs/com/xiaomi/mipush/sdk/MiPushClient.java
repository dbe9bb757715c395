// Stand-in for Xiaomi MiPush's MiPushClient (com.xiaomi.mipush.sdk): no MiPush service here, so
// registering gets no answer and no token.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }
}
