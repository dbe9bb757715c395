/*
 * Contract for an ad provider, with setup hooks per activity and for the user id, plus an
 * offer-wall call.
 */
package com.misarel.happyfish;

import android.app.Activity;

public interface IAdController {
	// 名字
	public String getName();
	
	public void initWhenApplicationActivity(Activity activity);

	// 开始游戏闪屏页
	public void initWhenSplashingActivity(Activity activity);

	// 获取到了机器唯一标示
	public void initWithUserId(String userId);

	// 打开游戏中心
	public void callOfferwall(String productId);
}
