/*
 * Billing hooks for application attach, activity init and a later slow init, as forwarded by
 * CNMMManagerProxy.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.app.Application;

public interface ICNMMManager {
	public void init( Activity activity );
	public void attachBaseContext( Application app );
	public void initSlow( Activity activity );
}
