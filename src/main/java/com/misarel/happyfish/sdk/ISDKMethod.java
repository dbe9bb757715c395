/*
 * Interface that each channel login SDK implements. It covers lifecycle hooks mirrored from the
 * host activity, account calls (login, logout, guest login, token, SNS id) and social and pay
 * actions. Callers use it without knowing which SDK sits behind it.
 */
package com.misarel.happyfish.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * The login/social contract of one channel SDK. AppActivity.getSDKControllerInstance picks the
 * implementation, SDKController drives its lifecycle, and SDKMultiPlatformCtl routes to several.
 */
public interface ISDKMethod {
	public void onCreate(Activity activity);
	public void onPause(Activity activity);
	public void onResume(Activity activity);
	public void onDestroy(Activity activity);
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Returns nothing; SDKDefaultCtl, for one, reports the outcome through
	 * SDKJniController.nativeOnLogin instead.
	 */
	public void login();
	public void logout();
	public void guestLogin();
	public boolean isLogin();
	public String getAccessToken();
	public String getSnsId();
	public void setSnsId(String snsId);

	public void share(String text);
	public void showPayUI(String productId);
	public void showInvite(String inviteInfo);
	public void getSnsFriends();
}
