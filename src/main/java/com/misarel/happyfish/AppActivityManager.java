/*
 * Forwards each activity lifecycle, key, back, update and intent callback to one
 * IAppActivityManager implementation built by reflection from the class
 * com.misarel.happyfish.AppActivity, when that class can be loaded. getInstance hands out a single
 * shared instance. When the reflective load fails, each forwarded call does nothing, and the
 * methods with results return null or false. onNewIntent also passes the intent to SchemeMgr,
 * whether or not the inner object exists.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.misarel.happyfish.scheme.SchemeMgr;
import com.misarel.happyfish.sdk.ISDKMethod;

public class AppActivityManager implements IAppActivityManager {
    private static final String TAG = "AppActivityManager";
    private static AppActivityManager instance = null;

    /**
     * Uses the no-argument constructor of the named class. Any exception, such as a missing class,
     * a failed instantiation or a failed cast, leaves inner null and is only logged at debug
     * level.
     */
    private AppActivityManager() {
        try {
            inner = (IAppActivityManager) Class.forName("com.misarel.happyfish.AppActivity").newInstance();
        } catch (Exception e) {
            Log.d(TAG, "AppActivityManager no have AppActivity");
        }
    }

    /**
     * Creates the instance on the first call; later calls return the same object, so the
     * reflective load runs once.
     */
    public static AppActivityManager getInstance() {
        if (instance == null) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    /**
     * Target of every forwarded call; stays null when the constructor's reflective load failed.
     */
    private IAppActivityManager inner = null;

    @Override
    public void onCreate(Activity activity) {
        if (inner != null) {
            inner.onCreate(activity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (inner != null) {
            inner.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if (inner != null) {
            inner.onStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (inner != null) {
            inner.onStop(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (inner != null) {
            inner.onPause(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (inner != null) {
            inner.onResume(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if (inner != null) {
            inner.onDestroy(activity);
        }
    }

    @Override
    public void onCreateWhenSplashing(Activity activity) {
        if (inner != null) {
            inner.onCreateWhenSplashing(activity);
        }
    }

    /**
     * Returns null when there is no inner implementation, so callers must handle a missing SDK
     * controller.
     */
    @Override
    public ISDKMethod getSDKControllerInstance() {
        if (inner != null) {
            return inner.getSDKControllerInstance();
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (inner != null) {
            return inner.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onUpdate() {
        if (inner != null) {
            inner.onUpdate();
        }
    }

    @Override
    public void willQuitGame(int what) {
        if (inner != null) {
            inner.willQuitGame(what);
        }
    }

    /**
     * Returning false tells the caller the back press was not consumed when there is no inner
     * implementation.
     */
    @Override
    public boolean onBackPressed() {
        if (inner != null) {
            return inner.onBackPressed();
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (inner != null) {
            inner.onNewIntent(intent);
        }
        // Runs after the inner handler and also when inner is null, so scheme handling does not
        // depend on the reflected class.
        SchemeMgr.getInstance().onNewIntent(intent);
    }
}
