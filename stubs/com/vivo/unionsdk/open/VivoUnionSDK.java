// Stand-in for the Vivo union SDK (com.vivo.unionsdk.open), written from the calls this project makes.
// The Vivo service counts as unreachable: nobody signs in, nothing is paid, no real-name info comes
// back, and there are no missed orders. A test may set other answers with the static setters, and
// read the orders the app reported complete.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VivoUnionSDK {
    private static VivoAccountCallback sAccountCallback;
    private static MissOrderEventHandler sMissOrderHandler;

    private static String sOpenId = null;
    private static int sPayResultCode = -2;
    private static Boolean sRealName = null;
    private static int sAge = 0;
    private static boolean sExitConfirmed = true;
    private static List<OrderResultInfo> sMissOrders = new ArrayList<OrderResultInfo>();
    private static final List<String> sReported = new ArrayList<String>();

    /** For tests: the account that login signs in (null: login is cancelled). */
    public static void setAccount(String openId) {
        sOpenId = openId;
    }

    /** For tests: the code pay answers with (0 paid; anything else not paid). */
    public static void setPayResultCode(int code) {
        sPayResultCode = code;
    }

    /** For tests: the real-name answer (null: the query fails). */
    public static void setRealNameInfo(Boolean isRealName, int age) {
        sRealName = isRealName;
        sAge = age;
    }

    /** For tests: whether the player confirms the exit dialog (true unless set). */
    public static void setExitConfirmed(boolean confirmed) {
        sExitConfirmed = confirmed;
    }

    /** For tests: the orders that queryMissOrderResult finds. */
    public static void setMissOrders(List<OrderResultInfo> orders) {
        sMissOrders = orders;
    }

    /** For tests: each order reported complete, as "orderNo=success". */
    public static List<String> getReportedOrders() {
        return sReported;
    }

    /**
     * Ignores its arguments; the Vivo SDK sets itself up here.
     */
    public static void initSdk(Context context, String appId, boolean debug) {
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        sAccountCallback = callback;
    }

    /**
     * Answers before login returns; the Vivo SDK shows its own sign-in screen and answers later.
     */
    public static void login(Activity activity) {
        if (sAccountCallback == null) {
            return;
        }
        if (sOpenId == null) {
            sAccountCallback.onVivoAccountLoginCancel();
        } else {
            sAccountCallback.onVivoAccountLogin(sOpenId, sOpenId, "");
        }
    }

    public static void exit(Activity activity, VivoExitCallback callback) {
        if (sExitConfirmed) {
            callback.onExitConfirm();
        } else {
            callback.onExitCancel();
        }
    }

    /**
     * Answers before returning and shows no payment screen; the Vivo SDK answers only after its
     * payment screen.
     */
    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        String transNo = sPayResultCode == 0 ? "vivo-" + payInfo.getCpOrderNo() : "";
        callback.onVivoPayResult(sPayResultCode, new OrderResultInfo(payInfo.getCpOrderNo(), transNo,
                payInfo.getOrderAmount(), sPayResultCode));
    }

    public static void payNowV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback, int payCode) {
        payV2(activity, payInfo, callback);
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        sMissOrderHandler = handler;
    }

    public static void queryMissOrderResult(String uid) {
        if (sMissOrderHandler != null) {
            sMissOrderHandler.process(new ArrayList<OrderResultInfo>(sMissOrders));
        }
    }

    public static void reportOrderComplete(List<String> orderNos, boolean success) {
        for (String orderNo : orderNos) {
            sReported.add(orderNo + "=" + success);
        }
    }

    /**
     * Sends nothing; the Vivo SDK reports the role to its service.
     */
    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
    }

    public static void getRealNameInfo(Activity activity, VivoRealNameInfoCallback callback) {
        if (sRealName == null) {
            callback.onGetRealNameInfoFailed();
        } else {
            callback.onGetRealNameInfoSucc(sRealName, sAge);
        }
    }
}
