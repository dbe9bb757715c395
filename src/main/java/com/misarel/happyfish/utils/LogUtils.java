/*
 * Sends debug output to logcat under one tag, to a short toast, or to stdout. Each call does
 * nothing unless StartupConfig.isLogEnabled() is true when it is made.
 */
package com.misarel.happyfish.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.misarel.happyfish.config.StartupConfig;

public class LogUtils {
	private static String logTag = "happyfish";

	public static void log(String logs) {
		if (StartupConfig.isLogEnabled()) {
			Log.d(logTag, logs);
		}
	}

	public static void logToast(Context context, String logs) {
		if (StartupConfig.isLogEnabled()) {
			// Toast.makeText needs a thread with a Looper, so call this from the main thread.
			Toast.makeText(context, logs, Toast.LENGTH_SHORT).show();
		}
	}

	public static void systemOut(String logs) {
		if (StartupConfig.isLogEnabled()) {
			System.out.println(logs);
		}
	}

	public static void e(String logs, Exception e) {
		if (StartupConfig.isLogEnabled()) {
			Log.e(logTag, logs, e);
		}
	}
}
