// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written from the calls this project makes.
// WeChat counts as not installed (support level 0), so the app's own checks stop before any
// request. A test may set a support level and the answer WeChat gives; requests are then answered
// the way WeChat answers: the response goes in an Intent to the app's own
// <package>.wxapi.WXEntryActivity (WXPayEntryActivity for pay), whose handleIntent passes it to
// IWXAPIEventHandler.onResp. A test may read the last request sent and how often WeChat was opened.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    static int sSupportApi = 0;
    static int sErrCode = -1;
    static String sAuthCode = null;
    static BaseReq sLastReq = null;
    static int sOpenCount = 0;

    /** For tests: the WeChat support level (0: not installed). */
    public static void setWXAppSupportAPI(int supportApi) {
        sSupportApi = supportApi;
    }

    /** For tests: the errCode of every response. */
    public static void setRespErrCode(int errCode) {
        sErrCode = errCode;
    }

    /** For tests: the code a sign-in response carries. */
    public static void setAuthCode(String code) {
        sAuthCode = code;
    }

    /** For tests: the last request sent to WeChat (null: none). */
    public static BaseReq getLastReq() {
        return sLastReq;
    }

    /** For tests: how many times WeChat was opened. */
    public static int getOpenCount() {
        return sOpenCount;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInWXAPI(context, appId);
    }

    /**
     * checkSignature is ignored; in the SDK it decides whether WeChat's app signature is checked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context, appId);
    }
}
