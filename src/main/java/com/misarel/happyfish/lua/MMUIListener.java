/*
 * Receives MM purchase SDK events and relays billing, license-query and unsubscribe outcomes to
 * the Lua InvokeCallback. Each Lua call is posted with runOnGLThread, so it runs on the GL thread
 * rather than the SDK's callback thread. The apply, download and init hooks do nothing. The result
 * strings built from the info map are only logged; Lua receives the raw map or code.
 */
package com.misarel.happyfish.lua;

import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.utils.InvokeCallback;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * MM mobile billing android sdk 回调接口， 此类负责被回调后，利用 InvokeCallback
 * 回调至LUA接口
 */

@SuppressWarnings("rawtypes")
public class MMUIListener implements OnPurchaseListener {
	static final String TAG = MMUIListener.class.getName();
	private final InvokeCallback callback;

	/**
	 * 构造函数
	 * 
	 * @param callback
	 *            从LUA传递进来的回调
	 */
	public MMUIListener(InvokeCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBillingFinish(final String code, final HashMap info) {
		Log.d(TAG, "onBillingFinish, status code = " + code);
		String result = "订购结果：";
		// The three codes 1030000, 1020000 and 1090003 are treated as successful billing. Any
		// other code goes to the error branch.
		if ("1030000".equalsIgnoreCase(code)
				|| "1020000".equalsIgnoreCase(code)
				|| "1090003".equalsIgnoreCase(code)) {
			// When info is null, the summary is skipped, but onSuccess is still called with null.
			if (info != null) {
				String leftday = (String) info.get("LeftDay");
				if (leftday != null && leftday.trim().length() != 0) {
					result += ",剩余时间 ： " + leftday;
				}
				String orderID = (String) info.get("OrderId");
				if (orderID != null && orderID.trim().length() != 0) {
					result += ",OrderID ： " + orderID;
				}
				String paycode = (String) info.get("Paycode");
				if (paycode != null && paycode.trim().length() != 0) {
					result += ",Paycode:" + paycode;
				}
				String tradeID = (String) info.get("TradeID");
				if (tradeID != null && tradeID.trim().length() != 0) {
					result += ",tradeID:" + tradeID;
				}
				String ordertype = (String) info.get("OrderType");
				if (ordertype != null && ordertype.trim().length() != 0) {
					result += ",ORDERTYPE:" + ordertype;
				}
				// An OrderType ending in "0", for example "10", is only logged as a test order.
				// The success is still reported to Lua as usual.
				if(ordertype != null && ordertype.endsWith("0")){
					Log.e(TAG, "TAG mmbilling: this is test order!");
				}
			}
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				public void run() {
					callback.onSuccess(info);
				}
			});
		} else {
			result += Purchase.getReason(code);
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				public void run() {
					// The code string is parsed as an int inside the posted Runnable, so a
					// non-numeric code would throw on the GL thread.
					callback.onError(Integer.parseInt(code), Purchase.getReason(code));
				}
			});
		}
		Log.d(TAG, TAG + " result:" + result);
	}

	@Override
	public void onInitFinish(String code) {
	}

	@Override
	public void onQueryFinish(final String code, final HashMap info) {
		Log.d(TAG, "license finish, status code = " + code);
		String result = "查询成功,该商品已购买";
		// For queries, only 1050000 means the item is already purchased. In this branch info is
		// dereferenced without a null check.
		if ("1050000".equalsIgnoreCase(code)) {
			String leftday = (String) info.get("LeftDay");
			if (leftday != null && leftday.trim().length() != 0) {
				result += ",剩余时间 ： " + leftday;
			}
			String orderID = (String) info.get("OrderId");
			if (orderID != null && orderID.trim().length() != 0) {
				result += ",OrderID ： " + orderID;
			}
			String paycode = (String) info.get("Paycode");
			if (paycode != null && paycode.trim().length() != 0) {
				result += ",Paycode:" + paycode;
			}
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				public void run() {
					callback.onSuccess(info);
				}
			});
		} else {
			// The message is replaced here rather than appended, so the "purchased" prefix does
			// not appear for failed queries.
			result = "查询结果：" + Purchase.getReason(code);
			MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
				public void run() {
					callback.onError(Integer.parseInt(code), Purchase.getReason(code));
				}
			});
		}
		Log.d(TAG, TAG + " result:" + result);
	}

	@Override
	public void onUnsubscribeFinish(final String code) {
		String result = "退订结果：" + Purchase.getReason(code);
		Log.d(TAG, TAG + " result:" + result);
		MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
			public void run() {
				// Every unsubscribe result, whatever its code, is passed to onSuccess with the raw
				// code. The reason text from Purchase.getReason is only logged.
				callback.onSuccess(code);
			}
		});
	}

}
