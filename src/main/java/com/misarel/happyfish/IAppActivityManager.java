/*
 * Contract for an object that receives the main activity's lifecycle, key, intent and result
 * callbacks, a per-update tick and a quit notice. It also supplies the SDK controller.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.misarel.happyfish.sdk.ISDKMethod;

public interface IAppActivityManager {
	
	public void willQuitGame(int quitType);
	public boolean onBackPressed();
	public void onCreate(Activity activity);
	public void onCreateWhenSplashing(Activity activity);
	public void onStart(Activity activity);
	public void onStop(Activity activity);
	public void onDestroy(Activity activity);
	public void onPause(Activity activity);
	public void onResume(Activity activity);
	public void onNewIntent(Intent intent);
	public void onActivityResult(int requestCode, int resultCode, Intent intent);
	public boolean onKeyDown(int keyCode, KeyEvent event);
	
	/**
	 * Takes no parameters, so implementations get no elapsed time from the caller.
	 */
	public void onUpdate();
	
	public ISDKMethod getSDKControllerInstance();
}
