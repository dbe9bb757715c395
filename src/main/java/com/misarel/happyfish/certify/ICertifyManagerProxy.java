/*
 * Sends certification calls out to vendor-specific certification managers and returns their
 * results to native code. On the first getInstance call, the private constructor builds the
 * manager list. It loads each enabled vendor controller by reflection through its static
 * getInstance, so an absent class is skipped with a log instead of failing. init and
 * onActivityResult are forwarded to every loaded manager, and reqCertify picks managers by whether
 * the request text contains their name. Results come back through onCertifyResult and
 * onGetCertifyInfo, which queue native callbacks on the GL thread of the activity given to init.
 */
package com.misarel.happyfish.certify;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.config.StartupConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ICertifyManagerProxy {
    private static final String TAG = ICertifyManagerProxy.class.getSimpleName();
    /**
     * Filled only in the constructor, in the fixed order of the checks below. It stays empty when
     * no vendor flag is enabled or no class loads.
     */
    private ArrayList<ICertifyManager> managers = new ArrayList<>();
    private static ICertifyManagerProxy mInstance = null;
    private Activity mActivity = null;

    /**
     * The StartupConfig flags are read once, when the instance is first created, so later flag
     * changes do not alter the list.
     */
    private ICertifyManagerProxy() {
        String methodName;
        Log.d(TAG, "ctor");
        if (StartupConfig.isSDKHuaweiEnabled()) {
            methodName = "getInstance";
            try {
                // Loaded by name so this class works without that controller present. A missing
                // class, a missing getInstance or a result that is not an ICertifyManager is
                // caught below, and that manager is left out.
                Class<?> classType = Class.forName("com.misarel.happyfish.certify.HuaweiCertifyController");
                Method method = classType.getDeclaredMethod(methodName);
                managers.add((ICertifyManager) method.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have huawei certify!");
            }
        }

        if (StartupConfig.isSDKOppoEnabled()) {
            methodName = "getInstance";
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.certify.OppoCertifyController");
                Method method = classType.getDeclaredMethod(methodName);
                managers.add((ICertifyManager) method.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have oppo certify!");
            }
        }

        if (StartupConfig.isSDKBBKEnabled()) {
            methodName = "getInstance";
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.certify.VivoCertifyController");
                Method method = classType.getDeclaredMethod(methodName);
                managers.add((ICertifyManager) method.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have vivo certify!");
            }
        }

        if (StartupConfig.isSDK360Enabled()) {
            methodName = "getInstance";
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.certify.QihuCertifyController");
                Method method = classType.getDeclaredMethod(methodName);
                managers.add((ICertifyManager) method.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, " don't have 360 certify!");
            }
        }
    }

    public static ICertifyManagerProxy getInstance() {
        if (mInstance == null) {
            mInstance = new ICertifyManagerProxy();
        }
        return mInstance;
    }

    public void init(Activity activity) {
        Log.d(TAG, "init");
        this.mActivity = activity;
        // Every manager receives the same activity that is kept here for posting results.
        for (ICertifyManager m : managers) {
            m.init(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ICertifyManager m : managers) {
            m.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void reqCertify(final String info) {
        Log.d(TAG, "reqCertify:" + info);
        for (ICertifyManager m : getInstance().managers) {
            String name = m.getName();
            // Matching is a substring test, so one request can reach several managers. For
            // example, info containing cn_bbk reaches the manager whose getName returns cn_bbk,
            // and a manager with a null name never matches.
            if (name != null && info.contains(name)) {
                Log.d(TAG, "reqCertify certify:" + m.getClass().getSimpleName());
                m.reqCertify(info);
            }
        }
    }

    public void onCertifyResult(String playerId, int resultCode, String developerPayload, String errorMessage) {
        Log.d(TAG, " onCertifyResult playerId:" + playerId + " resultCode:" + resultCode + " developerPayload:" + developerPayload + " errorMessage:" + errorMessage);
        // Before init there is no activity to post to, so the result is logged and then dropped.
        if (mActivity == null) {
            return;
        }
        ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The native call is queued through MainActivity onto the GL thread, so the
                // activity from init must be a MainActivity.
                nativeOnCertifyResult(playerId, resultCode, developerPayload, errorMessage);
            }
        }, 200);
    }

    public void onGetCertifyInfo(String info) {
        Log.d(TAG, " onGetCertifyInfo :" + info);
        // As with results, info arriving before init is only logged.
        if (mActivity == null) {
            return;
        }
        ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnGetCertifyInfo(info);
            }
        }, 200);
    }

    public ICertifyManager getInstanceByName(String certifyName) {
        for (ICertifyManager m : managers) {
            // Returns the first manager whose name equals certifyName exactly, unlike the
            // substring test in reqCertify. Returns null when none matches.
            if (m.getName().equals(certifyName)) {
                return m;
            }
        }
        return null;
    }

    private native void nativeOnCertifyResult(String playerId, int resultCode, String developerPayload, String errorMessage);

    private native void nativeOnGetCertifyInfo(String info);

}
