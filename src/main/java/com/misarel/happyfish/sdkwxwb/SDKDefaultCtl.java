/*
 * No-op ISDKMethod used when no login platform is built in. Lifecycle hooks, logout, guest login,
 * sharing, paying, invites and friend lookups do nothing. Queries report a signed-out state with
 * empty strings. Only login reaches the game, and it reports failure.
 */
package com.misarel.happyfish.sdkwxwb;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdk.SDKJniController;

/**
 * The platform SDKMultiPlatformCtl falls back to when the chosen one is not in the build. Nobody
 * is signed in here: login reports a failed login to native code, everything else does nothing.
 */
public class SDKDefaultCtl implements ISDKMethod {
	private static final String TAG = "SDKDefaultCtl";
	private static SDKDefaultCtl instance = null;

	/**
	 * Lazily creates the single instance without a lock.
	 */
	public static SDKDefaultCtl getInstance() {
		if (instance == null) {
			instance = new SDKDefaultCtl();
		}
		return instance;
	}

	@Override
	public void onCreate(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void login() {
		Log.w(TAG, "login: no login platform in this build");
		// The failure is reported at once, so the game gets an answer to its login request instead
		// of waiting for one.
		SDKJniController.nativeOnLogin(false);
	}

	@Override
	public void logout() {
	}

	@Override
	public void guestLogin() {
	}

	@Override
	public boolean isLogin() {
		// Always false, because login never succeeds here.
		return false;
	}

	@Override
	public String getAccessToken() {
		// Callers get "" rather than null for the token and the SNS id alike.
		return "";
	}

	@Override
	public String getSnsId() {
		return "";
	}

	@Override
	public void setSnsId(String snsId) {
	}

	@Override
	public void share(String text) {
	}

	@Override
	public void showPayUI(String productId) {
	}

	@Override
	public void showInvite(String inviteInfo) {
	}

	@Override
	public void getSnsFriends() {
	}
}
