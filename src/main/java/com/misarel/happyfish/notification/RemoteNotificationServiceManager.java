/*
 * Starts the app's remote notification service with an implicit intent action, pinned to this
 * app's package through the shared static activity.
 */
package com.misarel.happyfish.notification;

import android.content.Intent;

import com.misarel.happyfish.ApplicationActivity;

public class RemoteNotificationServiceManager {
	public static void startService() {
		Intent intent = new Intent("com.misarel.happyfish.notification.REMOTE_SERVICE");
		intent.setPackage(ApplicationActivity.mActivity.getPackageName());
		ApplicationActivity.mActivity.startService(intent);
	}
}
