/*
 * Receives MM purchase SDK callbacks on behalf of MobileBillingController. onBillingFinish turns
 * the result code into a success flag and passes it to the controller's onSuccess. onInitFinish
 * marks the SDK ready and replays a payment that was requested before initialization ended. Query
 * and unsubscribe results are only logged.
 */
package com.misarel.happyfish.payment;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMBillingListener implements OnPurchaseListener {
	private static final String TAG = "MMBillingListener";
	
    /**
     * Set by MobileBillingController.startPayment when it has to wait for init; cleared once the
     * deferred payment has been started.
     */
    public boolean payAfterInit = false;
    
    public MMBillingListener(Context context) {
    }

	@Override
	public void onAfterApply() {
		
	}

	@Override
	public void onAfterDownload() {
		
	}

	@Override
	public void onBeforeApply() {
		
	}

	@Override
	public void onBeforeDownload() {
		
	}

	@Override
	public void onBillingFinish(String code, HashMap arg1) {
        Log.d(TAG, "billing finish, status code = " + code);
        String result = "订购结果：订购成功";

        boolean orderSuccess = false;
        // Only these three codes count as a successful order; every other code, null included, is
        // a failure.
        if ("1030000".equalsIgnoreCase(code)
                || "1020000".equalsIgnoreCase(code)
                || "1090003".equalsIgnoreCase(code)) {
        	orderSuccess = true;
        }

        if (orderSuccess) {
            // The trade id only enriches the log text; the controller receives just the boolean.
            String tradeID = (String) arg1.get("TradeID");
            if (tradeID != null && tradeID.trim().length() != 0) {
                result += ",tradeID:" + tradeID;
            }
            
            MobileBillingController.getInstance().onSuccess(true);
        } else {
            result = "订购结果：???";
            MobileBillingController.getInstance().onSuccess(false);
        }

        Log.d(TAG, "MMBillingListener result:" + result);
	}

	@Override
	public void onInitFinish(String code) {
        Log.e(TAG, "MMBillingListener Init finish");
        // Readiness is set whatever the code is.
        MobileBillingController.mInitSlowed = true;
        
        // openPayment runs after the flag is set, so startPayment places the order now instead of
        // deferring again.
        if(payAfterInit) {
        	MobileBillingController.openPayment();
        	payAfterInit = false;
        }
	}


	@Override
	public void onQueryFinish(String code, HashMap arg1) {
        Log.d(TAG, "license finish, status code = " + code);
        String result = "查询成功,该商品已购买";
        // Only code 1050000 means the item is already purchased; any other code logs the SDK's
        // reason text.
        if (!"1050000".equalsIgnoreCase(code)) {
            result = "查询结果：" + Purchase.getReason(code);
        } else {

            String leftday = (String) arg1.get("LeftDay");
            if (leftday != null && leftday.trim().length() != 0) {
                result += ",剩余时间 ： " + leftday;
            }

            String orderID = (String) arg1.get("OrderId");
            if (orderID != null && orderID.trim().length() != 0) {
                result += ",OrderID ： " + orderID;
            }

            String paycode = (String) arg1.get("Paycode");
            if (paycode != null && paycode.trim().length() != 0) {
                result += ",Paycode:" + paycode;
            }
        }

        Log.d(TAG, "MMBillingListener result:" + result);
	}


	@Override
	public void onUnsubscribeFinish(String code) {
        String result = "退订结果：" + Purchase.getReason(code);
        Log.d(TAG, "MMBillingListener result:" + result);
	}
}
