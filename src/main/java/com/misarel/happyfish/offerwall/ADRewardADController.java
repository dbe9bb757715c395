/*
 * Activity-lifecycle sink for reward ads in which every hook is empty apart from a log line in
 * onCreate. onBackPressed never consumes the back key, so the caller's own back handling always
 * runs.
 */
package com.misarel.happyfish.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Follows the activity lifecycle for reward ads. No reward-ad service is part of this build, so
 * there is nothing to hand the calls on to: no ad is ever loaded or shown.
 */
public class ADRewardADController {
    private static final String TAG = "ADRewardADController";
    private static ADRewardADController instance;

    /**
     * Lazily creates the single instance without a lock; the activity callbacks that use it all
     * arrive on the main thread.
     */
    public static ADRewardADController getInstance() {
        if (instance == null) {
            instance = new ADRewardADController();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate: no reward-ad service in this build");
    }

    public void onCreateWhenSplashing(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * True only while an ad is showing, which never happens here.
     */
    public boolean onBackPressed() {
        return false;
    }
}
