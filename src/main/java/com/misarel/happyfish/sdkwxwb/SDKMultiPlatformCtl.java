/*
 * Routes ISDKMethod calls to per-platform controllers chosen by the current PlatformType. onCreate
 * loads each controller reflectively by class name and registers those that load, some only when
 * their StartupConfig flag is on. It then restores the last login type from SharedPreferences.
 * login reads the wanted type from native code through JniUtils, saves it and forwards to the
 * matching controller. Lifecycle callbacks and logout go to every registered controller, while
 * other calls go only to the current one, falling back to SDKDefaultCtl when none is registered.
 */
package com.misarel.happyfish.sdkwxwb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.utils.JniUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SDKMultiPlatformCtl implements ISDKMethod {
	
	/**
	 * Each constant carries a base URL; environmentUrl starts at PROD's.
	 */
	public enum Environment {
		PROD("https://prod.domain.com:1088/"),
		SIT("https://sit.domain.com:2019/"),
		CIT("https://cit.domain.com:8080/"),
		DEV("https://dev.domain.com:21323/");
		
		private String url;
		private Environment(String url) {
			this.url = url;
		}			
		public String getUrl() {
			return url;
		}
	}

    /**
     * These integers are what gets persisted in preferences, read from JniUtils.getInt and
     * returned by getLoginPlatform.
     */
    public enum PlatformType {
        NULL(0),
        WEIXIN(1),
        WEIBO(2),
        QQ(3),
        HUAWEI(4),
        OPPO(5),
        TIKTOK(6),
        HONOR(7),
        BILIBILI(8);

        private int value;
        private PlatformType(int type) {
            this.value = type;
        }
        public int getValue() {
            return value;
        }
        /**
         * Linear scan over the constants; a value with no match, such as 42, yields NULL rather
         * than throwing.
         */
        public static PlatformType fromInt(int value) {
            PlatformType[] types = values();
            for (PlatformType type : types){
                if(type.getValue() == value){
                    return type;
                }
            }
            return NULL;
        }
    }

	
	private String environmentUrl = Environment.PROD.getUrl();
    /**
     * Holds WEIXIN only until onCreate replaces it with the stored type.
     */
    private PlatformType m_type = PlatformType.WEIXIN;

    private static final String TAG = "SDKMultiPlatformCtl";
	
	private static SDKMultiPlatformCtl instance = null;

    /**
     * Holds only controllers whose reflective load succeeded. HashMap gives no fixed iteration
     * order, so fan-out calls reach the controllers in no set order.
     */
    private Map<PlatformType, ISDKMethod> platformInstanceMap = new HashMap<PlatformType, ISDKMethod>();

    SDKMultiPlatformCtl() {
    }

    public static SDKMultiPlatformCtl getInstance() {
		if(instance == null) {
			instance = new SDKMultiPlatformCtl();
		}
		return instance;
	}

    /**
     * WEIBO is used on reset, when no type has been stored, and when login cannot read the type
     * from native code.
     */
    private PlatformType getDefaultLoginPlatform(){
        return PlatformType.WEIBO;
	}

	/**
	 * Returns the current type as its integer, for example 2 while the type is WEIBO.
	 */
	public static int getLoginPlatform(){
        Log.d(TAG, "  getLoginPlatform() " + SDKMultiPlatformCtl.getInstance().getType());
        return SDKMultiPlatformCtl.getInstance().getType().getValue();
    }

	private Activity m_activity = null;

	public void onCreate(Activity activity) {
        Log.d(TAG, "SDKMultiPlatformCtl onCreate");
		m_activity = activity;
	    // Each block looks up the class, calls its static getInstance, and registers the result.
	    // Any failure, such as a missing class or method or a failed cast to ISDKMethod, is
	    // printed and leaves that platform unregistered, so calls for it reach SDKDefaultCtl.
	    try {
	    	Class controllerClass = Class.forName("com.misarel.happyfish.sdkweixin.SDKWeinXinLoginController");
	    	Method get = controllerClass.getMethod("getInstance");
	    	Object controller = get.invoke(null);
	    	Method init = controllerClass.getMethod("onCreate", Activity.class);
	    	init.invoke(controller, activity);

            platformInstanceMap.put(PlatformType.WEIXIN, (ISDKMethod)controller);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }

        try {
            Class controllerClass = Class.forName("com.misarel.happyfish.sdkweibo.SDKWeiboController");
            Method get = controllerClass.getMethod("getInstance");
            Object controller = get.invoke(null);
            Method init = controllerClass.getMethod("onCreate", Activity.class);
            init.invoke(controller, activity);

            platformInstanceMap.put(PlatformType.WEIBO, (ISDKMethod)controller);
        }catch(Exception e) {
            e.printStackTrace();
        }

        if (StartupConfig.isSDKQQLoginEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.sdkYSDK.SDKYSDKController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);
                Method init = controllerClass.getMethod("onCreate", Activity.class);
                init.invoke(controller, activity);

                platformInstanceMap.put(PlatformType.QQ, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // For this and the later platforms, only getInstance is invoked here; no onCreate is
        // called on them.
        if (StartupConfig.isSDKHuaweiEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.payment.HuaWeiController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);

                platformInstanceMap.put(PlatformType.HUAWEI, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (StartupConfig.isSDKOppoEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.sdkoppo.SDKOPPOController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);

                platformInstanceMap.put(PlatformType.OPPO, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (StartupConfig.isSDKTikTokEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.sdktiktok.SDKTikTokController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);

                platformInstanceMap.put(PlatformType.TIKTOK, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (StartupConfig.isSDKHonorEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.sdkhonor.SDKHonorController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);

                platformInstanceMap.put(PlatformType.HONOR, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (StartupConfig.isSDKBilibiliEnabled()) {
            try {
                Class controllerClass = Class.forName("com.misarel.happyfish.sdkbilibili.SDKBilibiliController");
                Method get = controllerClass.getMethod("getInstance");
                Object controller = get.invoke(null);

                platformInstanceMap.put(PlatformType.BILIBILI, (ISDKMethod)controller);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // A missing preference already yields WEIBO, so the BaiDu override only changes an
        // explicitly stored NULL.
        m_type = getLoginType();
        if (StartupConfig.isSDKBaiDuEnabled() && m_type == PlatformType.NULL) {
            m_type = PlatformType.WEIBO;
        }
	}

	@Override
	public void login() {
        // The native value picks the platform, for example 7 gives HONOR. An unmatched value gives
        // NULL, which has no controller and so dispatches to SDKDefaultCtl. The type is saved
        // before the controller's login runs.
        try {
            int platformValue = JniUtils.getInt(0);
            m_type = PlatformType.fromInt(platformValue);
        }
        catch (Exception e) {
            e.printStackTrace();
            m_type = getDefaultLoginPlatform();
        }
        saveLoginType(m_type);
        Log.d(TAG, "SDKMultiPlatformCtl login type："+m_type);
        getCurPlatformInstance().login();
	}

	@Override
	public void logout() {
        // Every registered controller is logged out, not only the current one, before the type
        // reverts to WEIBO and is persisted.
        for (ISDKMethod instance : platformInstanceMap.values()) {
            instance.logout();
        }
        reset();
	}
	
	/**
	 * SDKWeinXinLoginController also calls this when it receives an empty token.
	 */
	public void reset(){
		m_type = getDefaultLoginPlatform();
		saveLoginType(m_type);
	}

	public PlatformType getType(){
		return m_type;
	}

	@Override
	public boolean isLogin() {
        return getCurPlatformInstance().isLogin();
	}

	@Override
	public String getAccessToken() {
        return getCurPlatformInstance().getAccessToken();
	}

	@Override
	public String getSnsId() {
        return getCurPlatformInstance().getSnsId();
	}

	@Override
	public void setSnsId(String snsId) {
        getCurPlatformInstance().setSnsId(snsId);
	}

	@Override
	public void onPause(Activity activity) {
        // Lifecycle callbacks reach every registered controller regardless of the current type.
        for (ISDKMethod instace : platformInstanceMap.values()) {
            instace.onPause(activity);
        }
	}

	@Override
	public void onResume(Activity activity) {
        for (ISDKMethod instace : platformInstanceMap.values()) {
            instace.onResume(activity);
        }
	}

	@Override
	public void onDestroy(Activity activity) {
        for (ISDKMethod instace : platformInstanceMap.values()) {
            instace.onDestroy(activity);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ISDKMethod instace : platformInstanceMap.values()) {
            instace.onActivityResult(requestCode, resultCode, data);
        }
	}

	@Override
	public void share(String text) {
        getCurPlatformInstance().share(text);
	}

	@Override
	public void showPayUI(String productId) {
        getCurPlatformInstance().showPayUI(productId);
	}

	@Override
	public void showInvite(String inviteInfo) {
        getCurPlatformInstance().showInvite(inviteInfo);
	}

	@Override
	public void getSnsFriends() {
        getCurPlatformInstance().getSnsFriends();
	}

	@Override
	public void guestLogin() {
	}
	
	/**
	 * A missing entry is logged and replaced by SDKDefaultCtl, so callers always get a non-null
	 * instance.
	 */
	public ISDKMethod getCurPlatformInstance() {
        ISDKMethod inst = platformInstanceMap.get(m_type);
        if (null == inst) {
            Log.w(TAG, "getCurPlatformInstance can't find instance of type:" + m_type);
            inst = SDKDefaultCtl.getInstance();
        }
        return inst;
	}

	/**
	 * Without an activity the save is skipped, so a type chosen before onCreate is not persisted.
	 * commit writes synchronously.
	 */
	private void saveLoginType(PlatformType type){
		try {
			if (m_activity == null) {
                Log.d(TAG, "SDKMultiPlatformCtl mContext == null");
                return;
            }
			SharedPreferences sp = m_activity.getSharedPreferences("weixin_weibo_login_type",
					Context.MODE_PRIVATE);
			sp.edit().putInt("type",type.getValue()).commit();
			Log.d(TAG, "SDKMultiPlatformCtl type:"+type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same preferences file and key as saveLoginType; an absent key falls back to WEIBO's
	 * value 2.
	 */
	private PlatformType getLoginType(){
		SharedPreferences sp = m_activity.getSharedPreferences("weixin_weibo_login_type",
				Context.MODE_PRIVATE);
        int login_type = getDefaultLoginPlatform().getValue();
		return PlatformType.fromInt(sp.getInt("type", login_type));
	}

}
