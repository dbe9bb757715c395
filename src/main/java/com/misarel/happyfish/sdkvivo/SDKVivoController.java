/*
 * Wraps the Vivo union SDK for this channel. initSdk must run from the Application first. onCreate
 * then registers the account callback and the pay order handler before starting login, so the
 * login result reaches mUid. getUid exposes that account id to the pay and certification code.
 * willQuit routes quitting through the SDK's exit dialog and, on confirmation, ends the game on
 * its GL thread.
 */
package com.misarel.happyfish.sdkvivo;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.payment.VivoPayController;
import com.misarel.happyfish.payment.util.VivoUnionHelper;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

/**
 * The Vivo (BBK) channel: SDK start from the Application, account login when the game view is
 * created, and the channel's exit dialog. Pay and certification are VivoPayController and
 * VivoCertifyController; both take the account uid from here.
 */
public class SDKVivoController {
    private static final String TAG = "SDKVivoController";
    /**
     * Application id handed to VivoUnionSDK.initSdk.
     */
    private static final String APP_ID = "YOUR_VIVO_APP_ID";
    private static SDKVivoController mInstance = null;

    /**
     * openId of the signed-in account; set by onVivoAccountLogin and reset to "" on logout or a
     * cancelled login.
     */
    private String mUid = "";

    public static SDKVivoController getInstance() {
        if (mInstance == null) {
            mInstance = new SDKVivoController();
        }
        return mInstance;
    }

    public void initSdk(Application application) {
        Log.d(TAG, "initSdk");
        VivoUnionSDK.initSdk(application, APP_ID, false);
    }

    /**
     * Missed orders found by VivoPayController.queryPayResult come back through the handler
     * registered here.
     */
    public void onCreate(Activity activity) {
        // Registered before VivoUnionHelper.login below, so the login result already has a
        // receiver when it arrives.
        VivoUnionSDK.registerAccountCallback(activity, new VivoAccountCallback() {
            @Override
            public void onVivoAccountLogin(String userName, String openId, String authToken) {
                Log.d(TAG, "onVivoAccountLogin openId:" + openId);
                // Only the openId is kept; the user name and auth token are not stored.
                mUid = openId;
            }

            @Override
            public void onVivoAccountLogout(int code) {
                Log.d(TAG, "onVivoAccountLogout " + code);
                mUid = "";
            }

            @Override
            public void onVivoAccountLoginCancel() {
                Log.d(TAG, "onVivoAccountLoginCancel");
                mUid = "";
            }
        });
        // Registered on every onCreate with the current activity, before login starts.
        VivoPayController.getInstance().registerOrderResultEventHandler(activity);
        VivoUnionHelper.login(activity);
    }

    /**
     * "" while no Vivo account is signed in.
     */
    public String getUid() {
        return mUid;
    }

    /**
     * The game quits only when the player confirms in the channel's exit dialog.
     */
    public void willQuit(Activity activity) {
        // Cancelling only logs, and the game keeps running.
        VivoUnionSDK.exit(activity, new VivoExitCallback() {
            @Override
            public void onExitCancel() {
                Log.d(TAG, "onExitCancel");
            }

            @Override
            public void onExitConfirm() {
                Log.d(TAG, "onExitConfirm");
                // quitGame runs through the GL thread's event queue rather than on the thread that
                // delivers the exit callback.
                MainActivityHolder.ACTIVITY.queueEventOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationActivity.quitGame();
                    }
                });
            }
        });
    }
}
