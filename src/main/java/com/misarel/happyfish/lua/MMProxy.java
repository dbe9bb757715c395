/*
 * Singleton entry point that Lua calls to start a payment through one of several billing channels.
 * Each pay method posts a Runnable to the UI thread of MainActivityHolder.ACTIVITY and returns at
 * once, so the outcome reaches Lua only through the InvokeCallback it passed in. The MM and CMGame
 * requests go to their controller singletons together with the callback. The Unipay and EGame
 * managers are looked up by name from IPayManagerProxy, and the callback is set on them before
 * payForLua is called.
 */
package com.misarel.happyfish.lua;

import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.payment.CMGameController;
import com.misarel.happyfish.payment.EGameController;
import com.misarel.happyfish.payment.MobileBillingController;
import com.misarel.happyfish.payment.UniPayAPIManager;
import com.misarel.happyfish.utils.InvokeCallback;

public class MMProxy {
	static final String TAG = MMProxy.class.getName();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final MMProxy instance = new MMProxy();

	public static MMProxy getInstance() {
		return instance;
	}

	public void payByMM(final String payCode, final String cpparam, final InvokeCallback callback) {
		Log.d(TAG, TAG + " payByMM  payCode: " + payCode + "   cppparma:::" + cpparam);
		// The billing SDKs are driven from the UI thread, so the call is posted there instead of
		// running on the caller's thread.
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, TAG + " payByMM  payCode: " + payCode);
					MobileBillingController.getInstance().payForLua(payCode, cpparam, callback);
				} catch (Exception exe) {

				}
			}
		});
	}

	public void payByCMGame(final String payCode, final String orderId, final InvokeCallback callback) {
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, TAG + " payByMM  payCode: " + payCode);
					CMGameController.getInstance().payForLua(payCode, orderId, callback);
				} catch (Exception exe) {

				}
			}
		});
	}

	public void payByUnipay(final String productId, final String orderId, final InvokeCallback callback) {
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, TAG + " payByMM  payCode: " + productId);
					// The lookup key is "unipay". If no manager is registered under it, the block
					// below is skipped and the callback is never invoked.
					UniPayAPIManager payManager = (UniPayAPIManager) IPayManagerProxy.getInstance()
							.getInstanceByName("unipay");
					if (payManager != null) {
						// The callback must be attached before payForLua, because the manager
						// reports this payment's result through whatever callback it holds.
						payManager.setLuaCallback(callback);
						payManager.payForLua(productId, orderId);
					}
				} catch (Exception exe) {
					exe.printStackTrace();
				}
			}
		});
	}

	public void payByEGame(final int money, final String orderId, final InvokeCallback callback) {
		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, TAG + " payByEGame  money: " + money);
					// The lookup key is "egame". A null result skips the payment and leaves the
					// Lua callback uncalled.
					EGameController payManager = (EGameController) IPayManagerProxy.getInstance()
							.getInstanceByName("egame");
					if (payManager != null) {
						payManager.setLuaCallback(callback);
						payManager.payForLua(money, orderId);
					}
				} catch (Exception exe) {
					exe.printStackTrace();
				}
			}
		});
	}

	public void payByWX(final String orderJson, final InvokeCallback callback) {

		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			}
		});
	}

	public void payByAlipay(final String platform, final String userId, final String productId,
			final double money , final InvokeCallback callback) {

		MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			}
		});
	}
}
