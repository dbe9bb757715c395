/*
 * Turns CMGame billing SDK pay results into calls on the Lua-supplied InvokeCallback, and shows a
 * short toast with the outcome. Unlike MMUIListener, it calls the callback directly on the thread
 * that delivered the result rather than posting it to the GL thread.
 */
package com.misarel.happyfish.lua;

import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.utils.InvokeCallback;

/**
 * CMGame billing android sdk 回调接口， 此类负责被回调后，利用 InvokeCallback
 * 回调至LUA接口
 */

@SuppressWarnings("rawtypes")
public class CMGameUIListener implements GameInterface.IPayCallback {
	static final String TAG = MMUIListener.class.getName();
	private final InvokeCallback callback;

	/**
	 * 构造函数
	 * 
	 * @param callback
	 *            从LUA传递进来的回调
	 */
	public CMGameUIListener(InvokeCallback callback) {
		this.callback = callback;
	}



	@Override
	public void onResult(int resultCode, String message, Object data) {
		String toastMsg = null;
		// Only 1 counts as success and only 2 as failure. Every other code, including unexpected
		// ones, is reported as a cancel.
		switch (resultCode) {
		case 1:// 购买成功,可在data取得相关交费信息
			toastMsg = "购买成功！";
			callback.onSuccess(data);
			break;
		case 2:// 购买失败,message中有相关错误提示信息
			toastMsg = "购买失败！";
			callback.onError(resultCode, message);
			break;
		default:// 购买取消
			toastMsg = "购买取消！";
			callback.onCancel();
			break;
		}
		// The toast is shown after the callback returns, so the Lua side has been notified before
		// the user sees the message.
		Toast.makeText(MainActivityHolder.ACTIVITY, toastMsg, Toast.LENGTH_SHORT).show();
	}
}
