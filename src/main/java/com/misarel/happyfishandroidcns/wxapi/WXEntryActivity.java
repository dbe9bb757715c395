/*
 * Receives callbacks that the WeChat app sends to this package and hands them to the shared
 * SDKWeiXinController, which parses the intent and calls back onReq or onResp on this activity.
 * The activity lives only until a response arrives, then forwards it and closes.
 */
package com.misarel.happyfishandroidcns.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.misarel.happyfish.sdkweixin.SDKWeiXinController;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(final Bundle bundle){
        super.onCreate(bundle);
        SDKWeiXinController.getInstance().handleIntent(this.getIntent(), this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the newest intent.
        this.setIntent(intent);
        SDKWeiXinController.getInstance().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // do nothing by now.
    }

    @Override
    public void onResp(BaseResp resp) {
    	SDKWeiXinController.getInstance().onResp(resp);
    	finish();
    }
}
