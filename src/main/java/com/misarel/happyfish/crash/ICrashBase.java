/*
 * Declares the crash-reporting, user-tagging and tagged-logging operations that CrashBugly carries
 * out through Bugly, so callers can depend on a single interface.
 */
package com.misarel.happyfish.crash;

import android.content.Context;

import java.util.Map;

public interface ICrashBase {
	void init(Context context, String device_id);
	void updateStragety();
	void updateBuglyUserValues(String uidHistory);
	void setAndroidId(String androidId);
	void setUserId(long current);
	/**
	 * Returns the numeric user id last set; CrashBugly returns 0 when that id cannot be parsed.
	 */
	long getCurUseUserId();
	void putUserData(String key, String value);
	void testJavaCrash();
	void reportJavaException(Exception e);
	void reportCustomError(String msg);
	void reportLuaError(String categoty, String aMessage, Map<String, String> aExtraInfo);
	
	void v(String tag, String msg);
	void d(String tag, String msg);
	void i(String tag, String msg);
	void w(String tag, String msg);
	void e(String tag, String msg);
	void e(String tag, String msg, Throwable tr);
}
