/*
 * Bridges in-app billing to native game code: its state lives in static fields shared with
 * IabJNIHelperActivity, and every result goes back to native code through the native callbacks.
 * initialize must run first, since it creates mHelper; setup reports support and then queries the
 * inventory, which caches each owned purchase in mPurchaseMap by SKU and reports it as a finished
 * purchase. requestPurchase starts the purchase flow, and a successful purchase is cached in the
 * same map. consumePurchaseAsync does not consume directly but starts IabJNIHelperActivity, which
 * looks the SKU up in mPurchaseMap, consumes it, and is closed by the consume listener.
 */
package com.misarel.happyfish.iabutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabJNIHelper {
	/**
	 * Native callbacks implemented on the game side; the listeners below call them with either the
	 * SKU and an error message or the purchase fields.
	 */
	static public native void onIABv3ConsumeError(String productID, String errormsg);
	static public native void onIABv3ConsumeFinish(String strProduct, String strOrderId,
            String strToken, String strSignedData, String strSignture, String strExtraData);
	static public native void onIABv3PurchaseError(String productID, String errormsg);
	static public native void onIABv3PurchaseFinish(String strProduct, String strOrderId,
            String strToken, String strSignedData, String strSignature, String strExtraData);
	static public native void onGoolgeIABv3Supported(boolean isSupported);
	
	public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
	public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;
	
	public static boolean googlePlayIABv3Supported = false;
	public static Inventory minventory = null;
	/**
	 * Keyed by SKU, so a later purchase of the same SKU replaces the earlier entry; it is filled
	 * by inventory queries and successful purchases, and read by IabJNIHelperActivity to find what
	 * to consume.
	 */
	public static Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	/**
	 * Holds the SKU of the most recent requestPurchase, because the failure path reports this SKU
	 * rather than reading one from the result.
	 */
	public static String lastproductId = "";
	/**
	 * Null before initialize and after endConnection; while it is null, requestPurchase and
	 * consumePurchaseAsync return early.
	 */
	public static IabHelper mHelper = null;
	private static IabJNIHelper mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static IabJNIHelper getInstance() {
		if (mInstance == null) {
			mInstance = new IabJNIHelper();
		}
		return mInstance;
	}

	/**
	 * Connects the helper; the game hears through onGoolgeIABv3Supported whether billing works,
	 * and when it does, the owned purchases are reported as after a query.
	 */
	public void initialize(Activity activity) {
		mHelper = new IabHelper(activity);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				LogUtils.log("iabv3 setup finished: " + result);
				onIABv3Supported(result.isSuccess());
				if (result.isSuccess()) {
					staticQueryInventoryAsync();
				}
			}
		});
	}

	/**
	 * Each call re-reports all owned purchases, so the native side can receive
	 * onIABv3PurchaseFinish again for SKUs it has already seen.
	 */
	public static void onResume() {
		staticQueryInventoryAsync();
	}

	public void endConnection() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Cleared even when dispose was skipped, so later calls see no helper.
		mHelper = null;
	}
	/**
	 * Keeps the result in googlePlayIABv3Supported before forwarding it to native code.
	 */
	public static void onIABv3Supported(boolean supported) {
		googlePlayIABv3Supported = supported;
		onGoolgeIABv3Supported(supported);
	}


	static public void staticQueryInventoryAsync() {
		LogUtils.log("iabv3 staticQueryInventoryAsync");
		// A new listener is created on each call and replaces the one in the static field.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
	            	// handle error
	            	LogUtils.log("iabv3 onQueryInventoryFinished error: " + result);
	            } else {
	            	LogUtils.log("iabv3 onQueryInventoryFinished success");
	            	List<Purchase> listP = inventory.getAllPurchases();
		            LogUtils.log("iabv3 onQueryInventoryFinished listP count = " + listP.size());
	            	// Each owned purchase goes through the same callback as a fresh purchase, so
	            	// the native side handles restored and new purchases alike.
	            	for (int i=0;i<listP.size();i++){
						Purchase pur = listP.get(i);
						mPurchaseMap.put(pur.getSku(), pur);
						onIABv3PurchaseFinish(pur.getSku(), pur.getOrderId(), pur.getToken(),
												pur.getOriginalJson(), pur.getSignature(),
												pur.getDeveloperPayload());
					}
	            }
			}
		};
		// Without a helper the query is skipped and no callback fires.
		if (mHelper != null) {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}


	public static void createNewPurchaseListener() {
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		    	LogUtils.log("iabv3 onIabPurchaseFinished 1");
		        if (result.isFailure()) {
		        	LogUtils.log("iabv3 onIabPurchaseFinished Error" + result);
					// The SKU comes from lastproductId, set by requestPurchase just before the
					// flow was launched.
					onIABv3PurchaseError(lastproductId, result.getMessage());
		            return;
		        } else {
					LogUtils.log("iabv3 onIabPurchaseFinished succcess");
					purchase.getItemType();
					String orderId = purchase.getOrderId();
					String strToken = purchase.getToken();
					String productId = purchase.getSku();
					String signture = purchase.getSignature();
					String extraData = purchase.getDeveloperPayload();
					purchase.getPurchaseState();
					String signedData = purchase.getOriginalJson();
					// Cached before reporting so that a later consumePurchaseAsync for this SKU
					// can find the Purchase.
					mPurchaseMap.put(productId, purchase);
					onIABv3PurchaseFinish(productId, orderId, strToken, signedData, signture , extraData);
					LogUtils.log("iabv3 onIabPurchaseFinished 2");
		        }
		    }
		};
	}

	public static boolean requestPurchase(long value,
                                 String currenctUnit ,
                                 String productID,
                                 String extraData) {
		LogUtils.log("iabv3 requestPurchase 1");
		// Returns false without starting anything when there is no activity or helper; true means
		// only that the flow was launched, and the outcome arrives later through the listener.
		if (ApplicationActivity.mActivity == null || mHelper == null)
			return false;
		// The listener is created once and reused for every later purchase.
		if (mPurchaseFinishedListener == null) {
			createNewPurchaseListener();
		}
		lastproductId = productID;
		LogUtils.log("iabv3 requestPurchase 2");
		// 10001 is the request code handed to the purchase flow.
		mHelper.launchPurchaseFlow(ApplicationActivity.mActivity,
							productID, 10001, mPurchaseFinishedListener, extraData);
		LogUtils.log("iabv3 requestPurchase 3");
		return true;
	}


	public static void createNewConsumeFinishedListener() {
		LogUtils.log("iabv3 createNewConsumeFinishedListener start");
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                LogUtils.log("iabv3 Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (result.isSuccess()) {
					LogUtils.log("iabv3 Consumption successful. Provisioning.");
					onIABv3ConsumeFinish(purchase.getSku(), purchase.getOrderId(), purchase.getToken(),
                		purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload());
                } else {
                    LogUtils.log("iabv3 Consumption failed.");
					onIABv3ConsumeError(purchase.getSku(), result.getMessage());
                }
                LogUtils.log("iabv3 End consumption flow.");
		    	// Closes the helper activity after both success and failure, ending the consume
		    	// flow that consumePurchaseAsync started.
		    	IabJNIHelperActivity.finishActivity();
            }
        };
	}
	public static void consumePurchaseAsync(String product) {
		LogUtils.log("iabv3 consumePurchaseAsync 1");
		// With no helper nothing happens and no consume callback is sent.
		if (mHelper == null)
			return;
		if (mConsumeFinishedListener == null) {
			createNewConsumeFinishedListener();
		}
		LogUtils.log("iabv3 consumePurchaseAsync 2");
		// the product id is passed to the helper activity as the intent data
		Intent intent = new Intent();
		Context ctx = ApplicationActivity.mActivity;
        // If no activity is set, the request is dropped without any callback.
        if(ctx != null) {
            // The SKU travels as the intent's data URI; IabJNIHelperActivity turns it back into a
            // string to look it up in mPurchaseMap.
            Uri content_uri = Uri.parse(product);
            intent.setData(content_uri);
            intent.setClass(ctx,IabJNIHelperActivity.class);
            ctx.startActivity(intent);
			LogUtils.log("iabv3 consumePurchaseAsync 3");
        }
	}
	
}
