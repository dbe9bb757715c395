/*
 * Entry point for deep-link intents. A launch intent is only logged here, while an intent that
 * reaches the already running activity is logged and then passed on to
 * FaqSdkController.initScheme.
 */
package com.misarel.happyfish.scheme;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.faq.FaqSdkController;

/**
 * Receives the intents that open the app through its URL scheme. The schemes handled are those of
 * FaqSdkController.initScheme (happyfish://fc.app?url=...).
 */
public class SchemeMgr {
    private static final String TAG = "SchemeMgr";
    private static SchemeMgr instance;

    /**
     * Lazily creates the single instance without a lock; it is only used from activity callbacks
     * on the main thread.
     */
    public static SchemeMgr getInstance() {
        if (instance == null) {
            instance = new SchemeMgr();
        }
        return instance;
    }

    /**
     * The launch intent. SplashingActivity hands it to FaqSdkController.initScheme right after
     * this call, so here it is only logged.
     */
    public void onIntentActivityCreate(Activity activity, Intent intent) {
        Log.d(TAG, "onIntentActivityCreate data:" + (intent == null ? null : intent.getData()));
    }

    /**
     * An intent delivered to the running activity.
     */
    public void onNewIntent(Intent intent) {
        // A null intent logs null and is still passed on as it is.
        Log.d(TAG, "onNewIntent data:" + (intent == null ? null : intent.getData()));
        FaqSdkController.initScheme(intent);
    }
}
