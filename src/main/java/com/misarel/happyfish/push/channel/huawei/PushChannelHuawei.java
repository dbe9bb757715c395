/*
 * Push channel that fetches an HMS token on a background thread. It runs only under two package
 * names and only on devices whose EMUI API level is at least 5. The app id comes from manifest
 * metadata, and the result is reported through the base class callbacks.
 */
package com.misarel.happyfish.push.channel.huawei;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.happyfish.push.PushChannelBase;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import java.lang.reflect.Method;

public class PushChannelHuawei extends PushChannelBase {
    public PushChannelHuawei() {
        super();
        instance = this;
        TAG = PushChannelHuawei.class.getSimpleName();
    }

    public void init(Activity activity) {
        Log.d(TAG, "init");
        if (!isSupport(activity)) {
            onInitFail("not support");
            return;
        }

        final String appId = getHuaweiId(activity);

        if (appId == null || appId.isEmpty()) {
            onInitFail("can't get huaweiId");
            return;
        }

        // getToken blocks, so it runs on a separate thread. Success and exception results
        // therefore reach PushCtl on this worker thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = HmsInstanceId.getInstance(activity).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        onInitSuccess(token);
                    }
                    else {
                        // An empty token is reported as failure only after 15 seconds. The report
                        // runs on the looper of the thread that constructed this channel, because
                        // mHandler was created there.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {onInitFail("getToken fail");}
                        }, 15 * 1000);
                    }
                }
                catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                    onInitFail("get token exception");
                }
            }
        }.start();
    }

    public boolean isSupport(Activity activity) {
        String pkgName = activity.getPackageName();
        if (!pkgName.equals("com.misarel.happyfishandroidcns") &&
                !pkgName.equals("com.misarel.happyfishml.huawei")) {
            return false;
        }

        if (!isEmuiSupport()) {
            return false;
        }

        return true;
    }

    public String getName() {
        return "huawei";
    }

    public static Boolean isEmuiSupport() {
        Boolean support = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            // Reads the system property by reflection. A missing, empty or non-numeric value
            // throws, and the catch returns false.
            String str = (String) get.invoke(c, new Object[]{"ro.build.hw_emui_api_level"});
            // The integer level is compared with 5.0, so level 4 gives false and level 21 gives
            // true.
            if (Integer.parseInt(str) >= 5.0) {
                support = true;
            }
        } catch (Exception e) {
            Log.d("PushChannelHuawei", "not support emui");
            return support;
        }
        return support;
    }

    private String getHuaweiId(Activity activity) {
        String huaweiKey = "com.huawei.hms.client.appid";
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            // The value is split on '=' and used only when it has exactly two parts: "appid=12345"
            // gives "12345", while a bare "12345" gives null.
            String[] entries = applicationInfo.metaData.getString(huaweiKey).split("=");
            if (entries.length == 2) {
                return entries[1];
            }
            return null;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "can't find " + huaweiKey);
            e.printStackTrace();
        }
        return null;
    }

    Handler mHandler = new Handler();
    static PushChannelHuawei instance;
}
