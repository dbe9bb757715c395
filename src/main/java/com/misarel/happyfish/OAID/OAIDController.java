/*
 * Reads device advertising identifiers on Android 10 and later and stores them in StartupConfig.
 * initSDK keeps the activity and starts a background thread. That thread initializes the
 * identifier SDK with the application context. The listener copies the three identifiers into
 * StartupConfig only when the device reports support and a supplier is present. A single instance
 * is created lazily by getInstance.
 */
package com.misarel.happyfish.OAID;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.misarel.happyfish.config.StartupConfig;

public class OAIDController {
    private static String TAG = "OAIDController";
    private static OAIDController mInstance = null;
    private Activity mActivity = null;

    public static OAIDController getInstance() {
        if (mInstance == null) {
            mInstance = new OAIDController();
        }
        return mInstance;
    }

    public void initSDK(Activity activity) {
        this.mActivity = activity;
        try {
            // Below API level 29 nothing runs, so the values held in StartupConfig are left
            // untouched.
            if(Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.Q) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MdidSdkHelper.InitSdk(mActivity.getApplicationContext(), true, new IIdentifierListener() {

                            @Override
                            public void OnSupport(boolean isSupported, IdSupplier idSupplier) {

                                Log.e("OAID", "OnSupport");

                                // With no support or a null supplier, nothing is written and the
                                // callback only logs.
                                if (idSupplier != null&&isSupported) {
                                    StartupConfig.setOAID(idSupplier.getOAID());
                                    StartupConfig.setVAID(idSupplier.getVAID());
                                    StartupConfig.setAAID(idSupplier.getAAID());
                                    Log.d("OAID", "oaid: "+idSupplier.getOAID());
                                    Log.d("OAID", "vaid: "+idSupplier.getVAID());
                                    Log.d("OAID", "aaid: "+idSupplier.getAAID());
                                }
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception e) {
            // Only failures while creating or starting the thread reach this block, because
            // exceptions thrown on the new thread are not caught here.
            e.printStackTrace();
        }
    }
}
