// Stand-in for the X5 browser SDK's QbSdk. There is no X5 core here: the stand-in WebView runs on
// android.webkit, so init reports the core ready at once and that the X5 view is not in use.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    /** Nothing to turn off: android.webkit reads no device identifiers on the SDK's behalf. */
    public static void disableSensitiveApi() {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
