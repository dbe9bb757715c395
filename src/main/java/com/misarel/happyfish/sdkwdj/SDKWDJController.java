/*
 * Bridges the WandouGamesApi to the native game layer through the ISDKMethod interface, using a
 * lazily created singleton. The application hooks must run first: attachBaseContextWenApp or
 * initWDJ registers the plugin, and onCreateWhenApp builds the shared WandouGamesApi. After that,
 * onCreate initialises the API with the activity and loads the player if a session already exists.
 * Login, logout and pay report back through SDKJniController's native callbacks, and getLoginInfo
 * caches the current player in userInfo and pushes nick and avatar to native code. Pay parameters
 * are read from numbered JniUtils slots.
 */
package com.misarel.happyfish.sdkwdj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdk.SDKJniController;
import com.misarel.happyfish.sdkweixin.SDKWeiXinWDJController;
import com.misarel.happyfish.utils.JniUtils;
import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnCheckLoginCompletedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnInviteFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLoginFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnLogoutFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.callback.OnPayFinishedListener;
import com.wandoujia.mariosdk.plugin.api.model.model.LoginFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.LogoutFinishType;
import com.wandoujia.mariosdk.plugin.api.model.model.PayResult;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;
import com.wandoujia.mariosdk.plugin.api.model.model.WandouPlayer;
import com.wandoujia.mariosdk.plugin.api.model.model.result.InviteResult;

public class SDKWDJController implements ISDKMethod {
    private static final String TAG = SDKWDJController.class.getSimpleName();
    
    /**
     * Created on the first getInstance call; the static helpers below reach all instance state
     * through it.
     */
    private static SDKWDJController instance = null;
    public static SDKWDJController getInstance() {
        if (instance == null)
            instance = new SDKWDJController();
        return instance;
    }


    /**
     * Built once by onCreateWhenApp. onCreate, login, logout, onPay and showInvite use it directly
     * and assume it exists, while getLoginInfo, isLogin, getAccessToken and the lifecycle helpers
     * check it for null.
     */
    private WandouGamesApi wdj = null;
    /**
     * Filled by getLoginInfo and stays null until a player is read; getSnsId, getNick and
     * getHeadUrl fall back to "" while it is null.
     */
    private WandouPlayer userInfo = null;
    /**
     * Stored by onCreate and passed to the SDK as the host activity for pay.
     */
    private Activity mActivity = null;
    
    private static final long APPID = 0L;
    private static final String APPKEY = "YOUR_WANDOUJIA_APP_KEY";

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
        Log.d(TAG,TAG+" init");
        try {
            Log.d(TAG,TAG+" create finish");
            // Needs wdj from onCreateWhenApp; if wdj is still null, the exception is caught below
            // and the login check is skipped.
            wdj.init(activity);
            // Asynchronous check: a saved session pushes nick and avatar to native code without
            // anyone calling login.
            wdj.isLoginned(new OnCheckLoginCompletedListener() {
                @Override
                public void onCheckCompleted(boolean isLoginned) {
                    Log.d(TAG,TAG+" create isLoginned start");
                    if (isLoginned) {
                        Log.d(TAG,TAG+" create isLoginned success");
                        getLoginInfo();
                    }
                    else {
                        Log.d(TAG,TAG+" create isLoginned fail");
                    }
                    
                }
                
            });
            Log.d(TAG,TAG+" create create end");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Registers the plugin with the fixed app id and key, the same call attachBaseContextWenApp
     * makes but without its logging.
     */
    public static void initWDJ(Context context) {
    	WandouGamesApi.initPlugin(context,APPID,APPKEY);
    }
    /**
     * The null check means only the first call builds the API and later calls keep that instance;
     * this must run before onCreate and login.
     */
    public static void onCreateWhenApp(Application app){
    	try {
            if (getInstance().wdj == null) {
                Log.d(TAG,TAG+" init app start");
                getInstance().wdj  = new WandouGamesApi.Builder(app, APPID, APPKEY).create();
                getInstance().wdj.setLogEnabled(true);
                Log.d(TAG,TAG+" init app end");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    public static void attachBaseContextWenApp(Context context){
    	Log.d(TAG,TAG+" initPlugin start");
    	WandouGamesApi.initPlugin(context,APPID,APPKEY);
    	Log.d(TAG,TAG+" initPlugin end");
    }

    @Override
    public void onDestroy(Activity activity) {
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }

    @Override
    public void login() {
        // When already logged in, success is reported at once and the SDK login flow is not
        // started.
        if (!isLogin()) {
            wdj.login(new OnLoginFinishedListener() {
                
                @Override
                public void onLoginFinished(LoginFinishType type, UnverifiedPlayer player) {
                    Log.d(TAG,TAG+" type:" + type + " player:" + player);
                    // Every finish type except CANCEL counts as success, including types not
                    // listed here, so the default branch repeats the success path. Player info is
                    // loaded first, so nativeSetInfo reaches native code before
                    // nativeOnLogin(true).
                    switch (type) {
                    case AUTO_LOGIN:
                    case LOGIN:
                    case TEL_REGISTER:
                    case EMAIL_REGISTER:
                    case QQ_LOGIN:
                    case SINA_LOGIN:
                    case RENREN_LOGIN:
                        getLoginInfo();
                        SDKJniController.nativeOnLogin(true);
                        break;
                    case CANCEL:
                        SDKJniController.nativeOnLogin(false);
                        // A cancelled login also resets the SDKWeiXinWDJController singleton,
                        // besides reporting failure.
                        SDKWeiXinWDJController.getInstance().reset();
                        break;
                    default:
                        getLoginInfo();
                        SDKJniController.nativeOnLogin(true);
                        break;
                    }
                }
            });
        }
        else {
            SDKJniController.nativeOnLogin(true);
        }
    }
    
    /**
     * Overwrites userInfo on each call, possibly with null. Nothing is sent to native code when
     * wdj or the returned player is null.
     */
    private void getLoginInfo() {
        Log.d(TAG,TAG+" getLoginInfo");
        if (wdj != null) {
            userInfo = wdj.getCurrentPlayerInfo();
            if (userInfo != null) {
                Log.d(TAG,TAG+" id:" + userInfo.getId() + " nick:" + userInfo.getNick()  + " url:" + userInfo.getAvatar());
                SDKJniController.nativeSetInfo(userInfo.getNick(), userInfo.getAvatar());
            }
        }
    }

    @Override
    public void logout() {
        if (isLogin()) {
            // Only LOGOUT_FAIL reports failure; LOGOUT_SUCCESS, any other type, and a logout with
            // no one logged in all report true.
            wdj.logout(new OnLogoutFinishedListener() {
                
                @Override
                public void onLoginFinished(LogoutFinishType type) {
                    switch (type) {
                    case LOGOUT_SUCCESS:
                        SDKJniController.nativeOnLogout(true);
                        break;
                    case LOGOUT_FAIL:
                        SDKJniController.nativeOnLogout(false);
                        break;
                    default:
                        SDKJniController.nativeOnLogout(true);
                        break;
                    }
                }
            });
        }
        else {
            SDKJniController.nativeOnLogout(true);
        }
    }

    @Override
    public void guestLogin() {
        
    }

    @Override
    public boolean isLogin() {
        // Queries wdj.isLoginned twice: first to backfill userInfo when a session exists but no
        // player is cached, then for the result. Without an API the result is false.
        boolean isLogin = false;
        if (wdj != null) {
            if (wdj.isLoginned() && userInfo == null) {
                getLoginInfo();
            }
            isLogin = wdj.isLoginned();
        }
        return isLogin;
    }

    @Override
    public String getAccessToken() {
        // Returns "" when the API has not been built yet.
        return wdj != null ? wdj.getToken(0) : "";
    }

    @Override
    public String getSnsId() {
        return userInfo != null ? userInfo.getId() : "";
    }

    @Override
    public void setSnsId(String snsId) {
        
    }

    @Override
    public void share(String descript) {
        
    }

    @Override
    public void showPayUI(String productId) {
        onPay(productId);
    }
    
    /**
     * JniUtils slots 1 to 4 hold user id, price, order id and product name. The user id and
     * productId are only logged and are not passed to the SDK.
     */
    public void onPay(String productId) {
        String userId = JniUtils.getString(1);
        long price = JniUtils.getLong(2);
        String orderId = JniUtils.getString(3);
        String productName = JniUtils.getString(4);
        Log.d(TAG,TAG+" productId:" + productId + " order:" + orderId + " name:" + productName + " money:" + price + " userid:" + userId);

        // The result arrives in the listener. onPaySuccess still reports failure when
        // result.getSuccess() is false, and onPayFail always reports failure.
        wdj.pay(mActivity, productName, price, orderId, new OnPayFinishedListener() {

            @Override
            public void onPaySuccess(PayResult result) { 
                Log.d(TAG,TAG+" pay success:"+result);
                Log.d(TAG,TAG+" pay info:" + result.getSuccess() + " nick:" + result.getNick() + " message:" + result.getMessage());
                if (result.getSuccess()) {
                    SDKJniController.nativeOnPay(true);
                }
                else {
                    SDKJniController.nativeOnPay(false);
                }
            }

            @Override
            public void onPayFail(PayResult result) {
            	Log.d(TAG,TAG+" pay error:"+result.getMessage());
                SDKJniController.nativeOnPay(false);
            }
        });
    }

    /**
     * Forwards the lifecycle event only when the Wandou SDK is enabled in StartupConfig and the
     * API has been built; onPause below follows the same rule.
     */
    public static void onResume(Activity activity) {
    	if ( StartupConfig.isSDKWanDouJiaEnabled() && getInstance().wdj != null ) {
    		getInstance().wdj.onResume(activity);
    	}
    }
    public static void onPause(Activity activity) {
    	if ( StartupConfig.isSDKWanDouJiaEnabled() && getInstance().wdj != null ) {
    		getInstance().wdj.onPause(activity);
    	}
    }    

    @Override
    public void showInvite(String message) {
        // The message argument is not used, and the invitee count from the result is only logged.
        wdj.startInviteActivity(new OnInviteFinishedListener() {

            @Override
            public void onInviteFinished(InviteResult inviteResult) {
                if (inviteResult != null) {
                    Log.i(TAG,TAG+" you have invited "+inviteResult.getInviteeCount()+"Friends");
                }
            }
        });
    }

    @Override
    public void getSnsFriends() {
        
    }
    
    public WandouPlayer getUserInfo() {
        return userInfo;
    }
    
    /**
     * Like getHeadUrl below, returns "" until a player has been cached.
     */
    public static String getNick() {
        return getInstance().getUserInfo() != null ? getInstance().getUserInfo().getNick() : "";
    }
    
    public static String getHeadUrl() {
        return getInstance().getUserInfo() != null ? getInstance().getUserInfo().getAvatar() : "";
    }

}
