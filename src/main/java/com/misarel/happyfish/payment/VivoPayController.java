/*
 * Connects native game code to the vivo union SDK's payment flow. init must run first: it stores
 * the activity and builds the pay callback that startPay hands to the SDK. startPay reads the
 * order from JniUtils slots, validates it and launches payV2 or payNowV2. Results go to
 * IPayManagerProxy, and successes are also forwarded to native code on the GL thread. Missed-order
 * lists passed to the registered handler go through checkOrder, which caches successful orders in
 * mOrderResultInfoMap until gameCompletePayFinish reports them complete and removes them.
 */
package com.misarel.happyfish.payment;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.payment.util.VivoUnionHelper;
import com.misarel.happyfish.sdkvivo.SDKVivoController;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.happyfish.utils.LogUtils;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoPayController {

    private static final String TAG = "VivoPayController";
    /**
     * Lazily created singleton; getInstance is not synchronized, so two threads calling it first
     * could each create an instance.
     */
    private static VivoPayController _instance;
    private Activity mActivity;
    private VivoPayCallback mPayResultListener;
    private static final String appId = "YOUR_VIVO_APP_ID";
    private String mProductId = "";
    /**
     * Static cache keyed by CP order number, holding successful missed-order results until
     * gameCompletePayFinish consumes them; a repeated order number overwrites its entry.
     */
    public static Map<String, OrderResultInfo> mOrderResultInfoMap = new HashMap<>();
    /**
     * mOrderid and mOrderAmount describe only the most recently started order, so a second
     * startPay before the first result arrives changes what the callback reports.
     */
    private String mOrderid = "";
    private String mOrderAmount = "";

    public static VivoPayController getInstance() {
        if (_instance == null) {
            _instance = new VivoPayController();
        }
        return _instance;
    }

    public void init(final Activity activity) {
        mActivity = activity;
        // Every result is reported against mProductId and mOrderid, not against the order number
        // the SDK returns.
        mPayResultListener = new VivoPayCallback() {
            @Override
            public void onVivoPayResult(int i, OrderResultInfo orderInfo) {
                LogUtils.log("vivo pay end ,i=" + i + ",orderInfo=" + orderInfo);
                // A null orderInfo ends the callback before IPayManagerProxy is told anything.
                if (orderInfo == null) {
                    return;
                }
                LogUtils.log("onVivoPayResult: " + orderInfo.getTransNo());
                LogUtils.log("game return CpOrderNumber: " + mOrderid);
                LogUtils.log("sdk return CpOrderNumber: " + orderInfo.getCpOrderNumber());

                // Codes map to onPay statuses: 0 gives 0 and "success", -1 gives 2, -100 gives no
                // onPay call but a query instead, and any other code gives 1 with the code
                // appended (-3 gives "failed-3").
                if (i == 0) {
                    Toast.makeText(mActivity, "支付成功,稍后就会到账", Toast.LENGTH_SHORT).show();
                    IPayManagerProxy.getInstance().onPay(mProductId, mOrderid, 0, "success");
                    // The native double check is queued on the GL thread with a 2000 argument; the
                    // cast requires mActivity to be a MainActivity.
                    if (mActivity != null) {
                        ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.log("nativityDoubleCheckPaySuccess req, cpId:"
                                        + orderInfo.getCpOrderNumber() + "vivoId:" + orderInfo.getTransNo());
                                nativityDoubleCheckPaySuccess(orderInfo.getCpOrderNumber(), orderInfo.getTransNo());
                            }
                        }, 2000);
                    }
                    return;
                } else if (i == -1) {//取消支付
                    Toast.makeText(mActivity, "取消支付", Toast.LENGTH_LONG).show();
                    IPayManagerProxy.getInstance().onPay(mProductId, mOrderid, 2, "abort" + i);
                } else if (i == -100) {//未知状态，查询订单
                    Toast.makeText(mActivity, "未知状态，正在查询订单", Toast.LENGTH_SHORT).show();
                    // The query passes the stored CP order number and amount, not values from
                    // orderInfo.
                    queryPayResult(mOrderid, orderInfo.getTransNo(), mOrderAmount);
                } else {
                    Toast.makeText(mActivity, "支付失败", Toast.LENGTH_LONG).show();
                    IPayManagerProxy.getInstance().onPay(mProductId, mOrderid, 1, "failed" + i);
                }
            }

        };
    }

    //调起充值ui
    public static void openPay() {
        // Static entry point that hops to the UI thread; mActivity must already be set by init or
        // this dereference throws.
        getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().startPay();
            }
        });
    }

    public void startPay() {

        // Order data comes from fixed JniUtils slots 0 to 9; slot 4 holds a JSON string, and slot
        // 7 becomes the CP order number.
        String productId = JniUtils.getString(0);
        String productAttkey = JniUtils.getString(1);
        double productPrice = JniUtils.getDouble(2);
        JniUtils.getInt(3);
        String payItemName = JniUtils.getString(4);
        String vivoSignature = JniUtils.getString(5);
        int vivoPayCode = JniUtils.getInt(6);
        mOrderid = JniUtils.getString(7);
        String notifyUrl = JniUtils.getString(8);
        String ext = JniUtils.getString(9);
        mActivity.getPackageName();
        mProductId = productId;

        LogUtils.log("vivo pay ,productId:" + productId + ",userId:" + productAttkey + ",money:" + productPrice + ",vivoSignature:" + vivoSignature +
                ",productName:" + notifyUrl + ",productDes:" + notifyUrl + ",accessKey:" + ext + ",signatureParams:" + payItemName);

        // An empty product id, a non-positive price or an empty JSON string stops the payment with
        // a toast and no onPay call.
        if (productId.equals("") || productPrice <= 0 || payItemName.isEmpty()) {
            Toast.makeText(mActivity, "支付异常", Toast.LENGTH_SHORT).show();
            return;
        }

        String _productName = null;
        String productDesc = null;
        String extInfo = null;
        String _notifyUri = null;
        try {
            // All four keys must be present; getString throws on a missing key, and the method
            // returns with no toast and no onPay call.
            JSONObject data = new JSONObject(payItemName);
            _productName = data.getString("productName");
            productDesc = data.getString("productDesc");
            extInfo = data.getString("extInfo");
            _notifyUri = data.getString("notifyUrl");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        VivoPayInfo.Builder builder = new VivoPayInfo.Builder();
        // Price is converted to hundredths and rounded: 6.0 gives 600, and 0.1 * 100 =
        // 10.000000000000002 rounds to 10.
        int orderAmount = (int) (Math.round(productPrice * 100));
        String amount = Integer.toString(orderAmount);

        LogUtils.log("vivo pay ,orderAmount:" + orderAmount + ",amount:" + amount);
        mOrderAmount = amount;
        builder.setProductName(_productName).setProductDesc(productDesc).setOrderAmount(amount)
                .setVivoSignature(vivoSignature).setAppId(appId).setCpOrderNo(mOrderid)
                .setExtInfo(extInfo).setNotifyUrl(_notifyUri).setExtUid("");

        VivoPayInfo vivoPayInfo = builder.build();
        // A positive code selects payNowV2, which also receives the code; zero or negative uses
        // payV2.
        if (vivoPayCode > 0) {
            VivoUnionSDK.payNowV2(mActivity, vivoPayInfo, mPayResultListener, vivoPayCode);
        } else {
            VivoUnionSDK.payV2(mActivity, vivoPayInfo, mPayResultListener);
        }
    }

    /**
     * checkOrder only runs for lists passed to this handler, so it must be registered.
     */
    public void registerOrderResultEventHandler(Context context) {
        VivoUnionHelper.registerMissOrderEventHandler(context, mMissOrderEventHandler);
    }

    private MissOrderEventHandler mMissOrderEventHandler = new MissOrderEventHandler() {
        @Override
        public void process(List orderInfo) {
            LogUtils.log("registerOrderResultEventHandler process: orderInfo " + orderInfo);
            checkOrder(orderInfo);
        }
    };

    public void checkOrder(List<OrderResultInfo> orderInfo) {
        if (orderInfo == null || orderInfo.isEmpty()) {
            return;
        }

        for (int i = 0; i < orderInfo.size(); i++) {
            OrderResultInfo info = orderInfo.get(i);
            if (info != null) {
                LogUtils.log("queryOrderResult: i " + i + " orderInfo string " + info.toString());
                // Only entries with result code 0 are cached and sent to native; null entries and
                // other codes are skipped.
                if (info.getResultCode() == 0) {
                    mOrderResultInfoMap.put(info.getCpOrderNumber(), info);
                    onNotifyPayFinish(info.getCpOrderNumber(), info.getTransNo(), info.getProductPrice(), VivoUnionHelper.PAY_VERSION);
                }

            }

        }
    }

    public void queryPayResult(String cpOrderNum, String orderNum, String amount) {
        LogUtils.log("queryPayResult: " + "cpOrderId:" + cpOrderNum + " vivoOrderId:" + orderNum + " amount:" + amount);
        // The uid comes from SDKVivoController.
        String uid = SDKVivoController.getInstance().getUid();
        VivoUnionHelper.queryOrderResult(cpOrderNum, orderNum, amount, uid);
    }


    public static void gameCompletePayFinish(final String cpOrderId) {
        // Called after the game delivers the item; unknown order ids do nothing, and known ones
        // are reported with true and removed, so a second call for the same id is a no-op.
        final Activity activity = getInstance().mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderResultInfo info = mOrderResultInfoMap.get(cpOrderId);
                if (info != null) {
                    VivoUnionHelper.reportOrderComplete(info.getTransNo(), true);
                    mOrderResultInfoMap.remove(cpOrderId);
                }
            }
        });
    }

    //游戏传入的虚拟物品领取结果,用于通知官网确认订单状态
    public static void doubleCheckPaySuccess(final String vivoOrderid) {
        // Uses the one-argument overload, which reports with the flag false, and does not touch
        // mOrderResultInfoMap.
        LogUtils.log("doubleCheckPaySuccess resp, vivoOrderid:" + vivoOrderid);
        final Activity activity = getInstance().mActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VivoUnionHelper.reportOrderComplete(vivoOrderid);
                LogUtils.log("reportOrderComplete, vivoOrderid:" + vivoOrderid);
            }
        });
    }

    public void onNotifyPayFinish(final String cpOrderId, final String vivoOrderId, final String orderAmount, final String payVersion) {
        LogUtils.log(" onNotifyPayFinish cpOrderId:" + cpOrderId + " vivoOrderId:" + vivoOrderId + " orderAmount:" + orderAmount + " version:" + payVersion);
        // Without an activity the notification is dropped rather than queued.
        if (mActivity == null) {
            return;
        }
        ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativity0nNotifyPayFinish(cpOrderId, vivoOrderId, orderAmount, payVersion);
            }
        }, 200);
    }

    /**
     * Implemented in native code; these run on the GL thread through queueEventOnGLThread.
     */
    private native void nativity0nNotifyPayFinish(String cpOrderId, String vivoOrderId, String orderAmount, String payVersion);

    private native void nativityDoubleCheckPaySuccess(String cpOrderId, String vivoOrderId);

}
