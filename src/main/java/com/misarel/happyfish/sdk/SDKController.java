/*
 * Relays the host activity's lifecycle to the ISDKMethod that AppActivityManager chooses. onCreate
 * must come first, since it fills the sdk field that every later hook checks for null.
 */
package com.misarel.happyfish.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.AppActivityManager;

/**
 * Passes the activity lifecycle to the channel's login SDK. The SDK is the one that
 * AppActivityManager.getSDKControllerInstance picks when onCreate runs; a build with none makes
 * every call do nothing.
 */
public class SDKController {
	private static final String TAG = "SDKController";
	private static SDKController instance = null;

	/**
	 * Null until onCreate runs, and afterwards whatever getSDKControllerInstance returned, which
	 * may still be null.
	 */
	private ISDKMethod sdk = null;

	public static SDKController getIntance() {
		if (instance == null) {
			instance = new SDKController();
		}
		return instance;
	}

	public void onCreate(Activity activity) {
		// Fetched again on every onCreate, so a recreated activity picks up the SDK afresh.
		sdk = AppActivityManager.getInstance().getSDKControllerInstance();
		Log.d(TAG, "onCreate sdk:" + sdk);
		if (sdk != null) {
			sdk.onCreate(activity);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sdk != null) {
			sdk.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onPause(Activity activity) {
		if (sdk != null) {
			sdk.onPause(activity);
		}
	}

	public void onResume(Activity activity) {
		if (sdk != null) {
			sdk.onResume(activity);
		}
	}

	public void onDestroy(Activity activity) {
		if (sdk != null) {
			sdk.onDestroy(activity);
		}
	}
}
