/*
 * Implements the certification manager contract on top of the vivo union SDK's real-name query.
 * reqCertify and getCertify both ask the SDK for real-name status and age. Both report through
 * ICertifyManagerProxy.onCertifyResult with the vivo uid, a result code of 1 or 0 and a JSON
 * payload built by getDeveloperPayload. reqCertify also notifies native code on the GL thread
 * after a successful check. The activity from init is used both for the SDK call and for that
 * GL-thread cast.
 */
package com.misarel.happyfish.certify;

import android.app.Activity;
import android.content.Intent;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.sdkvivo.SDKVivoController;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.happyfish.utils.LogUtils;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoCertifyController implements ICertifyManager {
    private static final String TAG = VivoCertifyController.class.getName();
    private static VivoCertifyController mInstance = null;
    private Activity mActivity = null;

    private VivoCertifyController() {
    }

    public static VivoCertifyController getInstance() {
        if (mInstance == null) {
            mInstance = new VivoCertifyController();
        }
        return mInstance;
    }

    @Override
    public void init(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs, and no state changes.
        LogUtils.log("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
    }

    /**
     * 查询实名信息
     */
    public void getCertify() {
        // The silent flag is read from native code before the query starts and captured for the
        // callbacks, which copy it unchanged into the payload.
        final int isSilent = JniUtils.getInt(0);
        VivoUnionSDK.getRealNameInfo(mActivity, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoFailed() {
                LogUtils.log(TAG + " vivo get certify failed");
                // A failed query reports result code 0, age -1, errorCode 3 and isRealName 0. For
                // example, with isSilent 0 the payload is
                // {"age":-1,"errorCode":3,"isSilent":0,"isRealName":0}.
                ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 0, getDeveloperPayload(-1, VivoCertifyController.STATUS_GET_CERTIFY_FAILED_ERROR, isSilent, 0), "vivo get certify failed");
            }

            @Override
            public void onGetRealNameInfoSucc(boolean isRealName, int age) {
                LogUtils.log(TAG + " vivo get certify info isRealName:" + isRealName + " age:" + age);
                // A real-named user gives result code 1 and errorCode 1, with the age passed on as
                // the SDK returned it.
                if (isRealName) {
                    ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 1, getDeveloperPayload(age, VivoCertifyController.STATUS_GET_CERTIFY_OK, isSilent, isRealName ? 1 : 0), "get certify ok");
                } else {
                    LogUtils.log(TAG + " vivo return no certify");
                    // A user who is not real-named gives result code 0 and errorCode 2, with
                    // isRealName 0 and the SDK's age.
                    ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 0, getDeveloperPayload(age, VivoCertifyController.STATUS_GET_CERTIFY_NO_CERTIFY_ERROR, isSilent, isRealName ? 1 : 0), "vivo no certify");
                }
            }
        });
    }

    @Override
    public void reqCertify(final String info) {
        // The info text is not read here, because the proxy's name match has already routed the
        // request to this manager.
        final int isSilent = JniUtils.getInt(0);
        VivoUnionSDK.getRealNameInfo(mActivity, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoFailed() {
                LogUtils.log(TAG + " vivo get certify failed");
                ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 0, getDeveloperPayload(-1, VivoCertifyController.STATUS_GET_CERTIFY_FAILED_ERROR, isSilent, 0), "vivo get certify failed");
            }

            @Override
            public void onGetRealNameInfoSucc(final boolean isRealName, final int age) {
                LogUtils.log(TAG + " vivo get certify info isRealName:" + isRealName + " age:" + age);
                if (isRealName) {
                    ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 1, getDeveloperPayload(age, VivoCertifyController.STATUS_GET_CERTIFY_OK, isSilent, isRealName ? 1 : 0), "get certify ok");

                    ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeCertifySuccess();
                        }
                    }, 200);
                } else {
                    LogUtils.log(TAG + " vivo return no certify");
                    ICertifyManagerProxy.getInstance().onCertifyResult(SDKVivoController.getInstance().getUid(), 0, getDeveloperPayload(age, VivoCertifyController.STATUS_GET_CERTIFY_NO_CERTIFY_ERROR, isSilent, isRealName ? 1 : 0), "vivo no certify");
                }
            }
        });
    }

    /**
     * Lets callers give every payload field directly and forwards the built payload to the proxy.
     */
    @SuppressWarnings("unused")
    public void onCertifyResult(String playerId, int resultCode, int age, int status, int isRealName, int isSilent, String errorMessage) {
        ICertifyManagerProxy.getInstance().onCertifyResult(playerId, resultCode, getDeveloperPayload(age, status, isSilent, isRealName), errorMessage);
    }

    /**
     * Builds the payload field by field. For example, age 18, status 1, isSilent 0 and isRealName
     * 1 give {"age":18,"errorCode":1,"isSilent":0,"isRealName":1}.
     */
    public String getDeveloperPayload(int age, int status, int isSilent, int isRealName) {
        String developerPayload = "{}";
        try {
            JSONObject o = new JSONObject();
            o.put("age", age);
            o.put("errorCode", status);
            o.put("isSilent", isSilent);
            o.put("isRealName", isRealName);
            developerPayload = o.toString();
        } catch (JSONException e) {
            // falls back to an empty JSON object
        }
        return developerPayload;
    }

    @Override
    public String getName() {
        // The proxy searches request text for this name, so changing it changes which requests
        // reach this manager.
        return "cn_bbk";
    }

    /**
     * These values are written to the payload's errorCode field: 1 for success, 2 for not
     * real-named and 3 for a failed query.
     */
    public static final int STATUS_GET_CERTIFY_OK = 1;
    public static final int STATUS_GET_CERTIFY_NO_CERTIFY_ERROR = 2;
    public static final int STATUS_GET_CERTIFY_FAILED_ERROR = 3;
    public static final int STATUS_GET_CERTIFY_NO_LOGIN_ERROR = 4;

    /**
     * Implemented in native code and called only from the success path of reqCertify.
     */
    private native void nativeCertifySuccess();
}
