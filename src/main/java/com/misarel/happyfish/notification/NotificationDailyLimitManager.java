/*
 * Keeps a per-day notification count and the time of the last notification in SharedPreferences
 * and answers whether another one may be shown. The check, the record and getTodayCount each reset
 * the count and last time first when the stored yyyyMMdd date differs from today's local date. As
 * a result the limit restarts at midnight and the cooldown does not carry over from the day
 * before. The daily maximum and the cooldown are stored in the same file, default to 3 and 3 h 3
 * m, and are removed by clear().
 */
package com.misarel.happyfish.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationDailyLimitManager {
	private static final String PREF_NAME = "notification_daily_limit_prefs";
	private static final String KEY_COUNT = "limit_count";
	private static final String KEY_MAX_COUNT = "limit_max_count";
	private static final String KEY_CD_MILLIS = "limit_cd_millis";
	private static final String KEY_DATE = "limit_date";
	private static final String KEY_LAST_TIME = "limit_last_time";

	private static final int DEFAULT_MAX_COUNT = 3; // 默认每天3次
	/**
	 * 3 × 3,600,000 + 3 × 60,000 = 10,980,000 ms.
	 */
	private static final long DEFAULT_CD_MILLIS = 3 * 60 * 60 * 1000 + 3 * 60 * 1000; // 默认CD 3h 3m

	private SharedPreferences prefs;

	public NotificationDailyLimitManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// 设置每日次数上限
	public void setMaxCountPerDay(int count) {
		prefs.edit().putInt(KEY_MAX_COUNT, count).apply();
	}

	public int getMaxCountPerDay() {
		return prefs.getInt(KEY_MAX_COUNT, DEFAULT_MAX_COUNT);
	}

	// 设置冷却时间 (毫秒)
	public void setCooldownMillis(long millis) {
		prefs.edit().putLong(KEY_CD_MILLIS, millis).apply();
	}

	public long getCooldownMillis() {
		return prefs.getLong(KEY_CD_MILLIS, DEFAULT_CD_MILLIS);
	}

	// 检查是否可以发送（如果超过每日上限或冷却未结束，返回 false）
	public boolean canSendNotification() {
		checkAndResetIfNewDay();
		int count = prefs.getInt(KEY_COUNT, 0);
		long lastNotifyTime = prefs.getLong(KEY_LAST_TIME, 0);
		long now = System.currentTimeMillis();

		// 检查每日次数上限
		if (count >= getMaxCountPerDay()) {
			// With the default of 3, once three sends are recorded every further check that day
			// returns false.
			return false;
		}

		// 检查冷却时间
		if ((now - lastNotifyTime) < getCooldownMillis()) {
			// After a reset the last time is 0, so the elapsed time is huge and the first
			// notification of a day never waits.
			return false;
		}

		return true;
	}

	// 记录一次通知发送
	public void recordNotificationSent() {
		checkAndResetIfNewDay();
		int count = prefs.getInt(KEY_COUNT, 0) + 1;
		long now = System.currentTimeMillis();

		prefs.edit()
			 .putInt(KEY_COUNT, count)
			 .putLong(KEY_LAST_TIME, now)
			 .apply();
	}

	// 获取今日已发送次数
	public int getTodayCount() {
		checkAndResetIfNewDay();
		return prefs.getInt(KEY_COUNT, 0);
	}

	// 获取距离上次通知剩余冷却时间（毫秒）
	public long getRemainCooldownMillis() {
		// The result is negative once the cooldown has passed. This method skips the new-day
		// reset, so it uses the last time exactly as stored, even one from an earlier day.
		long lastNotifyTime = prefs.getLong(KEY_LAST_TIME, 0);
		long now = System.currentTimeMillis();
		long elapsed = now - lastNotifyTime;
		return getCooldownMillis() - elapsed;
	}

	// 新的一天重置计数
	private void checkAndResetIfNewDay() {
		String today = getTodayString();
		String lastDate = prefs.getString(KEY_DATE, "");

		// Any change of the date string resets the counters, including a clock that was moved
		// back.
		if (!today.equals(lastDate)) {
			prefs.edit()
				 .putInt(KEY_COUNT, 0)
				 .putString(KEY_DATE, today)
				 .putLong(KEY_LAST_TIME, 0)
				 .apply();
		}
	}

	private String getTodayString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return sdf.format(new Date());
	}

	// 清除所有记录
	public void clear() {
		prefs.edit().clear().apply();
	}
}
