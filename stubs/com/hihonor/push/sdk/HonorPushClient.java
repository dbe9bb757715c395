// Stand-in for the Honor Push SDK's HonorPushClient (com.hihonor.push.sdk): no Honor push service
// here, so checkSupportHonorPush answers false (unless a test sets it) and init delivers no token.
package com.hihonor.push.sdk;

import android.content.Context;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private static boolean testSupport = false;

    /** For tests only: what checkSupportHonorPush answers. */
    public static void setTestSupport(boolean support) {
        testSupport = support;
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInitToken) {
    }

    public boolean checkSupportHonorPush(Context context) {
        return testSupport;
    }
}
