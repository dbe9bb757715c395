/*
 * Static pass-through wrappers over VivoUnionSDK used by the payment controller. Pay, login, role
 * and handler calls are forwarded unchanged. queryOrderResult forwards only the uid.
 * reportOrderComplete skips null or empty order numbers and wraps the rest in a one-element list.
 */
package com.misarel.happyfish.payment.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.List;

public class VivoUnionHelper {
    private static final String TAG = "VivoUnionHelper";

    private static final String APP_ID = "YOUR_VIVO_APP_ID";
    private static final String APP_KEY = "YOUR_VIVO_APP_KEY";
    private static final String CP_ID = "YOUR_VIVO_CP_ID";
    /**
     * Sent alongside each successful missed order to native code by the controller's
     * onNotifyPayFinish.
     */
    public static final String PAY_VERSION = "1.0.0";

    /**
     * Only uid reaches the SDK; the order number, vivo number and amount are accepted but not
     * forwarded.
     */
    public static void queryOrderResult(String cpOrderNum, String orderNum, String amount, String uid) {
        VivoUnionSDK.queryMissOrderResult(uid);
    }

    public static void queryMissOrderResult(String account) {
        VivoUnionSDK.queryMissOrderResult(account);
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        VivoUnionSDK.reportRoleInfo(roleInfo);
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler eventHandler) {
        VivoUnionSDK.registerMissOrderEventHandler(context, eventHandler);
    }

    public static void payNowV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback payCallback, int vivoPayCode) {
        VivoUnionSDK.payNowV2(activity, payInfo, payCallback, vivoPayCode);
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback payCallback) {
        VivoUnionSDK.payV2(activity, payInfo, payCallback);
    }

    public static void login(Activity activity) {
        VivoUnionSDK.login(activity);
    }

    /**
     * TextUtils.isEmpty makes null and "" a silent no-op; this overload always passes false to the
     * SDK.
     */
    public static void reportOrderComplete(String orderNo) {
        if (!TextUtils.isEmpty(orderNo)) {
            List<String> orderList = new ArrayList<String>();
            orderList.add(orderNo);
            VivoUnionSDK.reportOrderComplete(orderList, false);
        }
    }

    /**
     * Same as the single-argument form, but the caller chooses the flag; gameCompletePayFinish
     * passes true.
     */
    public static void reportOrderComplete(String orderNo, boolean isSuccess) {
        if (!TextUtils.isEmpty(orderNo)) {
            List<String> orderList = new ArrayList<String>();
            orderList.add(orderNo);
            VivoUnionSDK.reportOrderComplete(orderList, isSuccess);
        }
    }

}
