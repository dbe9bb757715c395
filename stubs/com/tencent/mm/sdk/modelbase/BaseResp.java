// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written from the calls this project makes.
// A response travels to the app's entry activity in Intent extras: toBundle / fromBundle.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    /**
     * ERR_SENT_FAILED (-3) of the WeChat SDK is not defined here.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();

    /**
     * The bundle keys used here differ from the WeChat SDK's own. A bundle written by one is not
     * read by the other.
     */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_resp_type", getType());
        bundle.putInt("wx_resp_errcode", errCode);
        bundle.putString("wx_resp_errstr", errStr);
        bundle.putString("wx_resp_transaction", transaction);
        bundle.putString("wx_resp_openid", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_errcode");
        errStr = bundle.getString("wx_resp_errstr");
        transaction = bundle.getString("wx_resp_transaction");
        openId = bundle.getString("wx_resp_openid");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", errCode=" + errCode + ", errStr=" + errStr
                + ", transaction=" + transaction + "}";
    }
}
