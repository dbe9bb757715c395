/*
 * Keeps the activity given to onCreate in a lazily created singleton and forwards pay results to
 * native code through nativeOnPay; onLogin and onPay are empty.
 */
package com.misarel.happyfish.sdkwdj;

import android.app.Activity;
import android.util.Log;

import com.misarel.happyfish.sdk.SDKJniController;

public class SDKWDJPayController {

    private static final String TAG = SDKWDJPayController.class.getName();

    private static SDKWDJPayController mInstance = null;

    private Activity mActivity = null;
    
    public static SDKWDJPayController getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWDJPayController();
        }
        return mInstance;
        
    }
    
    public void onCreate(Activity activity) {
        Log.d(TAG,TAG+" onCreate");
        mActivity = activity;
        
    }

    public void onLogin() {
        
    }

    public void onPay(String productId) {
        
    }
    /**
     * Lets code outside SDKWDJController report a pay outcome; the flag goes straight to
     * nativeOnPay.
     */
    public void onPaySuccess(boolean success) {
        SDKJniController.nativeOnPay(success);
    }

}
