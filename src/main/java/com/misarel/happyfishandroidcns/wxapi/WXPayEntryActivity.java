/*
 * Receives WeChat payment callbacks: onCreate builds an IWXAPI for the app id held by
 * SDKWXPayController and lets it parse the launching intent, which calls back onReq or onResp
 * here. Both callbacks close the activity, and they pass requests and pay-type responses to the
 * controller.
 */
package com.misarel.happyfishandroidcns.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarel.happyfish.sdkweixin.SDKWXPayController;
import com.misarel.happyfish.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 渠道Android支付入口Activity.
 *
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private final static String TAG = WXPayEntryActivity.class.getSimpleName();
    
    private IWXAPI api;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashing);
		Log.d(TAG, TAG + " onCreate");
		String appId = SDKWXPayController.getInstance().getAppId(); 
		// Kept in a field because onNewIntent reuses it, so it exists only after onCreate has run.
		api = WXAPIFactory.createWXAPI(this, appId);
    	api.handleIntent(this.getIntent(), this);
		Log.d(TAG, TAG + " onCreate end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
    	this.setIntent(intent);
    	Log.d(TAG, TAG +" onNewIntent");
    	api.handleIntent(this.getIntent(), this);
    }			

	/**
     * 发送请求响应
     */
	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, TAG + " onReq");
		SDKWXPayController.getInstance().onReq(req);
		finish();
	}

	/**
	 * 支付结果回调
	 */
	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, TAG + " onPayFinish, errCode = " + resp.errCode);
		// finish only asks the system to close the activity, so the controller call below still
		// runs.
		finish();
		// 5: 微信支付的响应类型
		if (resp.getType() == 5) {
			SDKWXPayController.getInstance().onResp(resp);
		}
	}
}
