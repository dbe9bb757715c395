// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written from the calls this project makes.
// The IWXAPI that WXAPIFactory hands out; see WXAPIFactory for what it answers.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

class StandInWXAPI implements IWXAPI {
    private static final String EXTRA_RESP = "wx_standin_resp";

    private final Context context;
    private String appId;

    StandInWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return WXAPIFactory.sSupportApi > 0;
    }

    @Override
    public int getWXAppSupportAPI() {
        return WXAPIFactory.sSupportApi;
    }

    @Override
    public boolean openWXApp() {
        if (isWXAppInstalled()) {
            WXAPIFactory.sOpenCount++;
        }
        return isWXAppInstalled();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled() || req == null) {
            return false;
        }
        // The answer reaches the app's own entry activity before sendReq returns; through the SDK
        // it comes later, from WeChat.
        BaseResp resp = newResp(req.getType());
        if (resp == null) {
            return false;
        }
        resp.errCode = WXAPIFactory.sErrCode;
        resp.transaction = req.transaction;
        if (resp instanceof SendAuth.Resp) {
            ((SendAuth.Resp) resp).state = ((SendAuth.Req) req).state;
            ((SendAuth.Resp) resp).code = resp.errCode == BaseResp.ErrCode.ERR_OK ? WXAPIFactory.sAuthCode : null;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String pkg = context.getPackageName();
        String entry = req.getType() == PayReq.TYPE ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, pkg + entry));
        intent.putExtra(EXTRA_RESP, bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        WXAPIFactory.sLastReq = req;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Reads only intents that this sendReq built and only calls onResp; the SDK also passes
        // requests started from WeChat to onReq.
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_RESP);
        if (bundle == null || handler == null) {
            return false;
        }
        BaseResp resp = newResp(bundle.getInt("wx_resp_type"));
        if (resp == null) {
            return false;
        }
        resp.fromBundle(bundle);
        handler.onResp(resp);
        return true;
    }

    private static BaseResp newResp(int type) {
        switch (type) {
            case SendAuth.TYPE:
                return new SendAuth.Resp();
            case SendMessageToWX.TYPE:
                return new SendMessageToWX.Resp();
            case PayReq.TYPE:
                return new PayResp();
            default:
                return null;
        }
    }
}
