/*
 * Routes every ISDKMethod call to either SDKWDJController or SDKWeinXinLoginController, chosen by
 * m_type. The choice comes from JniUtils slot 0 during login. It is persisted in the
 * 'weixin_wdj_login_type' preferences, so onCreate restores it on the next start. onCreate must
 * run before the other methods, because it creates both delegates and sets the activity used for
 * the preferences.
 */
package com.misarel.happyfish.sdkweixin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdkwdj.SDKWDJController;
import com.misarel.happyfish.utils.JniUtils;

public class SDKWeiXinWDJController implements ISDKMethod {
	private static final String TAG = "SDKWeiXinWeiBoController";
	private static SDKWeiXinWDJController instance = null;
	private SDKWeinXinLoginController weixinInstance = null;
	private SDKWDJController WDJInstance = null;
	private Activity m_activity = null;
	// 3 routes calls to the WDJ controller, any other value to the WeiXin controller
	private int m_type = 1;

	public static SDKWeiXinWDJController getInstance() {
		if (instance == null) {
			instance = new SDKWeiXinWDJController();
		}
		return instance;
	}

	public static int getLoginPlatform() {
		return getInstance().getType();
	}
	
	@Override
	public void onCreate(Activity activity) {
		this.m_activity = activity;
		Log.d(TAG, "SDKWeiXinWeiBoController init weinxin wdj");
		weixinInstance = SDKWeinXinLoginController.getInstance();
		weixinInstance.onCreate(activity);

		WDJInstance = SDKWDJController.getInstance();
		WDJInstance.onCreate(activity);

		// If no type was ever saved, getInt returns -1 and the WDJ route is used. A logout stores
		// 0, so the next start routes to the WeiXin controller.
		m_type = getLoginType();
		if (m_type == -1) {
			m_type = 3;
		}
	}

	@Override
	public void onDestroy(Activity activity) {
		if (m_type == 3) {
			if (WDJInstance != null && activity != null) {
				WDJInstance.onDestroy(activity);
			}
		} else {
			if (weixinInstance != null && activity != null) {
				weixinInstance.onDestroy(activity);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_type == 3) {
			WDJInstance.onActivityResult(requestCode, resultCode, data);
		} else {
			weixinInstance.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void login() {
		try {
			// Slot 0 from the native code picks the route. If reading it throws, the WDJ route is
			// used. The choice is saved before the chosen delegate's login runs.
			m_type = JniUtils.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
			m_type = 3;
		}
		saveLoginType(m_type);
		Log.d(TAG, "SDKWeiXinWeiBoController login type："+m_type);
		if (m_type != 3) {
			weixinInstance.login();
		} else {
			WDJInstance.login();
		}
	}

	/**
	 * Sets the stored type to 0 and the in-memory type to -1. Both values route to the WeiXin
	 * controller until the next login.
	 */
	public void reset() {
		saveLoginType(0);
		m_type = -1;
	}

	@Override
	public void logout() {
		// Both delegates are logged out, whichever route is active.
		if (WDJInstance != null) {
			WDJInstance.logout();			
		}
		if (weixinInstance != null) {
			weixinInstance.logout();			
		}
		saveLoginType(0);
	}

	public int getType() {
		return m_type;
	}

	@Override
	public void guestLogin() {
		if (m_type == 3) {
			WDJInstance.guestLogin();
		} else {
			weixinInstance.guestLogin();
		}
	}

	@Override
	public boolean isLogin() {
		return m_type == 3 ? WDJInstance.isLogin() : weixinInstance.isLogin();
	}

	@Override
	public String getAccessToken() {
		return m_type == 3 ? WDJInstance.getAccessToken()
				: weixinInstance.getAccessToken();
	}

	@Override
	public String getSnsId() {
		return m_type == 3 ? WDJInstance.getSnsId() : weixinInstance
				.getSnsId();
	}

	@Override
	public void setSnsId(String snsId) {
		if (m_type == 3) {
			WDJInstance.setSnsId(snsId);
		} else {
			weixinInstance.setSnsId(snsId);
		}
	}
	
	@Override
	public void share(final String desc) {
		if( m_type == 3 ) {
			WDJInstance.share(desc);
		} else {		
			weixinInstance.share(desc);
		}

	}
	
	@Override
	public void showPayUI(String productId) {
		// Payments always go to the WDJ controller, whatever m_type holds.
		WDJInstance.showPayUI(productId);
	}

	@Override
	public void showInvite(final String desc) {
		if (m_type == 3) {
			WDJInstance.showInvite(desc);
		} else {
			weixinInstance.showInvite(desc);
		}
	}

	@Override
	public void getSnsFriends() {
		if (m_type == 3) {
			WDJInstance.getSnsFriends();
		} else {
			weixinInstance.getSnsFriends();
		}
	}

	/**
	 * Does nothing but log when called before onCreate has set m_activity.
	 */
	private void saveLoginType(int type) {
		try {
			if (m_activity == null) {
				Log.d(TAG, "SDKWeiXinWeiBoController mContext == null");
				return;
			}
			SharedPreferences pref = m_activity.getSharedPreferences(
					"weixin_wdj_login_type", Activity.MODE_PRIVATE);
			pref.edit().putInt("type", type).commit();
			Log.d(TAG, "SDKWeiXinWeiBoController type:" + type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs m_activity, which onCreate sets before calling this.
	 */
	private int getLoginType() {
		SharedPreferences pref = m_activity.getSharedPreferences(
				"weixin_wdj_login_type", Activity.MODE_PRIVATE);
		int type = pref.getInt("type", -1);
		return type;
	}
}
