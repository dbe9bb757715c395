/*
 * Forwards the host activity's startup, lifecycle, result, intent and quit events to optional
 * platform SDK, payment, certification and ad controllers, picking which ones by StartupConfig
 * flags. Most controllers are reached by class name through reflection: it looks up a static
 * getInstance, then calls a named method on the returned object, and any failure, including a
 * class not packaged in the build, is caught and only printed. The activity given to onCreate is
 * kept in a static field that willQuitGame later passes to several quit handlers, so onCreate must
 * run first. ADRewardADController is called directly at the end of almost every lifecycle method,
 * after the platform-specific branch. getSDKControllerInstance uses the same flags to choose one
 * ISDKMethod implementation.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.offerwall.ADRewardADController;
import com.misarel.happyfish.push.PushCtl;
import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.poseidon.MetaInfo;

import java.lang.reflect.Method;

public class AppActivity implements IAppActivityManager {
	private static final String TAG = "AppActivity";

	/**
	 * Static, so it is shared by every AppActivity instance and overwritten by each onCreate. It
	 * stays null until onCreate runs, and willQuitGame passes it unchecked to the OPPO, vivo,
	 * TikTok and Honor quit handlers.
	 */
	private static Activity mActivity = null;

	public void onCreate(final Activity activity) {
		mActivity = activity;// set mactivity
		// new Handler() binds to the calling thread's Looper and throws if that thread has none.
		// Because the Runnable below is queued rather than run, the Alipay and WeChat setup
		// happens after the rest of this method, that is after push, OAID, platform, ad and
		// certify setup.
		handler = new Handler();
		// post runnable , insure run after init func finish
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "AppActivity init");
				// getInstance is invoked with a null receiver, so it must be static. The payment
				// controller is set up only when the Alipay flag is on.
				if (StartupConfig.isSDKAlipayPayEnabled()) {
					try {
						Class<?> cls = Class.forName("com.misarel.happyfish.payment.GspPaymentController");
						Method method_getInstance = cls.getMethod("getInstance");
						Object object = method_getInstance.invoke(null);
						Method method = cls.getMethod("initGSP", Activity.class);
						method.invoke(object, activity);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}		
				
				// Runs whatever the flags are. In a build without this class, Class.forName throws
				// ClassNotFoundException, which is caught and printed, so startup carries on.
				try {
					Class<?> cls = Class.forName("com.misarel.happyfish.sdkweixin.SDKWeiXinController");
					Method method_getInstance = cls.getMethod("getInstance");
					Object object = method_getInstance.invoke(null);
					Method method = cls.getMethod("onCreate", Activity.class);
					method.invoke(object, activity);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		// A direct call, not reflection, so it runs at once and any exception it throws is not
		// caught here.
		PushCtl.getInstance().init(activity);
		
		// OAID setup is attempted on every start, with no flag check.
		try {
			Class<?> cls = Class.forName("com.misarel.happyfish.OAID.OAIDController");
			Method method_getInstance = cls.getMethod("getInstance");
			Object object = method_getInstance.invoke(null);
			Method method = cls.getMethod("initSDK", Activity.class);
			method.invoke(object, activity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The platform branches form one else-if chain, so only the first enabled flag in this
		// order does anything. For example, with both the OPPO and BBK flags on, only the OPPO
		// payment and SDK controllers are initialized. Each call in a branch has its own try, so
		// if payment init fails, the SDK onCreate still runs.
		if (StartupConfig.isSDKOppoEnabled()) {
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.OppoPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkoppo.SDKOPPOController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKBBKEnabled()){

			// Unlike the OPPO branch, here the SDK controller's onCreate runs before the payment
			// controller's init.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkvivo.SDKVivoController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.VivoPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKSamsungEnabled()){
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.SamsungPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKHuaweiEnabled()){
			// init gets the Application from MainApplicationWrapper plus true, and connect gets
			// the activity. Both share one try, so if init or its lookup throws, connect is
			// skipped.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.HuaWeiController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Application.class, boolean.class);
				method.invoke(object, MainApplicationWrapper.application, true);
				Method method1 = cls.getMethod("connect",  Activity.class);
				method1.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (StartupConfig.isSDKYYEnabled()) {
			// Under the YY flag this loads the sdkaoe controller's onCreate.
			// getSDKControllerInstance loads a different class under the same flag.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkaoe.SDKAoeController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKBaiDuEnabled()){
			// Only the Baidu onCreate hook runs here; the Baidu initSDK call happens later, in
			// onCreateWhenSplashing.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKTikTokEnabled()){
			// As with OPPO, the payment controller's init runs first, then the SDK controller's
			// onCreate, each in its own try.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.TikTokPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdktiktok.SDKTikTokController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKHonorEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.HonorPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkhonor.SDKHonorController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object,activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKBilibiliEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.payment.BilibiliPayController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("init", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkbilibili.SDKBilibiliController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onCreate", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKTapTapEnabled()) {
			// TapTap is initialized with the Application object rather than the activity, and gets
			// no onCreate call.
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdktaptap.SDKTaptapController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("initSdk", Application.class);
				method.invoke(object, MainApplicationWrapper.application);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		 // Runs for every configuration, after whichever platform branch was taken.
		 ADRewardADController.getInstance().onCreate(activity);
		 
		 try
		 {
			 // Certification setup comes last in the synchronous part of onCreate.
			 // onActivityResult looks up the same proxy again to hand it results.
			 Class<?> cls = Class.forName("com.misarel.happyfish.certify.ICertifyManagerProxy");
			 Method method = cls.getMethod("getInstance");
			 Object object = method.invoke(null);
			 Method method2 = cls.getMethod("init", Activity.class);
			 method2.invoke(object, activity);
		 }
		 catch(Exception ex)
		 {
			 ex.printStackTrace();
		 }
	}

	/**
	 * Second-stage startup, separate from onCreate. The 360 branch is left empty on purpose, and
	 * being first in the chain it also keeps the Baidu branch from running when both flags are on.
	 */
	public void onCreateWhenSplashing(final Activity activity) {

		if(StartupConfig.isSDK360Enabled()){
			// 360不在viewContainer初始化
		} else if (StartupConfig.isSDKBaiDuEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("initSDK", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Ad setup for the splash stage runs for every configuration.
		ADRewardADController.getInstance().onCreateWhenSplashing(activity);

		if (StartupConfig.isSDKCNEnabled()) {
			// Starts a background thread and returns at once, so the Google ID may not be set in
			// MetaInfo yet when this method returns.
			genGoogleId(activity);
		}
	}

	/**
	 * The ad controller sees the result first, then the certification proxy gets the same three
	 * values. Both always receive it, because neither call can stop the other.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		ADRewardADController.getInstance().onActivityResult(requestCode, resultCode, data);
		try {
			Class<?> cls = Class.forName("com.misarel.happyfish.certify.ICertifyManagerProxy");
			Method method = cls.getMethod("getInstance");
			Object object = method.invoke(null);
			Method method2 = cls.getMethod("onActivityResult", int.class, int.class, Intent.class);
			method2.invoke(object, requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onUpdate() {
	}

	/**
	 * Tapjoy's onActivityStart is static, hence the null receiver, and it is called only when the
	 * CN flag is on. onStop calls the matching onActivityStop.
	 */
	public void onStart(final Activity activity) {
		if (StartupConfig.isSDKCNEnabled()) {
			try{
				final Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
				final Method onActivityStart = tapjoyClass.getMethod("onActivityStart", Activity.class);
				onActivityStart.invoke(null, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ADRewardADController.getInstance().onStart(activity);
	}

	public void onStop(final Activity activity) {
        // An exclusive chain. With the 91 flag on, the Tapjoy stop and the Huawei certify onStop
        // are skipped even if their flags are on. The 91 stop takes no activity argument.
        if (StartupConfig.isSDK91Enabled()) {
            try {
                Class<?> cls = Class.forName("com.misarel.happyfish.sdk.nd91.SDKNd91Controller");
                Method method_getInstance = cls.getMethod("getInstance");
                Object object = method_getInstance.invoke(null);
                Method method = cls.getMethod("stop");
                method.invoke(object);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (StartupConfig.isSDKCNEnabled()) {
			try{
				final Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
				final Method onActivityStop = tapjoyClass.getMethod("onActivityStop", Activity.class);
				onActivityStop.invoke(null, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDKHuaweiEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.certify.HuaweiCertifyController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onStop", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
        // Ad onStop runs after the SDK branch, whichever one was taken.
        ADRewardADController.getInstance().onStop(activity);
	}

	public void onPause(final Activity activity) {
		// Baidu takes priority over Huawei; only one of the two pause hooks runs.
		if (StartupConfig.isSDKBaiDuEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onPause",  Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDKHuaweiEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.certify.HuaweiCertifyController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onPause", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		
		ADRewardADController.getInstance().onPause(activity);
	}

	public void onResume(final Activity activity) {
        // Same order as onStop: 91 first, then Baidu, then Huawei certification. The 91 resume is
        // a no-argument instance call.
        if (StartupConfig.isSDK91Enabled()) {
            try {
                Class<?> cls = Class.forName("com.misarel.happyfish.sdk.nd91.SDKNd91Controller");
                Method method_getInstance = cls.getMethod("getInstance");
                Object object = method_getInstance.invoke(null);
                Method method = cls.getMethod("resume");
                method.invoke(object);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (StartupConfig.isSDKBaiDuEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onResume",  Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDKHuaweiEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.certify.HuaweiCertifyController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onResume", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
        ADRewardADController.getInstance().onResume(activity);
	}

	public void onDestroy(final Activity activity) {
		// Only one SDK teardown runs, chosen in the order Tencent Jingpin, 91, 360, Baidu.
		if (StartupConfig.isSDKTencentJingpinEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkMsdk.SDKTencentJingpinController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onDestroy", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDK91Enabled()) {
            // quitGame is invoked with a null receiver, so this works only if it is static on the
            // 91 controller. Otherwise invoke throws and the exception is printed.
            try {
                Class<?> cls = Class.forName("com.misarel.happyfish.sdk.nd91.SDKNd91Controller");
                Method method = cls.getMethod("quitGame");
                method.invoke(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (StartupConfig.isSDK360Enabled()) {
            // QHStatDo.OnExit is also called statically, with no instance lookup.
            try {
                Class<?> cls = Class.forName("com.qihoo.stat.QHStatDo");
                Method method = cls.getMethod("OnExit");
                method.invoke(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (StartupConfig.isSDKBaiDuEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("onDestroy", Activity.class);
				method.invoke(object, activity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
        ADRewardADController.getInstance().onDestroy(activity);
	}

	/**
	 * Set only in onCreate and used there for one post. Unlike mActivity, it is per instance.
	 */
	private Handler handler = null;

	/**
	 * Returns the single login and SDK controller for the current flags. The 360 check is a
	 * separate if rather than part of the chain, so if its lookup fails the code falls through to
	 * the later checks. A failed lookup inside the chain leaves the chain and reaches the final
	 * getMultiPlatformCtl. For example, if the Tencent Jingpin flag is on but that class is
	 * absent, the result is the multi-platform controller, or null if that lookup fails too.
	 * Callers must handle null.
	 */
	public ISDKMethod getSDKControllerInstance() {
		if (StartupConfig.isSDK360Enabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdk360.SDK360Controller");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (StartupConfig.isSDKTencentJingpinEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkMsdk.SDKTencentJingpinController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDK91Enabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdk.nd91.SDKNd91Controller");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDKxiaomiEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdk.Mi.SDKMiController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (StartupConfig.isSDKYYEnabled()){
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkyy.SDKYYController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				return (ISDKMethod) object;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (StartupConfig.isSDKHuaweiEnabled()) {
			// Huawei builds use the multi-platform controller, the same one that is the default at
			// the end.
			return getMultiPlatformCtl();
		} else if (StartupConfig.isSDKUCEnabled()) {
			// For UC, the result is the Weibo controller only when the Weibo flag is also on;
			// otherwise it is null with no lookup at all.
			if(StartupConfig.isSDKWeiBoEnabled()){
				return getWeiboController();
			}else {
				return null;
			}
		} else if (StartupConfig.isSDKCMGAMEEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkcmgame.SDKCMGameController");
			    Method method_getInstance = cls.getMethod("getInstance");
			    Object object = method_getInstance.invoke(null);
			    return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if (StartupConfig.isSDKWanDouJiaEnabled()) {
			try {
				// The WanDouJia flag maps to the WeChat login controller class, the same class
				// used under CN with the WeiXin flag.
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkweixin.SDKWeinXinLoginController");
			    Method method_getInstance = cls.getMethod("getInstance");
			    Object object = method_getInstance.invoke(null);
			    return (ISDKMethod) object;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (StartupConfig.isSDKCNEnabled()) {
			// Within CN, the WXWB flag wins over WeiXin. If neither is on, or the WeChat lookup
			// throws, the code ends at the Weibo controller below. For example, CN on, WXWB off,
			// WeiXin on, with the login class absent, gives the Weibo controller.
			if (StartupConfig.isSDKWXWBEnabled()) {
				return getMultiPlatformCtl();
			}else if (StartupConfig.isSDKWeiXinEnabled()) {
				try {
					Class<?> cls = Class.forName("com.misarel.happyfish.sdkweixin.SDKWeinXinLoginController");
					Method method_getInstance = cls.getMethod("getInstance");
					Object object = method_getInstance.invoke(null);
					return (ISDKMethod) object;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return getWeiboController();
		}
		return getMultiPlatformCtl();
	}

	/**
	 * Returns null on any failure, including a ClassCastException when the instance does not
	 * implement ISDKMethod.
	 */
	private static ISDKMethod getWeiboController() {
		try {
			Class<?> cls = Class.forName("com.misarel.happyfish.sdkweibo.SDKWeiboController");
			Method method_getInstance = cls.getMethod("getInstance");
			Object object = method_getInstance.invoke(null);
			return (ISDKMethod) object;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup pattern as getWeiboController; the null it returns on failure can end up as
	 * getSDKControllerInstance's result.
	 */
	private static ISDKMethod getMultiPlatformCtl() {
		try {
			Class<?> cls = Class.forName("com.misarel.happyfish.sdkwxwb.SDKMultiPlatformCtl");
			Method method_getInstance = cls.getMethod("getInstance");
			Object object = method_getInstance.invoke(null);
			return (ISDKMethod) object;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the quit request to one SDK, chosen by flag order. Tencent Jingpin, 360 and Baidu get
	 * quitType as it is. OPPO, vivo, TikTok and Honor get the stored activity instead. EGame and
	 * 91 act only when quitType is 0. The empty CMGAME branch still stops the later branches from
	 * running.
	 */
	public void willQuitGame(int quitType) {
		if (StartupConfig.isSDKTencentJingpinEnabled()) {
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkMsdk.SDKTencentJingpinController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuitGame", Integer.TYPE);
				method.invoke(object, quitType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (StartupConfig.isSDKCMGAMEEnabled()){

		} else if (StartupConfig.isSDKOppoEnabled()){
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkoppo.SDKOPPOController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				// getMethod matches this name string exactly, so it has to stay identical to the
				// method declared on the OPPO controller, or the lookup throws
				// NoSuchMethodException.
				Method method = cls.getMethod("wiilQuit", Activity.class);
				method.invoke(object, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (StartupConfig.isSDKEGameEnabled()) {
			// Any quitType other than 0 does nothing for EGame. quiteGame is called statically,
			// with no instance lookup.
			if (quitType == 0) {
				try{
					Class<?> cls = Class.forName("com.misarel.happyfish.payment.EGameControllerExt");
					Method method_quiteGame = cls.getMethod("quiteGame");
					method_quiteGame.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (StartupConfig.isSDK91Enabled()) {
			// Unlike onDestroy's call to the same static method, this one runs only when quitType
			// is 0.
			if (quitType == 0) {
				try{
					Class<?> cls = Class.forName("com.misarel.happyfish.sdk.nd91.SDKNd91Controller");
					Method method_quiteGame = cls.getMethod("quitGame");
					method_quiteGame.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (StartupConfig.isSDK360Enabled()) {
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdk360.SDK360Controller");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuitGame", Integer.TYPE);
				method.invoke(object, quitType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(StartupConfig.isSDKBaiDuEnabled()){
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkduoku.SDKBaiDuController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuitGame", Integer.TYPE);
				method.invoke(object, quitType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (StartupConfig.isSDKBBKEnabled()){
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkvivo.SDKVivoController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuit", Activity.class);
				method.invoke(object, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKTikTokEnabled()) {
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdktiktok.SDKTikTokController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuit", Activity.class);
				method.invoke(object, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(StartupConfig.isSDKHonorEnabled()) {
			try{
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkhonor.SDKHonorController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				Method method = cls.getMethod("willQuitGame", Activity.class);
				method.invoke(object, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true with no check.
	 */
	public static boolean isCanAccessHuaWeiSdk() {
		return true;
	}

	public static void openBaiduTieba() {
	}
	
    /**
     * Returning false means no key event is ever consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        return false;
    }

    /**
     * Returns true only when the ad controller reports that it consumed the back press; otherwise
     * the caller handles it.
     */
    public boolean onBackPressed() {
    	if(ADRewardADController.getInstance().onBackPressed())
    		return true;
    	return false;
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	// Only the Tencent Jingpin controller receives new intents; every other configuration
    	// ignores them.
    	if (StartupConfig.isSDKTencentJingpinEnabled()) {
			try {
				Class<?> cls = Class.forName("com.misarel.happyfish.sdkMsdk.SDKTencentJingpinController");
				Method method_getInstance = cls.getMethod("getInstance");
				Object object = method_getInstance.invoke(null);
				final Method method2 = cls.getMethod("onNewIntent", Intent.class);
				method2.invoke(object, intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }

    private void genGoogleId(final Context context) {
		// Reads the advertising id on a worker thread and stores it in MetaInfo
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
					// getAdvertisingIdInfo blocks and throws IllegalStateException on the main
					// thread, which is why this runs on the new thread. It is given the
					// application context rather than the activity.
					Object info = getAdvertisingIdInfo.invoke(null, context.getApplicationContext());

					Class<?> advertisingIdInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
					Method getId = advertisingIdInfo.getMethod("getId");
					String advertId = (String) getId.invoke(info);
					Log.d(TAG, "AppActivity setGoogleId:" + advertId);
					// Written from the worker thread, so other code reading MetaInfo right after
					// onCreateWhenSplashing may not see the ID yet.
					MetaInfo.setGoogleId(advertId);
				} catch (Exception e) {
					// Any failure, such as Play Services classes not packaged or the ID lookup
					// throwing, is only printed, and MetaInfo is left unchanged.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
