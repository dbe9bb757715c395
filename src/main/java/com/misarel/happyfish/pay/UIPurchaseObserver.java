/*
 * Forwards billing callbacks to native code and provides static entry points for starting
 * purchases and confirming notifications. The constructor stores the activity and billing service
 * in static fields. The static methods therefore use whichever observer was constructed last, and
 * they do nothing until one exists.
 */
package com.misarel.happyfish.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class UIPurchaseObserver extends PurchaseObserver {
	private static Activity mActivity = null;
	private static BillingService mMarketService = null;

	public UIPurchaseObserver(Activity activity, Handler mHandler, BillingService billingService) {
		super(activity, mHandler);
		mActivity = activity;
		mMarketService = billingService;
	}

	@Override
	public void onBillingSupported(boolean supported, String type) 
	{
		// Only in-app billing support is passed on; reports for any other type are dropped.
		if ("inapp".equals(type)) 
		{
			onMarketSupported(supported);
		}
	}

	@Override
	public void onPurchaseStateChange(Security.VerifiedPurchase verifiedPurchase,
			String signedData, String signature)
	{
		// Canceled and refunded states map to fixed error names; every other state counts as a
		// finished purchase, with the notification id, signed data and signature passed to native
		// code.
		if (verifiedPurchase.purchaseState == Consts.PurchaseState.CANCELED) {
			onPurchaseError(verifiedPurchase.productId, "RESULT_PURCHASE_CANCELED");
		} else if (verifiedPurchase.purchaseState == Consts.PurchaseState.REFUNDED) { 
			onPurchaseError(verifiedPurchase.productId, "RESULT_PURCHASE_REFUNDED");
		} else {
			onPurchaseFinish(
					verifiedPurchase.productId, verifiedPurchase.orderId, 
					verifiedPurchase.notificationId, signedData, signature);
		}
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode)
	{
		// Every response code, success included, is reported through onPurchaseError, using the
		// code's toString text as the message.
		onPurchaseError(request.mProductId, responseCode.toString());
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, 
			Consts.ResponseCode responseCode)
	{
		//not implemented
	}

	public static boolean requestPurchase(long uid, String orderId, String productId) 
	{
		if (mMarketService != null)
		{
			// The payload joins uid and orderId with a comma; for example, uid 42 and order A7
			// give "42,A7".
			return mMarketService.requestPurchase(productId, 
					"inapp", String.format("%d,%s", uid, orderId));
		}
		// False also covers the case where no observer has been constructed yet.
		return false;
	}

	public static void confirmNotifications(String notifyId)
	{
		if (mActivity != null)
		{
			Intent intent = new Intent("com.misarel.happyfish.pay" + ".CONFIRM_NOTIFICATION");
			intent.setClass(mActivity, BillingService.class);
			// The id is sent as a one-element array under the notification_id extra.
			intent.putExtra("notification_id", new String[] { notifyId });
			mActivity.startService(intent);
		}
	}

	/**
	 * Implemented natively; the native library must already be loaded when these are called, or an
	 * UnsatisfiedLinkError results.
	 */
	public static native void onMarketSupported(boolean supported);
	public static native void onPurchaseFinish(String productId, String orderId, 
			String notify, String signedData, String signature);
	public static native void onPurchaseError(String productId, String errorMess);
}
