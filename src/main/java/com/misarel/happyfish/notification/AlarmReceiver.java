/*
 * Receives the broadcast that LocalNotificationManager schedules through AlarmManager and turns it
 * into a visible notification. It first runs init on the LocalNotificationManager singleton, which
 * returns at once after its first run, so the permission, switch and limit checks that Notifier
 * makes have their state even if nothing else has initialized them. It shows nothing while the
 * game activity is alive; otherwise it reads the extras under the keys declared here and hands
 * them to Notifier.
 */
package com.misarel.happyfish.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.utils.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * These keys are shared with LocalNotificationManager.sendAlarmNotification, which writes them
	 * into the alarm intent; renaming one on only one side loses that value.
	 */
	public static final String NOTIFICATION_TITLE = "notificationTitle";
	public static final String NOTIFICATION_CONTENT = "notificationContent";
	public static final String NOTIFICATION_SEQ_NUM = "notificationSeqNum";
	public static final String NOTIFICATION_USER_ID = "notificationUserId";

	@Override
	public void onReceive(Context context, Intent alarmIntent) {
		Log.e("AlarmReceiver",
			  ">>>> onReceive TRIGGERED - " + System.currentTimeMillis() + ", " + "thread=" + Thread.currentThread()
				  .getName());
		Log.d("AlarmReceiver", "" + context);
		LogUtils.log("alarm received!!!!");
		LocalNotificationManager.getInstance().init(context);
		// While ApplicationActivity.mActivity is non-null the alarm is dropped, not put off until
		// later.
		if (LocalNotificationManager.getInstance().isInGame()) {
			LogUtils.log("alarm received!!!! is in game");
			return;
		}
		Notifier notifier = new Notifier(context);
		LogUtils.log("title: " + alarmIntent.getExtras().getString(NOTIFICATION_TITLE) +
							 " content: " + alarmIntent.getExtras().getString(NOTIFICATION_CONTENT));
		// Each extra is read in its own try block, so one failed read does not stop the others;
		// the defaults remain only if the read throws, since a missing string key reads as null
		// and a missing int as 0.
		int notificationSeqNum = 0;
		try {
			notificationSeqNum = alarmIntent.getExtras().getInt(NOTIFICATION_SEQ_NUM);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String notificationUserId = "0";
		try {
			notificationUserId = alarmIntent.getExtras().getString(NOTIFICATION_USER_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String notificationTitle = "";
		try {
			notificationTitle = alarmIntent.getExtras().getString(NOTIFICATION_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String notificationContent = "";
		try {
			notificationContent = alarmIntent.getExtras().getString(NOTIFICATION_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The id, API key and URI are passed empty because the alarm carries none of them;
		// Notifier uses the sequence number as the PendingIntent request code and the notification
		// id.
		notifier.notify("",
						"", notificationUserId, notificationSeqNum, notificationTitle, notificationContent, "");

		Log.d("AlarmReceiver", "onReceive end");
	}
}
