/*
 * Implements the ICrashBase crash-reporting contract on top of the Bugly CrashReport and BuglyLog
 * classes. A lazily created singleton shares static state: the Context stored by init, which every
 * putUserData call passes on, and the last uidHistory value. init builds a user strategy with the
 * device id and model, then registers a callback that sends uidHistory again as user data while a
 * crash is being handled. init therefore has to run before the user-data methods, or they pass a
 * null Context.
 */
package com.misarel.happyfish.crash;

import android.content.Context;
import android.os.Build;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class CrashBugly implements ICrashBase {
	private static CrashBugly _instance;
	private static Context mContext;
	private static String mUidHistory = "";

	public static CrashBugly getInstance() {
		if (_instance == null) {
			_instance = new CrashBugly();
		}
		return _instance;
	}

	@Override
	public void init(Context context, String device_id) {
		mContext = context;
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		strategy.setDeviceID(device_id);
		strategy.setDeviceModel(android.os.Build.MODEL);
		strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
			public Map<String, String> onCrashHandleStart(
					int crash_type, String error_type,
					String error_message, String error_stack) {
				// Re-attaches the latest uidHistory so it goes with the crash report; returning
				// null adds no extra key-value pairs.
				updateBuglyUserValues(mUidHistory);
				return null;
			}

			public byte[] onCrashHandleStart2GetExtraDatas(
					int crash_type, String error_type,
					String error_message, String error_stack) {
				return null;
			}
		});

		// 初始化Bugly
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
	}

	@Override
	public void updateStragety() {
	}

	@Override
	public void updateBuglyUserValues(String uidHistory) {
		// Kept in a static field so the crash callback registered in init can send the value
		// again.
		mUidHistory = uidHistory;
		CrashReport.putUserData(mContext, "uidHistory", uidHistory);
	}

	@Override
	public void setAndroidId(String androidId) {
		CrashReport.putUserData(mContext, "androidId", androidId);
	}
	
	@Override
	public void setUserId(long current) {
		// Bugly keeps the id as text, so the long is turned into a string by concatenation, e.g.
		// 42 becomes "42".
		CrashReport.setUserId("" + current);
	}

	@Override
	public long getCurUseUserId() {
		// Parses the text id back to a long, e.g. "42" gives 42; a missing or non-numeric id makes
		// parsing throw, and the method then returns 0.
		String userId = CrashReport.getUserId();
		try {
			return Long.parseLong(userId);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public void putUserData(String key, String value) {
		CrashReport.putUserData(mContext, key, value);
	}

	@Override
	public void testJavaCrash() {
		CrashReport.testJavaCrash();
	}

	@Override
	public void reportJavaException(Exception e) {
		CrashReport.postCatchedException(e);
	}

	@Override
	public void reportCustomError(String msg) {
		// Wraps the message in a new Exception so it goes through the caught-exception path; its
		// stack trace is the one at this call.
		CrashReport.postCatchedException(new Exception(msg));
	}
	
	/**
	 * Sends the fixed category 6 and uses categoty for both the error type and the error code,
	 * following the parameter order in the comment below.
	 */
	@Override
	public void reportLuaError(String categoty, String aMessage, Map<String, String> aExtraInfo) {
		// int category, String errorType, String errorCode, String errorMessage, Map<String, String> extraInfo
		CrashReport.postException(6, categoty, categoty, aMessage, aExtraInfo);
	}

	@Override
	public void v(String tag, String msg) {
		BuglyLog.v(tag, msg);
	}

	@Override
	public void d(String tag, String msg) {
		BuglyLog.d(tag, msg);
	}

	@Override
	public void i(String tag, String msg) {
		BuglyLog.i(tag, msg);
	}

	@Override
	public void w(String tag, String msg) {
		BuglyLog.w(tag, msg);
	}

	@Override
	public void e(String tag, String msg) {
		BuglyLog.e(tag, msg);
	}

	@Override
	public void e(String tag, String msg, Throwable tr) {
		BuglyLog.e(tag, msg, tr);
	}
}
