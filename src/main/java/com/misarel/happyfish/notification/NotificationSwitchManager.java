/*
 * Stores on/off flags in SharedPreferences under a prefix plus a number, such as "switch_seq_5"
 * for a sequence number or "switch_type_3" for a switch type. A key that was never written reads
 * as on.
 */
package com.misarel.happyfish.notification;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationSwitchManager {
	private static final String PREF_NAME = "notification_switch_prefs";
	private static final String KEY_SEQ_PREFIX = "switch_seq_";
	private static final String KEY_TYPE_PREFIX = "switch_type_";

	private SharedPreferences prefs;

	public NotificationSwitchManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// ================= 按序列号的开关 =================

	// 设置指定序列号的通知开关
	public void setSwitchBySequence(int seqNum, boolean enabled) {
		prefs.edit().putBoolean(KEY_SEQ_PREFIX + seqNum, enabled).apply();
	}

	// 检查指定序列号的通知是否开启 (默认开启)
	public boolean isSwitchOnBySequence(int seqNum) {
		return prefs.getBoolean(KEY_SEQ_PREFIX + seqNum, true);
	}

	// ================= 按类型的开关 =================

	// 设置指定类型的通知开关
	public void setSwitchByType(int type, boolean enabled) {
		prefs.edit().putBoolean(KEY_TYPE_PREFIX + type, enabled).apply();
	}

	// 检查指定类型的通知是否开启 (默认开启)
	public boolean isSwitchOnByType(int type) {
		return prefs.getBoolean(KEY_TYPE_PREFIX + type, true);
	}

	// 清除所有开关设置
	public void clearAllSwitches() {
		// After clearing, every switch reads as on again.
		prefs.edit().clear().apply();
	}
}
