/*
 * Schedules, cancels and gates local notifications, with static entry points that post their work
 * onto the UI or GL thread of ApplicationActivity.mActivity, so that activity must exist when they
 * are called. A lazily created singleton holds the context, a cached permission flag and two
 * SharedPreferences helpers: one stores on/off switches per sequence and per type, the other
 * stores a daily count and a cooldown. init must run first, because switchManager and limitManager
 * stay null until it does. Scheduling goes from addNotification through the permission and switch
 * checks to sendAlarmNotification. sendAlarmNotification reads the hour window from native config,
 * moves the fire time into that window and sets an RTC_WAKEUP alarm, whose broadcast reaches
 * AlarmReceiver.
 */
package com.misarel.happyfish.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.update.UpdateUtils;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.DCProcessor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LocalNotificationManager
{
	public static final String TAG = "Notification";

	/**
	 * The cancel sweep covers 0 through MAX_NOTIFICATIONS_SUPPORT + 4, that is 0 to 14.
	 */
	private static final int MAX_NOTIFICATIONS_SUPPORT = 10;

	/**
	 * Created on the first getInstance call and then shared by every static entry point.
	 */
	static LocalNotificationManager instance = null;
	private Context context = null;
	private NotificationSwitchManager switchManager = null;
	private NotificationDailyLimitManager limitManager = null;
	/**
	 * Refreshed in init, onResume and hasNotificationPermission; read by canPushNotification and
	 * notifyCheckSetPush.
	 */
	private boolean hasPermission = false;
	private boolean isInit = false;

	/**
	 * Hour bounds of the delivery window; updateTimeWindow overwrites them before each alarm is
	 * scheduled.
	 */
	private static int ALERTTIMEMIN = 9; // 默认的最小时间为9点
	private static int ALERTTIMEMAX = 21; // 默认的最大时间为21点

	public static LocalNotificationManager getInstance() {
		if (instance == null) {
			instance = new LocalNotificationManager();
		}
		return instance;
	}

	public void init(Context context) {
		Log.d(TAG, "LocalNotificationManager init " + isInit);
		// Later calls return here, so the first context passed is kept for the life of the
		// process.
		if (isInit) {
			return;
		}
		this.context = context;
		hasPermission = UpdateUtils.hasNotificationPermission(context);
		switchManager = new NotificationSwitchManager(context);
		limitManager = new NotificationDailyLimitManager(context);
		Notifier.checkCreateChannel(context);

		isInit = true;
	}

	public boolean isInGame() {
		return ApplicationActivity.mActivity != null;
	}

	/**
	 * Native code is told only when the permission flipped; false to true sends 1, and an
	 * unchanged state sends nothing.
	 */
	public void onResume() {
		Log.d(TAG, "LocalNotificationManager onResume");
		boolean lastHasPermission = hasPermission;
		hasPermission = UpdateUtils.hasNotificationPermission(context);
		if (lastHasPermission != hasPermission) {
			notifyChangePermission(hasPermission ? 1 : 0);
		}
	}

	/**
	 * The native checkSetPush is skipped when permission is cached as denied.
	 */
	public void onStop() {
		Log.d(TAG, "LocalNotificationManager onStop");
		notifyCheckSetPush();
	}

	/**
	 * Calls sendAlarmNotification directly with a 10 second delay, sequence 1 and request code 11,
	 * so the permission and switch checks of addNotification do not apply.
	 */
	public static void testSendNotification() {
		LocalNotification notification = new LocalNotification("开心水族箱",
																"(这是一个测试通知)亲爱的主人，我们饿了亲爱的主人,我们饿了亲爱的主人,"
																		+ "我们饿了亲爱的主人",
																10, // 触发时间
																1, // 序号
																"0" // 角色Id
		);
		sendAlarmNotification(notification, 11);
	}

	/**
	 * The switch for the sequence and the switch for the type that sequence maps to must both be
	 * on. Either one stored as false blocks the push, and a switch never written reads as on.
	 */
	private boolean isOpenPushNotification(int notifyseqNum) {
		Log.d(TAG, "isOpenPushNotification seqNum start " + notifyseqNum);

		boolean isPushOn = switchManager.isSwitchOnBySequence(notifyseqNum);
		if (isPushOn == false) {
			return false;
		}

		PushNotificationSwitchType pType = PushNotificationUtils.getSwitchTypeBySeqNum(notifyseqNum);
		boolean isTypePushOn = switchManager.isSwitchOnByType(pType.value);
		if (isTypePushOn == false) {
			return false;
		}
		Log.d(TAG, "isOpenPushNotification seqNum end " + notifyseqNum);

		return true;
	}

	// 插入通知前的检查 返回false表示不可以发起通知
	private boolean canPushNotification(int notifyseqNum) {
		Log.d(TAG, "canPushNotification seqNum start " + notifyseqNum);

		if (!hasPermission) {
			return false;
		}

		if (!this.isOpenPushNotification(notifyseqNum)) {
			return false;
		}

		Log.d(TAG, "canPushNotification seqNum end " + notifyseqNum);

		return true;
	}

	/**
	 * Only schedules the alarm; the daily limit and cooldown are applied later in Notifier when
	 * the alarm fires, so a scheduled alarm can still be held back. notifySeq serves as both the
	 * request code and the sequence extra, so scheduling the same sequence again replaces its
	 * pending alarm.
	 */
	private void addNotification(int notifySeq, String content, int cdInSec, String userId) {
		Log.d(TAG, "addNotification seqNum " + notifySeq + " content " + content + " cd " + cdInSec);
		if (!canPushNotification(notifySeq)) {
			return;
		}

		String title = context.getString(R.string.app_name);
		sendAlarmNotification(new LocalNotification(title, content, cdInSec, notifySeq, userId), notifySeq);

		// The tracking event is sent once the checks pass, even if am.set threw inside
		// sendAlarmNotification.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("t0", "" + notifySeq);
		eventParams.put("_user_id", userId);
		DCProcessor.sendDCForJava("pushMSG", "recordAND", eventParams);
	}

	/**
	 * Builds an intent that matches the scheduled one (extras do not count when intents are
	 * matched) and uses FLAG_NO_CREATE to look up the existing PendingIntent by request code; null
	 * means nothing is scheduled, so nothing is cancelled.
	 */
	private void _removeNotification(int notifyseqNum) {
		Log.d(TAG, "_removeNotification seqNum start " + notifyseqNum);
		Activity activity = ApplicationActivity.mActivity;
		Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
		PendingIntent pendingIntent =
				PendingIntent.getBroadcast(activity, notifyseqNum, alarmIntent,
										   PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		if (pendingIntent != null) {
			AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
			Log.d(TAG, "_removeNotification seqNum success " + notifyseqNum);
		}
	}

	/**
	 * Cancels request codes 0 to 14 and 101 to 103; an alarm scheduled under any other code is
	 * left in place.
	 */
	private void _removeAllNotification() {
		for (int i = 0; i < MAX_NOTIFICATIONS_SUPPORT + 5; i++) {
			_removeNotification(i);
		}
		for (int i = 101; i < 104; i++) {
			_removeNotification(i);
		}
	}

	/**
	 * Notifier calls this at delivery time: permission and switches are checked first, then the
	 * daily count and cooldown.
	 */
	public boolean canSendNotification(int requestCode) {
		if (!canPushNotification(requestCode)) {
			return false;
		}
		return limitManager.canSendNotification();
	}

	/**
	 * Notifier calls this right after canSendNotification returns true and before it posts.
	 */
	public void recordNotificationSent() {
		limitManager.recordNotificationSent();
	}

	/**
	 * Native hooks: checkSetPush and onChangePermission notify the native side, and
	 * getConfigString returns the window text that updateTimeWindow parses.
	 */
	public static native void checkSetPush();

	public static native void onChangePermission(int permission);

	public static native String getConfigString();

	/**
	 * open equal to 1 means on and any other value means off; the write runs on the UI thread of
	 * mActivity.
	 */
	public static void setNotifySeqNumSwitch(final int notifySeq, final int open) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().switchManager.setSwitchBySequence(notifySeq, open == 1);
			}
		});
	}

	public static void setNotifyTypeSwitch(final int notifyType, final int open) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().switchManager.setSwitchByType(notifyType, open == 1);
			}
		});
	}

	/**
	 * cdWait is in seconds; for example 3600 is stored as 3,600,000 ms.
	 */
	public static void updateLimit(final int dayLimit, final int cdWait) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().limitManager.setMaxCountPerDay(dayLimit);
				LocalNotificationManager.getInstance().limitManager.setCooldownMillis(cdWait * 1000);
			}
		});
	}

	/**
	 * Called off the UI thread, the refresh is only posted, so the value returned is the one
	 * cached before it runs; called on the UI thread, runOnUiThread runs the refresh at once.
	 */
	public static boolean hasNotificationPermission() {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().hasPermission =
						UpdateUtils.hasNotificationPermission(LocalNotificationManager.getInstance().context);
			}
		});
		return LocalNotificationManager.getInstance().hasPermission;
	}

	/**
	 * delay comes first here and is passed on as cdInSec, a different parameter order from the
	 * private overload.
	 */
	public static void addNotification(final int delay, final int notifyseqNum, final String content,
									   final String userId) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().addNotification(notifyseqNum, content, delay, userId);
			}
		});
	}

	public static void removeNotification(final int notifyseqNum) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance()._removeNotification(notifyseqNum);
			}
		});
	}

	public static void removeAllNotification() {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance()._removeAllNotification();
			}
		});
	}

	/**
	 * The native callback runs on the GL thread, not on the UI thread that the switch setters use.
	 */
	public static void notifyChangePermission(final int hasPermission) {
		ApplicationActivity.mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.onChangePermission(hasPermission);
			}
		});
	}

	public static void notifyCheckSetPush() {
		if (!LocalNotificationManager.getInstance().hasPermission) {
			return;
		}
		LocalNotificationManager.checkSetPush();
	}

	// 清除所有本地推送通知以及每日上限信息
	private void clearLimitAndNotification() {
		// limitManager.clear wipes its whole prefs file, so the stored maximum and cooldown also
		// fall back to their defaults along with the count and last time.
		_removeAllNotification();
		limitManager.clear();
	}

	// 在GL线程中清除限制与通知
	public static void clearLimit() {
		ApplicationActivity.mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				LocalNotificationManager.getInstance().clearLimitAndNotification();
			}
		});
	}

	// 从C++侧获取时间
	private static void updateTimeWindow() {
		// Expects text such as "8:00-22:30"; only the hour before each colon is used, so that
		// example sets ALERTTIMEMIN to 8 and ALERTTIMEMAX to 22.
		String time = getConfigString();
		if (time == null || time == "") {
			return;
		}
		LogUtils.log("Notification time set alarm: " + time);

		// Anything but exactly two parts leaves both bounds unchanged; a non-numeric hour makes
		// parseInt throw NumberFormatException out through sendAlarmNotification.
		String[] result = time.split("-");
		if (result == null || result.length != 2) {
			return;
		}

		// If the maximum fails to parse after the minimum was stored, the new minimum is left
		// paired with the old maximum.
		String min = result[0];
		if (min != null && min != "") {
			String minh = min.split(":")[0];
			ALERTTIMEMIN = Integer.parseInt(minh);
			LogUtils.log("Notification time set alarm: " + ALERTTIMEMIN);
		}

		String max = result[1];
		if (max != null && max != "") {
			String maxh = max.split(":")[0];
			ALERTTIMEMAX = Integer.parseInt(maxh);
			LogUtils.log("Notification time set alarm: " + ALERTTIMEMAX);
		}
	}

	private static void sendAlarmNotification(LocalNotification alarmNotification, int requestCode) {
		LogUtils.log("sendAlarmNotification: requestCode" + requestCode);

		// The window is read again before each alarm, so a config change applies to the next one
		// scheduled.
		updateTimeWindow(); // 从C++侧获取时间

		Activity activity = ApplicationActivity.mActivity;

		Calendar calendar = Calendar.getInstance();

		// The fire time starts at now plus the delay in seconds, for example now plus 10 s, before
		// it is moved into the window.
		calendar.add(Calendar.SECOND, alarmNotification.getSecond());

		// Priority is looked up by the request code, which equals the sequence number for every
		// caller except testSendNotification.
		int pushPriority = PushNotificationUtils.getPriorityByValue(requestCode);

		// 调整时间到通知窗口
		calendar =
				PushNotificationUtils.adjustToNotificationWindow(calendar, ALERTTIMEMIN, ALERTTIMEMAX, pushPriority);

		Intent alarmIntent = new Intent(activity, AlarmReceiver.class);
		alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_TITLE, alarmNotification.getTitle());
		alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_CONTENT, alarmNotification.getContent());
		alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_SEQ_NUM, alarmNotification.getSeqNum());
		alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_USER_ID, alarmNotification.getUserId());
		// Lets the broadcast reach AlarmReceiver even while the package is in the stopped state.
		alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		// FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code, so the new
		// extras are used and the earlier alarm for that code is superseded.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, alarmIntent,
																 PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		try {
			// set is inexact on recent Android versions, so delivery can come later than the
			// computed time; a failure is logged and not rethrown.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
			BuglyManager.Logger.e("LocalNotificationManager", e.getMessage(), e);
		}
	}
}
