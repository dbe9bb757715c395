/*
 * Passes error text to a native method whose library must already be loaded.
 */
package com.misarel.happyfish.utils;

public class LogCenterUtils {

	public static void logError(String err_txt)  {
		postErrorLog(err_txt);
	}
	
	private static native void postErrorLog(String err_txt);
}
