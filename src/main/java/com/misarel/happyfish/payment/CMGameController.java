/*
 * Wraps the cmgame billing SDK's GameInterface. openCMGamePay posts startPay to the UI thread, and
 * startPay reads order data from JniUtils, turns the product id into a three-digit billing point
 * number and calls doBilling with payCallback. payCallback maps the SDK result code to a status
 * for IPayManagerProxy and shows a toast. payForLua is a separate path: it bills a given pay code
 * and hands the result to a CMGameUIListener that wraps the caller's callback. init must run on
 * the shared instance first, because both billing paths use the Activity it stores.
 */
package com.misarel.happyfish.payment;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.ICNMMManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.lua.CMGameUIListener;
import com.misarel.happyfish.utils.InvokeCallback;
import com.misarel.happyfish.utils.JniUtils;

public class CMGameController implements ICNMMManager {
    private static final String TAG = "CMGameController";
    private static CMGameController instance = null;
    private static String mProductId = "";
    private Activity mActivity;
    
    @Override
    public void init(Activity acitivity) {
        mActivity = acitivity;
        // SDK app initialization happens here only when CMGAME payment is enabled and the CMGAME
        // SDK flag is off; in every other combination init just stores the Activity.
        if (StartupConfig.isSDKCMGAMEPayEnabled() && !StartupConfig.isSDKCMGAMEEnabled()) {
        	GameInterface.initializeApp(mActivity);
        }
    }

	@Override
	public void initSlow(Activity activity) {
	}
    
    
    /**
     * Created on the first call and reused afterwards; the static helpers below all go through
     * this instance.
     */
    public static CMGameController getInstance() {
        if(instance == null) {
            instance = new CMGameController();
        }
        return instance;
    }

    public void startPay() {
    	Log.d(TAG, "CMGameController:startPay.");
    	try {
        	// JniUtils slots 0 to 3 hold product id, user string, amount and order id; only the
        	// converted product id and the order id reach doBilling, and the other two are only
        	// logged.
        	String productId = JniUtils.getString(0);
        	String extStr = JniUtils.getString(1);
        	double money = JniUtils.getDouble(2);
        	String billingId = JniUtils.getString(3);
        	String number = getNumber(productId);
        	Log.d(TAG, "CMGameController:productId：" +productId + "   number:" + number + "  orderId:" + billingId + "  userId:" + extStr + "money:" + money);
        	GameInterface.doBilling(mActivity, true, true, number, billingId, payCallback);
    	}catch (Exception e) {
    		// Any exception while reading parameters or starting billing is reported as status 1,
    		// failed.
    		e.printStackTrace();
            IPayManagerProxy.getInstance().onPay(mProductId,
                    1, "failed");
    	}
    }
    
    
    // APP的退出接口
    public void onQuitGame(){
    	GameInterface.exitApp();
    }

        
    // 音乐控制接口。
    public boolean isOpenMusic() {
        // Music defaults to on unless the CMGAME SDK flag is on, in which case the SDK's own
        // setting decides.
        if(StartupConfig.isSDKCMGAMEEnabled()) {
        	return GameInterface.isMusicEnabled();
        }
        return true;
    }
    
    
    // 取商品id最后一段的末三位作为计费点编号，默认为 "001"
    private String getNumber(String productId) {
        String num = "001";
        String  tmpNum = getPayCode(productId, 1);
        if(tmpNum != ""){
            // Example: "com.x.gold.1005" gives the last segment "1005" and the number "005"; a
            // last segment shorter than three characters keeps "001".
            if (tmpNum.length() >= 3)
            	num = tmpNum.substring(tmpNum.length() - 3, tmpNum.length());
        }
        return num;
    }
    
    /**
     * Returns the segment that lies index places from the end of the dot-split string, so index 1
     * is the last segment; if the split yields no segments, as for "...", the whole input is
     * returned.
     */
    private String getPayCode(String str, int index) {
        String pCode = str;
        String[] codes = pCode.split("\\.");
        if (codes.length > 0)
            pCode = codes[codes.length - index];
        return pCode;
    }
    
    
    /**
     * Maps SDK result codes to IPayManagerProxy statuses: 0 for success, 1 for failed, 2 for
     * abort.
     */
    final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
        
        public void onResult(int resultCode, String billingIndex, Object obj) {
            String result;
            switch (resultCode) {
            case 1:
                // Code 1 counts as success unless the extra object reads "10", which is treated as
                // an SMS send timeout and reported as failed.
                if ("10".equals(obj.toString())) {
                    result = "短信发送超时，请检查是否短信被屏蔽发送";
                    IPayManagerProxy.getInstance().onPay(mProductId,
                    		1, "failed");
                    
                } else {
                    result = "短信发送成功！";
                    IPayManagerProxy.getInstance().onPay(mProductId,
                    		0, "success");
                }
                Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                result = "购买失败！";
                IPayManagerProxy.getInstance().onPay(mProductId,
                		1, "failed");
                break;
            // Every code other than 1 and 2, including 10, is reported as abort.
            default:
                result = "购买取消！";
                IPayManagerProxy.getInstance().onPay(mProductId,
                		2, "abort");
                break;
            }
            // Codes 1 and 10 get no toast here. For any other code the message may be replaced by
            // a specific reason, and the code is appended: 127 reports abort and then toasts the
            // low-balance text followed by "127".
            if(resultCode != 1 && resultCode != 10) {
            	if(resultCode == 127) {
    				result = "您的余额不足，请充值后再试或者使用其他支付方式。";
        		} else if(resultCode == 399) {
        			result = "超出充值上限，请使用其他支付方式。";
        		} else if(resultCode == 204) {
        			result = "超出日充值金额上限，请使用其他支付方式。";
        		} else if(resultCode == 205) {
        			result = "自动充值超过月上限，请使用其他支付方式。";
        		} else if(resultCode == 1908) {
        			result = "短信验证码校验失败，请稍后再试或者使用其他支付方式。";
        		}
            	result = result + Integer.toString(resultCode);
            	Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    
    public static void openCMGamePay() {
    	ApplicationActivity.mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// startPay uses the Activity stored by init; ApplicationActivity.mActivity only
				// supplies the UI thread.
				CMGameController.getInstance().startPay();
			}   		
    	});
    }
    
    public static boolean isMusicEnabled() {
    	return getInstance().isOpenMusic();
    }
    
    public void payForLua(String payCode, String cpparam,
			InvokeCallback callback) {
		// An empty pay code or order id fails at once with error -1 and no billing call; an
		// exception from doBilling ends the call without notifying the callback.
		if ("".equals(payCode) || "".equals(cpparam)) {
			callback.onError(-1, "param error");
			Log.d(TAG, "CMGameController payForLua  payCode: " + payCode + " orderId:" + cpparam+" error!");
			return;
		}
		try {
			Log.d(TAG, "CMGameController payForLua  payCode: " + payCode + " orderId:" + cpparam);
			GameInterface.doBilling(mActivity, true, true, payCode,cpparam, new CMGameUIListener(callback) {});
		} catch (Exception ignore) {
	    	return;
		}
	}

	@Override
	public void attachBaseContext(Application app) {	
	}
}
