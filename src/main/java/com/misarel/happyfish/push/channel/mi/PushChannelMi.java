/*
 * Push channel that registers with MiPushClient when running under the
 * com.misarel.happyfishandroidmi package in the app's main process. Registration is static so that
 * PushChannelMiPermissionActivity can repeat it after permissions are granted. This class itself
 * reports only failure through the base callbacks.
 */
package com.misarel.happyfish.push.channel.mi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.misarel.happyfish.push.PushChannelBase;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushChannelMi extends PushChannelBase {
    public PushChannelMi() {
        super();
        instance = this;
        TAG = PushChannelMi.class.getSimpleName();
    }


    private static final String APP_ID = "YOUR_MI_APP_ID";
    private static final String APP_KEY = "YOUR_MI_APP_KEY";

    public void init(Activity activity) {
        Log.d(TAG, "init");
        if (!isSupport(activity)) {
            onInitFail("not support");
            return;
        }

        reInitPush(activity);
    }

    public static void reInitPush(Context context) {
        // Passes the application context, whatever Context the caller supplies.
        MiPushClient.registerPush(context.getApplicationContext(), APP_ID, APP_KEY);
    }

    // Only initialise in the main process of the app
    private boolean shouldInit(Activity activity) {
        // Looks for the running process with this pid and checks that its name equals the
        // application's main process name. Any other process, or no match in the list, gives
        // false.
        ActivityManager am = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = activity.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSupport(Activity activity) {
        if (!activity.getPackageName().equals("com.misarel.happyfishandroidmi")) {
            return false;
        }
        // A failure here is reported as "not support", so PushCtl moves on to the next channel.
        if (!shouldInit(activity)) {
            return false;
        }
        return true;
    }

    public String getName() {
        return "mi";
    }

    static PushChannelMi instance;
}
