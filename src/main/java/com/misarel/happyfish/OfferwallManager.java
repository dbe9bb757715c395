/*
 * Singleton that picks offerwall controllers by reflection according to the startup config, then
 * fans out init, user-id and display calls to each of them. The Facebook branch registers none,
 * Kakao registers two, and SDKCN registers one. gameUserId holds the last id passed to
 * initWithUserId and is empty before that.
 */
package com.misarel.happyfish;

import android.app.Activity;

import com.misarel.happyfish.config.StartupConfig;

import java.util.ArrayList;

public class OfferwallManager {
	private static OfferwallManager instance;

	public static OfferwallManager getInstance() {
		if (instance == null) {
			instance = new OfferwallManager();
		}
		return instance;
	}

	/**
	 * Field initializers run before this body, so offerwallProxys already exists here. If a
	 * reflective load fails, the exception is printed and the list keeps whatever was added before
	 * it.
	 */
	private OfferwallManager() {
		try {
			if (StartupConfig.isFacebookEnabled()) {
			} else if (StartupConfig.isKakaoEnabled()) {
				offerwallProxys.add((IAdController) Class.forName("com.misarel.happyfish.offerwall.ADTapjoyController").newInstance());
				offerwallProxys.add((IAdController) Class.forName("com.misarel.happyfish.offerwall.ADPopcornController").newInstance());
			} else if(StartupConfig.isSDKCNEnabled()){
				offerwallProxys.add((IAdController) Class.forName("com.misarel.happyfish.offerwall.ADTapjoyController").newInstance());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public static native void nativeCallOfferWallRes(boolean isCallSuccess);

	private ArrayList<IAdController> offerwallProxys = new ArrayList<IAdController>();
	private String gameUserId = "";
	
	public String getName(){
		return null;
	}
	
	public String getGameUserId(){
		return gameUserId;
	}

	public void initWhenApplicationActivity(Activity context) {
		for (int i=0; i<offerwallProxys.size(); ++i) {
			offerwallProxys.get(i).initWhenApplicationActivity(context);
		}
	}

	public void initWhenSplashingActivity(Activity context) {
		for (int i=0; i<offerwallProxys.size(); ++i) {
			offerwallProxys.get(i).initWhenSplashingActivity(context);
		}
	}
	
	/**
	 * Matches by substring: a controller is called when its getName() occurs anywhere in
	 * offerwallName. For example, "X" matches "X_daily", and several controllers can match one
	 * name.
	 */
	public void callOfferwall(String offerwallName) {
		for (int i=0; i<offerwallProxys.size(); ++i) {
			if (offerwallName.contains(offerwallProxys.get(i).getName())) {
				offerwallProxys.get(i).callOfferwall(offerwallName);
			}			
		}
	}
	
	public void initWithUserId(String userId) {
		gameUserId = userId;
		for (int i=0; i<offerwallProxys.size(); ++i) {
			offerwallProxys.get(i).initWithUserId(userId);
		}
	}
}
