/*
 * Short-lived activity that consumes one cached purchase: it reads the SKU from its intent data,
 * looks it up in IabJNIHelper.mPurchaseMap and hands it to the shared helper, then stays open
 * until the consume listener calls finishActivity.
 */
package com.misarel.happyfish.iabutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.misarel.happyfish.utils.LogUtils;

public class IabJNIHelperActivity extends Activity {
	public static Activity mActivity = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mActivity = this;
		LogUtils.log("iabv3 IabJNIHelperActivity start" );
		Intent intent = getIntent();
		String productId = intent.getData().toString();
		Purchase pur = IabJNIHelper.mPurchaseMap.get(productId);
		// An SKU with no cached purchase starts no consume and sends no callback.
		if (pur != null) {
			IabJNIHelper.mHelper.consumeAsync(pur, IabJNIHelper.mConsumeFinishedListener);
		}
		LogUtils.log("iabv3 IabJNIHelperActivity end" );
	}

	/**
	 * Called by the consume listener; clearing mActivity makes a repeated call do nothing.
	 */
	public static void finishActivity() {
		if (mActivity != null) {
			mActivity.finish();
		}
		mActivity = null;
		
	}
}
