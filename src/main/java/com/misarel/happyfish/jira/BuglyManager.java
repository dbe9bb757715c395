/*
 * Routes crash reporting, user tagging and remote logging to a single ICrashBase implementation
 * chosen at startup. initBugly must run first: it stores the Context that the preference helpers
 * need, loads an implementation class by reflection according to the package name, and seeds it
 * with the Android ID, a locally saved user ID and launch history. Every other static method
 * forwards to that instance and does nothing while it is null, so the app keeps running without
 * crash reporting when no implementation loads. The user ID is also kept in the "SP" preferences
 * under "uid_for_bugly" so it outlives the process.
 */
package com.misarel.happyfish.jira;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.crash.ICrashBase;
import com.misarel.poseidon.MetaInfo;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class BuglyManager {
    private static final String TAG = BuglyManager.class.getSimpleName();
    /**
     * Set once by initBugly. It stays null before init or when reflection fails, which turns every
     * forwarding method into a no-op.
     */
    private static ICrashBase mCrashInst;
    /**
     * Saved by initBugly and used by setUserId, getCurUseUserId and setUserIdFromLocal to open
     * preferences. Those methods throw NullPointerException if called before initBugly.
     */
    public static Context context;

    public static void initBugly(Context context) {
        BuglyManager.context = context;
        String pkgName = context.getPackageName();
        // The match is exact. The three listed package names select CrashFirebase, and any other
        // package, including one with an extra suffix, selects CrashBugly.
        if (pkgName.equals("com.misarel.happyfish") || pkgName.equals("com.misarel.happyfishml") || pkgName.equals("com.misarel.happyfishml.huawei")) {
            // 谷歌版本使用firebase做日志统计
            try {
                // The class is loaded by name, so it only has to exist in builds that ship it. A
                // missing class, a missing getInstance or a failed cast lands in the catch and
                // leaves mCrashInst null.
                Class clazz = Class.forName("com.misarel.happyfish.crash.CrashFirebase");
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                // Passing null as the receiver needs getInstance to be static. Otherwise invoke
                // throws and the catch runs.
                mCrashInst = (ICrashBase) getInstance.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have CrashFirebase!");
            }
        } else {
            // 其它版本全部使用bugly
            try {
                Class clazz = Class.forName("com.misarel.happyfish.crash.CrashBugly");
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                mCrashInst = (ICrashBase) getInstance.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have CrashBugly!");
            }
        }

        // init is called on the instance before the setters below forward data to it.
        if (mCrashInst != null) {
            mCrashInst.init(context, MetaInfo.getAndroidId());
        }
        BuglyManager.setAndroidId(MetaInfo.getAndroidId());
        // Restores an ID saved by an earlier setUserId, so reports carry it before setUserId is
        // called again in this launch.
        BuglyManager.setUserIdFromLocal();
        // The launch count is concatenated onto an empty string because putUserData takes only
        // strings.
        putUserData("appLaunchCount", "" + AppLifeTimeMgr.getInstance().getAppLaunchCount());
        putUserData("versionNameHistory", AppLifeTimeMgr.getInstance().getVersionNameHistory());
        updateBuglyUserValues();
    }

    static void updateStragety() {
        if (mCrashInst != null) {
            mCrashInst.updateStragety();
        }
    }

    private static void updateBuglyUserValues() {
        if (mCrashInst != null) {
            mCrashInst.updateBuglyUserValues(AppLifeTimeMgr.getInstance().getUidHistory());
        }
    }

    public static void setAndroidId(String id) {
        if (mCrashInst != null) {
            mCrashInst.setAndroidId(id);
        }
    }

    /**
     * Besides forwarding, it persists the ID with commit(), which writes synchronously on the
     * calling thread. setUserIdFromLocal and getCurUseUserId can then recover it after a restart.
     */
    public static void setUserId(long id){
        Log.d(TAG, "setUserId " + id);
        if (mCrashInst != null) {
            mCrashInst.setUserId(id);
        }
        SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("uid_for_bugly", id);
        editor.commit();
    }

    /**
     * Prefers the implementation's current ID. If that is 0 or there is no implementation, it
     * falls back to the saved value, and it returns 0 when neither exists. Example: the
     * implementation reports 0 and preferences hold 42, so the result is 42.
     */
    public static long getCurUseUserId() {
        long uid = 0;
        if (mCrashInst != null) {
            uid = mCrashInst.getCurUseUserId();
        }
        if (uid == 0) {
            SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
            uid = sp.getLong("uid_for_bugly", 0);
        }
        return uid;
    }

    private static void setUserIdFromLocal(){
        SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
        long uid = sp.getLong("uid_for_bugly", 0);

        Log.d(TAG, "setUserIdFromLocal " + uid);

        // 0 means nothing was saved, so it is not pushed.
        if (uid != 0 && mCrashInst != null) {
            mCrashInst.setUserId(uid);
        }
    }

    public static void putUserData(String k, String v) {
        if (mCrashInst != null) {
            mCrashInst.putUserData(k, v);
        }
    }

    public static void testJavaCrash() {
        if (mCrashInst != null) {
            mCrashInst.testJavaCrash();
        }
    }

    public static void reportJavaException(Exception ex) {
        if (mCrashInst != null) {
            mCrashInst.reportJavaException(ex);
        }
    }

    public static void reportCustomError(String msg) {
        if (mCrashInst != null) {
            mCrashInst.reportCustomError(msg);
        }
    }

    /**
     * Native methods. Calling one before its native library is loaded throws UnsatisfiedLinkError.
     */
    private native static String getLuaStackTrace();

    private native static String getLuaExeStackValues();

    private native static String getLuaResVersStr(int id);

    /**
     * Parses the number between "dynamic/activity_" and the next "/src/". Example:
     * "x/dynamic/activity_123/src/a.lua" gives 123. It returns 0 when a marker is absent, when the
     * text between them is not an integer, or when sStack is null; in that last case indexOf
     * throws and the empty catch keeps 0.
     */
    private static int getActIdFromStack(String sStack) {
        int actId = 0;
        try {
            String subStr = "dynamic/activity_";
            int ix1 = sStack.indexOf(subStr);
            if (ix1 >= 0) {
                // Steps past the marker so that both the "/src/" search and the substring start at
                // the digits.
                ix1 += subStr.length();
                int ix2 = sStack.indexOf("/src/", ix1);
                if (ix2 >= 0) {
                    actId = Integer.parseInt(sStack.substring(ix1, ix2));
                }
            }
        } catch (Exception e) {
        }
        Log.d(TAG, "getActIdFromStack actId:" + actId);
        return actId;
    }

    /**
     * 上报Lua异常
     *
     * @param sMsg Lua异常消息
     */
    public static void reportLuaError(String sMsg) {
        // LinkedHashMap keeps insertion order, so stack_values comes before lua_res_vers.
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        /* 准备拓展信息 */
        final String sStack = getLuaExeStackValues();
        tags.put("stack_values", sStack);
        // The activity ID picks which resource version string is attached. 0 is passed when no ID
        // is found.
        int actId = getActIdFromStack(sStack);
        tags.put("lua_res_vers", getLuaResVersStr(actId));
        // 截取 "stack traceback:" 之前的部分作为摘要
        int ix = sMsg.indexOf("stack traceback:");
        // Example: "bad arg\nstack traceback:\n..." gives the summary "bad arg\n". Without the
        // marker the whole message is the summary, and the full message is sent as well.
        String summary = ix >= 0 ? sMsg.substring(0, ix) : sMsg;
        if (mCrashInst != null) {
            mCrashInst.reportLuaError(summary, sMsg, tags);
        }
    }

    /**
     * Level methods named like android.util.Log's. They forward only to the crash implementation,
     * never to logcat, and are dropped while mCrashInst is null.
     */
    public static class Logger {

        public static void v(String tag, String msg) {
            if (mCrashInst != null) {
                mCrashInst.v(tag, msg);
            }
        }

        public static void d(String tag, String msg) {
            if (mCrashInst != null) {
                mCrashInst.d(tag, msg);
            }
        }

        public static void i(String tag, String msg) {
            if (mCrashInst != null) {
                mCrashInst.i(tag, msg);
            }
        }

        public static void w(String tag, String msg) {
            if (mCrashInst != null) {
                mCrashInst.w(tag, msg);
            }
        }

        public static void e(String tag, String msg) {
            if (mCrashInst != null) {
                mCrashInst.e(tag, msg);
            }
        }

        /**
         * Overload that also passes the Throwable through.
         */
        public static void e(String tag, String msg, Throwable e) {
            if (mCrashInst != null) {
                mCrashInst.e(tag, msg, e);
            }
        }


    }
}
