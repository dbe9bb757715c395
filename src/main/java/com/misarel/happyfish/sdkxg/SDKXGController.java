/*
 * Configures the XG push SDK and registers this device for push. initTencentXG picks the CN or FB
 * access id and key, installs a default notification style, then registers under the given android
 * id. The registration callback stores a returned token in shared preferences through saveToken.
 * One lazily created instance is reached through getInstance.
 */
package com.misarel.happyfish.sdkxg;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.util.Log;

import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class SDKXGController
{
    private final static String TAG = "AppActivity";
    
    public static final long XG_CN_ACCESSID = 0L;
    
    public static final String XG_CN_KEY = "YOUR_XG_CN_ACCESS_KEY";
    
    public static final long XG_FB_ACCESSID = 0L;
    
    public static final String XG_FB_KEY = "YOUR_XG_FB_ACCESS_KEY";
    
    private static SDKXGController instance = null;
    
    public static SDKXGController getInstance()
    {
        if (instance == null)
        {
            instance = new SDKXGController();
        }
        
        return instance;
    }

    public void initTencentXG(final Activity activity, String androidId, boolean isCN)
    {
        // An empty android id skips all setup, so nothing is configured or registered.
        if (!"".equals(androidId))
        {
            // The access id and key are set before registerPush so that the registration uses the
            // chosen pair.
            if (isCN)
            {
                XGPushConfig.setAccessId(activity, XG_CN_ACCESSID);
                XGPushConfig.setAccessKey(activity, XG_CN_KEY);
            }
            else
            {
                XGPushConfig.setAccessId(activity, XG_FB_ACCESSID);
                XGPushConfig.setAccessKey(activity, XG_FB_KEY);
            }
            
            // The style is installed before registering, so notifications that arrive after
            // registration already use it.
            initCustomPushNotificationBuilder(activity);
            
            XGPushManager.registerPush(activity, androidId, new XGIOperateCallback()
            {
                @Override
                public void onSuccess(Object data, int flag)
                {
                    Log.d(TAG, "AppActivity" + "  TPush register success! token:" + data);
                    // A token of "" or "0" is only logged and not stored, so any token saved
                    // earlier stays in place.
                    if (!"".equals(data) && !"0".equals(data))
                    {
                        saveToken(activity, data.toString());
                    }
                }
                
                @Override
                public void onFail(Object data, int errCode, String msg)
                {
                    Log.d(TAG, "AppActivity" + "  TPush register failed! errorCode:" + errCode + " msg:" + msg);
                }
            });
        }
    }
    
    private void saveToken(final Activity activity, String token)
    {
        try
        {
            
            if (activity == null)
            {
                Log.d(TAG, "AppActivity mContext == null");
            }
            else
            {
                // Stores the token under the key "token" in the private preferences file
                // "tencent_xg". commit writes synchronously, and any exception is printed instead
                // of reaching the callback.
                SharedPreferences pref = activity.getSharedPreferences("tencent_xg", Context.MODE_PRIVATE);
                pref.edit().putString("token", token).commit();
                
                Log.d(TAG, "AppActivity saveToken:" + token);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // 传入自定义参数
    private void initCustomPushNotificationBuilder(Activity context)
    {
        //定义Builder
        @SuppressWarnings("deprecation")
        XGCustomPushNotificationBuilder build = new XGCustomPushNotificationBuilder();
        // Notifications play the default alarm ringtone and use default vibration. FLAG_NO_CLEAR
        // keeps a clear-all action from dismissing them.
        build.setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)).setDefaults(Notification.DEFAULT_VIBRATE).setAudioStringType(2).setFlags(Notification.FLAG_NO_CLEAR);
        XGPushManager.setDefaultNotificationBuilder(context, build);
    }

}
