/*
 * Base for screens that MainActivity swaps in and drives by forwarding Activity callbacks. Every
 * hook here is empty, so a subclass overrides only what it needs. The host reference is kept for
 * subclasses, and the GL-queue methods send work to the main thread unless a subclass replaces
 * them.
 */
package com.misarel.happyfish;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * A screen hosted by MainActivity. MainActivity builds one through its (MainActivity) constructor
 * in SwitchToView and forwards its lifecycle, key, permission, focus and configuration calls to
 * the current one. The defaults here do nothing and leave keys and back to the Activity.
 *
 * A plain view has no GL thread: its GL queue runs on the UI thread. The game view
 * (ApplicationActivity, through the engine's Cocos2dxActivity) replaces the queue with the engine's.
 */
public class ActivityViewBase {
    protected final MainActivity mMainActivity;
    /**
     * Bound to the main looper when the view is built, so delayed tasks run on the UI thread
     * whichever thread queues them.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public ActivityViewBase(MainActivity activity) {
        mMainActivity = activity;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * True when the view consumed the key; false lets MainActivity handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * True when the view handled back; false lets MainActivity run the default back handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void runOnGLThread(Runnable r) {
        // runOnUiThread runs r at once on the UI thread and posts it from any other thread. The
        // one-argument queueEventOnGLThread comes through here, so overriding this redirects both.
        mMainActivity.runOnUiThread(r);
    }

    public void queueEventOnGLThread(Runnable r) {
        runOnGLThread(r);
    }

    public void queueEventOnGLThread(Runnable r, int delayMillis) {
        // Posts straight to the main-thread handler without calling runOnGLThread, so a subclass
        // that overrides only runOnGLThread still gets its delayed tasks on the UI thread.
        mUiHandler.postDelayed(r, delayMillis);
    }
}
