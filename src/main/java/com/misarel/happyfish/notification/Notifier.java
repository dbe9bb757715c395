/*
 * Builds and posts the system notification when an alarm fires, after LocalNotificationManager
 * confirms that permission, switches, daily count and cooldown allow it. It makes sure a
 * high-importance channel exists on API 26 and above. It wraps a MainActivity launch intent,
 * carrying the notification fields, in a PendingIntent keyed by the sequence number, and posts
 * using that same number as the notification id. A tracking event with the sequence and user id is
 * then saved through PushNotificationUtils.
 */
package com.misarel.happyfish.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Notifier
{
	private static final Random random = new Random(System.currentTimeMillis());

	private Context context;
	private NotificationManager notificationManager;

	public Notifier(Context context) {
		this.context = context;
	}

	/**
	 * Called from LocalNotificationManager.init; creating a channel with an id that already exists
	 * does not add a second channel, so repeating it in notify does no harm.
	 */
	public static void checkCreateChannel(Context context) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = getDefaultNotificationChannel();
		createNotificationChannel(context, notificationManager, channelId);
	}

	public static String getDefaultNotificationChannel(){
		return "fishbowl";
	}
	public static void createNotificationChannel(Context context, NotificationManager notificationManager, String channelId) {
		// 创建 NotificationChannel（适用于 API 26 及更高版本）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // SDK >= 26
			// Importance, lights and the vibration pattern (wait 100 ms, vibrate 200 ms) apply
			// only when the channel is first created; for an existing id the system keeps the
			// user's settings.
			NotificationChannel channel =
					new NotificationChannel(channelId, context.getString(R.string.app_name),
											NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("This is game notification");
			channel.enableLights(true);
			channel.setLightColor(Color.RED); // 设置灯光颜色
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200}); // 设置震动模式
			channel.setShowBadge(false);

			notificationManager.createNotificationChannel(channel);
		}
	}


	public void notify(String notificationId, String notificationApiKey, String notificationUserId, int notificationSeqNum, String title,
							   String message, String uri) {
		LogUtils.log("notify()...");
		LogUtils.log("notificationId=" + notificationId);
		LogUtils.log("notificationApiKey=" + notificationApiKey);
		LogUtils.log("notificationSeqNum=" + notificationSeqNum);
		LogUtils.log("notificationTitle=" + title);
		LogUtils.log("notificationMessage=" + message);
		LogUtils.log("notificationUri=" + uri);
		// The check and the record both happen at delivery time, so alarms that were scheduled but
		// blocked do not count toward the daily limit.
		if(!LocalNotificationManager.getInstance().canSendNotification(notificationSeqNum)){
			LogUtils.log("notify can send false");
			return;
		}
		// The send is recorded before posting, so a failure while posting still uses up one of the
		// day's slots.
		LocalNotificationManager.getInstance().recordNotificationSent();
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra("NOTIFICATION_ID", notificationId);
		resultIntent.putExtra("NOTIFICATION_API_KEY", notificationApiKey);
		resultIntent.putExtra("NOTIFICATION_TITLE", title);
		resultIntent.putExtra("NOTIFICATION_MESSAGE", message);
		resultIntent.putExtra("NOTIFICATION_URI", uri);
		// NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP with
		// CLEAR_TOP reuses an existing MainActivity, which then gets these extras through
		// onNewIntent.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code is the sequence number and FLAG_UPDATE_CURRENT refreshes the extras, so
		// each sequence keeps a single tap intent holding the latest title and message.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationSeqNum, resultIntent,
																	  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		random.nextInt();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		String channelId = getDefaultNotificationChannel();
		createNotificationChannel(context, notificationManager, channelId);

		// 构建通知
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setLargeIcon(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.icon)).setSmallIcon(
				R.drawable.notification_icon)
				.setAutoCancel(true).setContentTitle(title).setContentText(message).setWhen(
				System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_HIGH); // 设置高优先级

		builder.setContentIntent(resultPendingIntent); // 点击通知时打开的 Activity

		// Using the sequence number as the id replaces a notification of the same sequence that is
		// still showing.
		notificationManager.notify(notificationSeqNum, builder.build());

		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("t0", "" + notificationSeqNum);
		eventParams.put("_user_id", notificationUserId);
		PushNotificationUtils.saveDC(context, eventParams);
	}
}
