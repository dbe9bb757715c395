/*
 * Hosts one swappable ActivityViewBase in curView and forwards lifecycle, input, result and
 * GL-thread calls to it. onCreate records the first instance in static fields and sets up notch
 * handling, keep-screen-on and a restart PendingIntent. It then shows SplashingActivity.
 * toApplicationActivity later checks base resources, loads native libraries and switches to
 * ApplicationActivity, unless a dialog about a previous simulated account stops it. SwitchToView
 * replays create/start, and resume when the activity is resumed, so a newly swapped-in view
 * matches the activity's state.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.NotchInfo;
import com.misarel.poseidon.PerformanceLogger;
import com.misarel.poseidon.ResourceLocator;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import notchtools.geek.com.notchtools.NotchTools;
import notchtools.geek.com.notchtools.core.NotchProperty;
import notchtools.geek.com.notchtools.core.OnNotchCallBack;

public class MainActivity extends Activity implements OnNotchCallBack {
	private static final String TAG = "MainActivity";
    /**
     * Null until the first SwitchToView, and null for good in a second instance that returns early
     * from onCreate. Every forwarding method checks it, so calls made then are dropped.
     */
    private ActivityViewBase curView;
    /**
     * Starts true so that a view switched in before the first onResume is not resumed early.
     * onResume and onPause flip it after calling super, and SwitchToView reads it.
     */
    private boolean isInPause = true;

    /**
     * Built once, by the first onCreate that finds it null, from a copy of the launching intent.
     * Being static, it outlives this instance.
     */
    private static PendingIntent restartIntent;

    public static PendingIntent getRestartIntent() {
        return restartIntent;
    }

    /**
     * The first instance to run onCreate. Any later onCreate that finds it set bails out, and
     * onDestroy does not clear it, so getCurActivity keeps returning this first instance.
     */
    private static MainActivity mActivity = null;
    /**
     * Process and thread ids captured with mActivity, so a later duplicate onCreate can report
     * them beside its own ids.
     */
    private static int mProcessId = 0;
    private static int mThreadId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "onCreate");
        Log.d(TAG, "SDK_INT: " + Build.VERSION.SDK_INT + " targetSdkVersion: " + this.getApplicationInfo().targetSdkVersion);

        // A second creation reports both instances and both pid/tid pairs under keys t0 to t5. It
        // still calls super.onCreate, which the Activity contract requires, and returns without a
        // view, so this instance does nothing.
        if (mActivity != null) {
            int newPid = Process.myPid();
            int newTid = Process.myTid();
            Map<String, String> customOutMap = new HashMap<>();
            customOutMap.put("t0", "mActivity_" + mActivity);
            customOutMap.put("t1", "cur_" + this);
            customOutMap.put("t2", "" + mProcessId);
            customOutMap.put("t3", "" + mThreadId);
            customOutMap.put("t4", "" + newPid);
            customOutMap.put("t5", "" + newTid);
            DCProcessor.sendDCForJava("Update", "AppActError", customOutMap);

            Log.w(TAG, "onCreate twice ,return, pid:"+mProcessId+",tid:"+mThreadId+",newPid:"+newPid+",newTid:"+newTid);
            super.onCreate(savedInstanceState);
            return;
        }
        mActivity = this;
        mProcessId = Process.myPid();
        mThreadId = Process.myTid();

        // Only the first launching intent is kept. Later creations leave an already-stored start
        // intent alone.
        if (MainApplicationWrapper.getStartIntent() == null) {
            MainApplicationWrapper
                    .setStartIntent(getIntent());
        }
        MainActivityHolder.setActivity(this);

        // Timestamps split onCreate into phases for the perf log. For example, start=1000,
        // preSuper=1002, afterSuper=1010, afterPrepare=1015 and afterSwitch=1100 log total=100ms,
        // preSuper=2ms, super=8ms, prepare=5ms and switchToView=85.
        long preSuper = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        long afterSuper = System.currentTimeMillis();
        setNotchListener();
		keepScreenOn();

		if (restartIntent == null) {
            // FLAG_CANCEL_CURRENT replaces any matching pending intent. A mutability flag must be
            // stated explicitly when targeting Android 12 and later.
            restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    new Intent(getIntent()),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        long afterPrepare = System.currentTimeMillis();
        // The load-step markers go out in rising order: 15 here, then 80 and 85 in
        // toApplicationActivity.
        DCProcessor.postAppLoadStepToDC(15);

        // The splash view comes first, and toApplicationActivity later swaps it out.
        SwitchToView(SplashingActivity.class);
        long afterSwitch = System.currentTimeMillis();
        PerformanceLogger.logPerf("MainActivity.onCreate total=" + (afterSwitch-start) + "ms preSuper=" + (preSuper-start) + "ms super=" + (afterSuper - preSuper)
        + "ms prepare=" + (afterPrepare - afterSuper) + "ms switchToView=" + (afterSwitch-afterPrepare) + " thread=" + Thread.currentThread().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (curView != null) curView.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // The immersive flags are set again on every resume, before super.onResume.
        hideBottonUIMenu();

        super.onResume();
        isInPause = false;
        if (curView != null) curView.onResume();


    }

    protected void hideBottonUIMenu() {
        //隐藏虚拟按键，并且全屏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        isInPause = true;
        if (curView != null) curView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (curView != null) curView.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The view is destroyed before the application wrapper is told to quit.
        if (curView != null) curView.onDestroy();

        MainApplicationWrapper.quit();
    }

    /**
     * With no current view, GL-thread work is dropped silently rather than queued.
     */
    public void runOnGLThread(Runnable r) {
        if (curView != null) curView.runOnGLThread(r);
    }

    public void queueEventOnGLThread(Runnable r) {
        if (curView != null) curView.queueEventOnGLThread(r);
    }

    public void queueEventOnGLThread(Runnable r, int delay) {
        if (curView != null) curView.queueEventOnGLThread(r, delay);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls, here and in the view, see the
        // latest one.
        setIntent(intent);
        if (curView != null) curView.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + data);

        super.onActivityResult(requestCode, resultCode, data);
        if (curView != null)
            curView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        if (curView != null)
            curView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Full screen is reapplied each time the window gains focus.
        if (hasFocus)
            NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        super.onWindowFocusChanged(hasFocus);
        if (curView != null) curView.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (curView != null) curView.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view handles the key first, and a true result consumes it before the default
        // handling.
        if (curView != null && curView.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (curView != null && curView.onBackPressed())
            return;
        super.onBackPressed();
    }

    public static Activity getCurActivity() {
        return mActivity;
    }

    @Override
    public void onNotchPropertyCallback(NotchProperty notchProperty) {
        NotchInfo.setNotchProperty(notchProperty);
    }

    public void setNotchListener() {
        // On API 28 and above, the notch query waits for the first insets pass so that cutout data
        // exists. The listener removes itself, so it runs once, and returns the insets unchanged.
        // The result comes back through onNotchPropertyCallback into NotchInfo.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
                    NotchTools.getFullScreenTools().fullScreenUseStatus(MainActivity.this, MainActivity.this);
                    return insets;
                }
            });
        } else {
            NotchTools.getFullScreenTools().fullScreenUseStatus(this, this);
        }
    }

    private void keepScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Returns the decor view's first child, or null if it has no children.
     */
    public View getView(){
        ViewGroup decorView = (ViewGroup) MainActivity.this.getWindow().getDecorView();
        return decorView.getChildAt(0);
    }

    void toApplicationActivity() {
        Log.d(TAG, "toApplicationActivity");

        long start = System.currentTimeMillis();
        // If the base resources are incomplete, the method returns without loading libraries or
        // switching views.
        boolean baseResFull = ResourceLocator.getInstance().checkBaseResFull();
    	long afterCheckRes = System.currentTimeMillis();
        if (!baseResFull) {
        	return;
        }
        DCProcessor.postAppLoadStepToDC(80);
        Log.d(TAG, "loadNativeLibraries");
        ResourceLocator.getInstance().loadNativeLibraries();

        long lastCall = System.currentTimeMillis();
        DCProcessor.postAppLoadStepToDC(85);
        Log.d(TAG, "loadNativeLibraries finished");
        ResourceLocator.getInstance().notifyNativeConfigChanged();
        long finish = System.currentTimeMillis();
        Log.d(TAG, "loadNativeLibraries notifyNativeConfigChanged");
        PerformanceLogger.logPerf("toApplicationActivity total=" + (finish - start) + "ms checkBaseResFull=" + (afterCheckRes - start) + "ms loadNativeLibraries=" + (lastCall - afterCheckRes)
        + "ms notifyNativeConfigChanged=" + (finish - lastCall) + " thread=" + Thread.currentThread().getName());

        PerformanceLogger.logMemMilestone("beforeEnterGame");

        // The dialog can't be cancelled by touch or by back, so the user must pick a button. Both
        // buttons quit, and the positive one first clears user data. ApplicationActivity is never
        // shown on this path.
        if (AppLifeTimeMgr.getInstance().isLastSimAccount() && !StartupConfig.isReserve1()) {
            Log.d(TAG, "上一次有模拟数据，请先清除数据");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("上一次有模拟数据，请先清除数据");
            builder.setPositiveButton("清除数据并退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainApplicationWrapper.clearUserData();
                    MainApplicationWrapper.quit();
                }
            });

            builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainApplicationWrapper.quit();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else
        SwitchToView(ApplicationActivity.class);
    }

    /**
     * viewClass must declare a constructor taking MainActivity, otherwise this throws unchecked. The
     * new view is built before the old one is torn down, so a failed construction leaves curView
     * unchanged.
     */
    public void SwitchToView(final Class viewClass) {
        Log.d(TAG, "SwitchToView:" + viewClass);
        ActivityViewBase nextView = null;
        try {
            // Any failure to find or invoke the constructor is wrapped and rethrown. Nothing below
            // has run yet, so the old view is untouched.
            Constructor<ActivityViewBase> constr = viewClass.getDeclaredConstructor(MainActivity.class);
            nextView = constr.newInstance(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The outgoing view gets onStop and then onDestroy before the new view is installed.
        ActivityViewBase preView = curView;
        if (preView != null) {
            preView.onStop();
            preView.onDestroy();
        }
        curView = nextView;
        // The new view always gets onCreate and onStart, and onResume only if the activity is
        // resumed. A switch made from onCreate, where isInPause is still true, stops after
        // onStart, and the later activity onResume forwards the resume.
        curView.onCreate();
        curView.onStart();
        if (isInPause == false) {
            curView.onResume();
        }
    }

}
