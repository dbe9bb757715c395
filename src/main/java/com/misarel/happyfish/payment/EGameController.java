/*
 * Drives Egame payment through EgamePay. pay reads the amount and order id from JniUtils, startPay
 * or payForLua builds the parameter map, and EgamePay.pay reports back to the single listener
 * mListener. The listener sends each result to a Lua callback when one is set, and otherwise
 * through onPay to IPayManagerProxy; it also logs events with EgameAgent. productId and
 * luaCallback are instance state shared between the pay call and the later callback, so a success
 * report carries whichever product pay stored last. init must run first, since every call passes
 * mActivity.
 */
package com.misarel.happyfish.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.misarel.happyfish.IPayManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.utils.InvokeCallback;
import com.misarel.happyfish.utils.JniUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 这些代码是在 android 手机上进行支付的模块
 */
public class EGameController implements IPayManager {

    private static final String TAG = EGameController.class.getName();
    private Activity mActivity = null;
    private InvokeCallback luaCallback;     //消息回调 实例

    private String productId = "";        //android 的product id

    /**
     * egame 支付的 listener
     */
    private EgamePayListener mListener = new EgamePayListener() {

        @Override
        public void payCancel(Map<String, String> params) {
            EgameAgent.onEvent(mActivity, "payment cancelled");
            if (luaCallback != null) {
                luaCallback.onCancel();
            }
        }

        @Override
        public void payFailed(Map<String, String> params, int code) {
            Log.d(TAG, TAG + " faild code:" + code);
            // The failure toast is shown on every failure. The result then goes to Lua or is
            // reported as status 1, and finally the code is logged as the errorInt event value.
            showFail(code);
            if (luaCallback != null) {
                luaCallback.onError(code, "");
            } else {
                onPay(productId, 1, "failed");
            }
            HashMap<String,String>values = new HashMap<String, String>();
            values.put("errorInt", "" + code);
            EgameAgent.onEvent(mActivity, "errorInt", values);
        }

        @Override
        public void paySuccess(Map<String, String> params) {
            Log.d(TAG, TAG + " success : " + productId);
            // The SDK result map is passed to Lua unchanged; without a Lua callback, status 0 is
            // reported for the last stored productId.
            if (luaCallback != null) {
                luaCallback.onSuccess(params);
            } else {
                onPay(productId, 0, "success");
            }
            EgameAgent.onEvent(mActivity, "payment success");
        }
    };

    /**
     * 装载接口
     * @param activity
     */
    @Override
    public void init(Activity activity) {
        Log.d(TAG, TAG + " init");
        mActivity = activity;
        EgamePay.init(activity);
    }

    /**
     *  支付
     * @param productId 客户端产品id，包含 "third" 时不走短信支付
     */
    @Override
    public void pay(String productId) {
        // Slot 0 is not read here because the product id arrives as the argument; slots 1 to 3
        // hold the user id, the integer amount and the order id.
        String userId = JniUtils.getString(1);
        int money = JniUtils.getInt(2);
        String orderId = JniUtils.getString(3);
        this.productId = productId;
        Log.d(TAG, TAG + " productId:" + productId + " userId:" + userId
              + " money:" + money + " serialNo:" + orderId);
        // Example: "gold.third.6" contains "third" and is sent with isSms false; any other id goes
        // through the SMS route.
        if (productId.contains("third")) {
            startPay(money, orderId, false);
        } else {
            startPay(money, orderId, true);
        }
    }

    // isSms 为 false 时设置 priority 为 other
    private void startPay(int money, String orderId, boolean isSms) {
        Log.d(TAG, TAG + " startPay fee:" + money + " serialNo:" + orderId + " isSms:" + isSms);
        HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsPrice", money + "");     //要购买 的 价格
        payParams.put("cpParams", orderId);      //自定义的订单id
        // With isSms true no priority key is put in the map at all.
        if (!isSms) {
            payParams.put("priority", "other");
        }
        EgamePay.pay(mActivity, payParams, mListener);
    }

    /**
     * 支付结果的回调，转发给 IPayManagerProxy
     */
    @Override
    public void onPay(String productId, int status, String msg) {
        IPayManagerProxy.getInstance().onPay(productId, status, msg);
    }

    /**
     * 支付方式的名字
     */
    @Override
    public String getName() {
        return "egame";
    }

    // for app lifecycle
    @Override
    public void initWhenApp(Context context) {
    }

    /**
     * 根据错误码显示错误信息。
     *
     * @param errorCode
     */
    private void showFail(int errorCode) {
        // Example: -206 yields the calls-too-fast reason. Any unlisted code, such as 5, becomes
        // "未知错误:5 请联系客服。", so the raw code still appears in the toast.
        String failCause;
        switch (errorCode) {
            case -100:
                failCause = "Activity对象为空";
                break;
            case -101:
                failCause = "feeInfo.dat 计费文件未找到或者数据读取异常";
                break;
            case -102:
                failCause = "无法读取当前应用信息";
                break;
            case -103:
                failCause = "应用校验失败，申报信息和当前产品不一致";
                break;
            case -104:
                failCause = "非电信用户";
                break;
            case -105:
                failCause = "计费金额不是短代支持的金额";
                break;
            case -106:
                failCause = "计费金额错误";
                break;
            case -200:
                failCause = "初始化失败，无法进行计费";
                break;
            case -201:
                failCause = "计费回调对象为空";
                break;
            case -202:
                failCause = "计费道具别名错误";
                break;
            case -203:
                failCause = "渠道ID数据异常";
                break;
            case -204:
                failCause = "SERVICE_CODE 数据异常";
                break;
            case -205:
                failCause = "自定义参数格式异常";
                break;
            case -206:
                failCause = "计费方法调用过快";
                break;
            case -207:
                failCause = "计费短信发送失败";
                break;
            default:
                failCause = "未知错误:" + errorCode + " 请联系客服。";
                break;
        }
        Toast.makeText(mActivity, "充值失败 " + failCause, Toast.LENGTH_SHORT).show();
    }


    /**
     * pay interface for lua
     *
     * @param money   金额
     * @param orderId 订单号
     */
    public void payForLua(int money, String orderId) {
        // Sends the same request as startPay but without a priority key. The result reaches Lua
        // only if setLuaCallback was called first; otherwise it falls back to onPay with the
        // previously stored productId.
        Log.d(TAG, TAG + " payForLua money:" + money + " orderId:" + orderId);
        HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsPrice", money + "");    //要购买 的 价格
        payParams.put("cpParams", orderId);     //自定义的订单id
        EgamePay.pay(mActivity, payParams, mListener);
    }

    public void setLuaCallback(InvokeCallback callback) {
        // The callback stays set for every later result, including results from pay, until it is
        // replaced; passing null restores the onPay route.
        luaCallback = callback;
    }

    /**
     * This four-argument overload has an empty body; results are forwarded only through the
     * three-argument onPay.
     */
    @Override
    public void onPay(String productId, String productPrice, int status, String msg) {

    }

    @Override
    public void initWithUserId(String userId) {
    }

}
