/*
 * Forwards ICNMMManager calls to an implementation that is loaded by reflection when the startup
 * config enables it. Every call does nothing when that config is off, when loading fails, or after
 * clean() has run. The single instance is created lazily on the first getInstance() call.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.Application;

import com.misarel.happyfish.config.StartupConfig;

import java.lang.reflect.Method;

public class CMGameManagerProxy implements ICNMMManager {

	private static CMGameManagerProxy instance = null;
	private ICNMMManager inner = null;
	private Activity mActivity = null;
	private CMGameManagerProxy() {
		if (StartupConfig.isSDKCMGAMEPayEnabled()) {
			try {
				Class<?> c = Class
						.forName("com.misarel.happyfish.payment.CMGameController");
				Method m = c.getMethod("getInstance");
				inner = (ICNMMManager) m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
				inner = null;
			}
		}
	}

	public static CMGameManagerProxy getInstance() {
		if (instance == null) {
			instance = new CMGameManagerProxy();
		}
		return instance;
	}

	public void clean(){
		inner = null;
	}

	@Override
	public void init(Activity activity){
		if(inner != null){
			mActivity = activity;
			inner.init(activity);
		}
	}

	@Override
	public void initSlow(Activity activity){
		if(inner != null){
			// Passes the activity saved by init(), not the argument, which lets tryInitSlow() pass
			// null; before init() this forwards null.
			inner.initSlow(mActivity);
		}
	}

	private boolean attachBaseContextCalled = false;

	@Override
	public void attachBaseContext(Application app){
		// Only the first call forwards, even if inner was null at that time.
		if (attachBaseContextCalled) {
			return;
		}
		attachBaseContextCalled = true;

		if(inner != null){
			inner.attachBaseContext(app);
		}
	}

	public static void tryInitSlow() {
		CMGameManagerProxy.getInstance().initSlow(null);
	}

}
