/*
 * Wraps the MM purchase SDK. attachBaseContext installs Helper at application start, init builds
 * the MMBillingListener and Purchase instance on the UI thread, and static setters store the
 * product and user for the next order. startPayment places the order on the UI thread; when the
 * readiness flag is false, it instead asks the listener to replay the payment after
 * CNMMManagerProxy.tryInitSlow completes init. The order result returns through MMBillingListener
 * to onSuccess, which reports the full product id and the order id to IPayManagerProxy. Most state
 * is static and shared by the one instance from getInstance, so only one order is tracked at a
 * time.
 */
package com.misarel.happyfish.payment;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.misarel.happyfish.CNMMManagerProxy;
import com.misarel.happyfish.ICNMMManager;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.lua.MMUIListener;
import com.misarel.happyfish.utils.InvokeCallback;
import com.misarel.happyfish.utils.JniUtils;
import com.secneo.mmb.Helper;

import mm.purchasesdk.Purchase;

public class MobileBillingController implements ICNMMManager {
	private static final String TAG = "MobileBillingController";
	private static final String APPID = "YOUR_MM_APP_ID";
	private static final String APPKEY = "YOUR_MM_APP_KEY";
	/**
	 * When true, startPayment calls testPayment with a fixed pay code and the test flag instead of
	 * using the JNI order data.
	 */
	private static final boolean isTest = false;
	private static Activity mActivity = null;
	private MMBillingListener listener;
	private Purchase purchase = null;
	/**
	 * When false, startPayment defers and initSlow re-runs purchase.init;
	 * MMBillingListener.onInitFinish sets it back to true.
	 */
	public static boolean mInitSlowed = true;
	private static String mOrderId = "";
	private static String mProductId = "";
	/**
	 * mProductId holds only the numeric last segment, which is used as the MM pay code;
	 * mFullProductId keeps the whole id for reporting results.
	 */
	private static String mFullProductId = "";
	private static float mPayMoney = 0;
	private static long mUserId = 0;
	
	private static MobileBillingController instance = null;

	@Override
	public void attachBaseContext(Application app) {
		Log.d(TAG, "MobileBillingController attachBaseContext");
		try {
			// Failures from Helper.install are printed and do not stop application start.
			Helper.install(app);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void init(final Activity activity) {
	    // Setup is posted to the UI thread, so purchase and listener may not be set yet when init
	    // returns.
	    activity.runOnUiThread(new Runnable() {
	    	@Override
	    	public void run() {
	        	try {
	        		Log.d(TAG, "MobileBillingController init");
	        		mActivity = activity;
	        		listener = new MMBillingListener(activity);
	        		purchase = Purchase.getInstance();
	        		purchase.setAppInfo(APPID, APPKEY);
	        		purchase.init(mActivity, listener);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	    	}
	    });
	}
	
	@Override
	public void initSlow(final Activity activity) {
        if(!mInitSlowed) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "MobileBillingController initSlow");
                        // Reuses the listener and purchase created by init, so init must have run
                        // first.
                        purchase.init(mActivity, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}
	    
    public void startPayment() {
    	if (!mInitSlowed) {
    	    // Defers the order: the listener calls openPayment from onInitFinish once init
    	    // completes.
    	    listener.payAfterInit = true;
    	    CNMMManagerProxy.tryInitSlow();
        } else {
            // userId is captured before posting, so the order uses the value current when it was
            // requested.
            final String userId = "" + mUserId;
            mActivity.runOnUiThread(new Runnable() {
            	@Override
                public void run() {
                    try {
                        Log.d(TAG, "MobileBillingController startPayment = " + userId + " isTest:" + isTest);
                        // An empty pay code, left by a failed or missing setProductId, stops the
                        // order with only a log line.
                        if(mProductId.equals("")) {
                        	Log.d(TAG, "MobileBillingController invalid productId startPayMent");
                        	return;
                        }
                        if (isTest) {
                            testPayment(userId);
                        } else {
                        	// JniUtils slot 0 gives the platform, which is only logged with a "z"
                        	// prefix; slot 1 is the order id, kept static so that onSuccess can
                        	// report it. extData is only logged.
                        	String platform = "z" + JniUtils.getString(0);
                        	mOrderId = JniUtils.getString(1);
                        	Log.d(TAG, "MobileBillingController platform:" + platform);
                            String extData = userId + platform;
                            Log.d(TAG, "MobileBillingController extData = " + extData + " productId:" +mProductId + " orderId:" + mOrderId);
	                        purchase.order(mActivity, mProductId, 1, mOrderId, false, listener);
	                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void testPayment(String userId)  {
    	String extData = userId;
    	Log.d(TAG, "MobileBillingController extData = " + extData + " productId:YOUR_MM_PAY_CODE");
    	try {
        	purchase.order(mActivity, "YOUR_MM_PAY_CODE", 1, extData, true, listener);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void openPayment() {
	    getInstance().startPayment();
	}
    
    public static void setProductId(String productId){
    	// Cleared first, so an invalid id leaves no stale pay code from the previous product.
    	mProductId = "";
    	mFullProductId = productId;
    	Log.d(TAG, "MobileBillingController productId:" + productId);
        // Example: "com.game.pack.123456" yields the pay code "123456". "com.game.gold" fails Long
        // parsing and leaves mProductId empty, and so does a last segment beyond the range of
        // long.
        String[] pCode = productId.split("\\.");
        if (pCode.length > 0) {
        	String productNo = pCode[pCode.length - 1];
            try {
                Long.valueOf(productNo);
            } catch (Exception e) {
                e.printStackTrace();
            	Log.d(TAG, "MobileBillingController invalid productId Long");
                return;
            }
            mProductId = productNo;
        	Log.d(TAG, "MobileBillingController mProductId = " + mProductId);
        } else {
        	Log.d(TAG, "MobileBillingController invalid productId params.length = 0");
        	return;
        }
    }
    
    public static void setMoney(float money){
    	mPayMoney = money;
    }
    
    public static void setUserId(long userId) {
    	mUserId = userId;
    }
    
    public static MobileBillingController getInstance() {
        if(instance == null) {
            instance = new MobileBillingController();
        }
        return instance;
    }
    
    public void payForLua(final String payCode, final String cpparam, final InvokeCallback callback) {
		if ("".equals(payCode)) {
			callback.onError(-1, "param error");
			Log.d(TAG, "MobileBillingController paymentForLua  payCode: " + payCode + " error!");
			return;
		}
		try {
			Log.d(TAG, "MobileBillingController paymentForLua  payCode: " + payCode);
			// Runs on the caller's thread. Results go to an MMUIListener that wraps the caller's
			// callback rather than to the shared listener, so onSuccess and IPayManagerProxy are
			// not involved; an exception ends the call with no callback.
			purchase.order(mActivity, payCode, 1, cpparam, true, new MMUIListener(callback) {});
		} catch (Exception ignore) {
	    	return;
		}
	}
    
    public native static void callbackSuccess(boolean isSuccess);
    
    public void onSuccess(boolean isSuccess) {
    	Log.d(TAG, "MobileBillingController onSuccess  callBack orderID" +mOrderId);
    	
        if (isSuccess) {
            IPayManagerProxy.getInstance().onPay(mFullProductId, mOrderId,
                    0, "success");
        } else {
            IPayManagerProxy.getInstance().onPay(mFullProductId, mOrderId,
                    1, "failed");
        }
        
        // Because the order id is cleared, a later result that arrives without a new startPayment
        // reports an empty order id.
        mOrderId = "";
    }
}
