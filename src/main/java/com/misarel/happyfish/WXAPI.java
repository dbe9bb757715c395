/*
 * A lazily created singleton that forwards activity lifecycle calls and pay-start calls to two
 * implementations loaded by reflection. They are created only when the StartupConfig flag checked
 * in the constructor is on. If that flag is off, or loading fails, the fields stay null and each
 * forwarding method does nothing.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.misarel.happyfish.config.StartupConfig;

public class WXAPI {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WXAPI instance = null;

    public interface IWXAPIManager {
        void onCreate(Activity mainActivity);
        void onNewIntent(Intent newIntent);
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface IWXPayManager {
        void onStart(Context context);
    }

    public static WXAPI getInstance() {
        if (WXAPI.instance == null) {
            WXAPI.instance = new WXAPI();
        }

        return WXAPI.instance;
    }

    private WXAPI.IWXAPIManager api = null;
    private WXAPI.IWXPayManager pay = null;

    /**
     * Both classes load in one try block, so if the first fails, the second is never attempted. A
     * failure on the second leaves api set and pay null. A missing class, a constructor failure,
     * or a class not implementing the interface is caught and printed.
     */
    public WXAPI() {

        if(StartupConfig.isQQGameEnabled()) {
            try {
                final String wxAPIManagerClsName = "com.misarel.happyfish.wxapi.WXAPIManager";
                this.api = (WXAPI.IWXAPIManager) Class.forName(wxAPIManagerClsName).newInstance();

                final String wxPayManagerClsName = "com.misarel.happyfish.wxapi.WXPayManager";
                this.pay = (WXAPI.IWXPayManager) Class.forName(wxPayManagerClsName).newInstance();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate(Activity mainActivity) {
        if(null != this.api) {
            this.api.onCreate(mainActivity);
        }
    }

    public void onNewIntent(Intent newIntent) {
        if(null != this.api) {
            this.api.onNewIntent(newIntent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != this.api) {
            this.api.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPayStart(Context context) {
        if(null != this.pay) {
            this.pay.onStart(context);
        }
    }


}
