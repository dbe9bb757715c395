// Stand-in for Tencent Bugly's CrashReport (crash reporting service). It keeps what it is given
// (app id, strategy, user id, user data) and sends nothing: the service counts as unreachable,
// so reported exceptions only go to the device log.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static String appId;
    private static UserStrategy strategy;
    private static String userId;
    private static final Map<String, String> userData = new HashMap<>();

    /**
     * Installs no uncaught-exception handler, unlike Bugly. Crashes are therefore not intercepted,
     * the strategy's CrashHandleCallback is never called, and isDebug is ignored.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.strategy = strategy;
        Log.i(TAG, "crash reporting service unreachable; nothing will be sent");
    }

    public static void putUserData(Context context, String key, String value) {
        synchronized (userData) {
            userData.put(key, value);
        }
    }

    public static String getUserData(Context context, String key) {
        synchronized (userData) {
            return userData.get(key);
        }
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static void testJavaCrash() {
        throw new RuntimeException("CrashReport.testJavaCrash");
    }

    public static void postCatchedException(Throwable t) {
        Log.w(TAG, "not sent: caught exception", t);
    }

    public static void postException(int category, String errorType, String errorCode, String errorMessage, Map<String, String> extraInfo) {
        Log.w(TAG, "not sent: " + category + " " + errorType + " " + errorCode + " " + errorMessage + " " + extraInfo);
    }

    public static class UserStrategy {
        private String deviceId;
        private String deviceModel;
        private CrashHandleCallback crashHandleCallback;

        public UserStrategy(Context context) {
        }

        public void setDeviceID(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.crashHandleCallback = callback;
        }
    }

    public static class CrashHandleCallback {
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
