/*
 * Static JNI entry points into the game for login, logout, profile info and pay outcomes, plus a
 * helper that turns the current user id string into a number.
 */
package com.misarel.happyfish.sdk;

import com.misarel.happyfish.Debug.AppLifeTimeMgr;

/**
 * The bridge from the login SDKs to the game. The natives are the game's; the user id is the one
 * the game last reported to AppLifeTimeMgr.onCurUserIdChange.
 */
public class SDKJniController {

	public static native void nativeOnLogin(boolean success);

	public static native void nativeOnLogout(boolean success);

	public static native void nativeSetInfo(String nickName, String avatarUrl);

	public static native void nativeOnPay(boolean success);

	/**
	 * 0 when the game has reported no user yet.
	 */
	public static long getUserId() {
		try {
			// A null, non-numeric or out-of-range id makes parseLong throw NumberFormatException,
			// which becomes 0.
			return Long.parseLong(AppLifeTimeMgr.getInstance().geCurUserId());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
