package com.misarel.webview.log;

import android.util.Log;

/**
 * Logger helper class, make log util easy to disable
 * way of using: 
 * 1.import com.misarel.webview.log.Logger;
 * 2.LOG = Logger.getLogger("TAG OF CLASS");
 * 3.LOG.(d|i|v|e|w)(msg_str)
 *
 */
public class Logger {
	/**
	 * Starts false and nothing in this class changes it, so every d/i/e/v/w call writes only when
	 * this is true.
	 */
	private boolean enableLog = false;
	private String tag;

	protected Logger(String tagname) {
		this.tag = tagname;
	}

	/**
	 * 
	 * @param tag
	 *            tag for logger object to report log
	 * @return logger object
	 */
	public static Logger getLogger(String tag) {
		// Returns a new instance on every call. Loggers are not cached or shared.
		return new Logger(tag);
	}

	public void d(String format) {
		if (enableLog) {
			Log.d(tag, format);
		}
	}

	public void d(String format, Throwable tr) {
		if(enableLog){
			Log.d(tag, format, tr);
		}
	}
	
	public void i(String format) {
		if (enableLog) {
			Log.i(tag, format);
		}
	}

	public void i(String format, Throwable tr) {
		if(enableLog){
			Log.i(tag, format, tr);
		}
	}
	
	public void e(String format) {
		if (enableLog) {
			Log.e(tag, format);
		}
	}

	public void e(String format, Throwable tr) {
		if(enableLog){
			Log.e(tag, format, tr);
		}
	}
	
	public void v(String format) {
		if (enableLog) {
			Log.v(tag, format);
		}
	}

	public void v(String format, Throwable tr) {
		if(enableLog){
			Log.v(tag, format, tr);
		}
	}
	
	public void w(String format) {
		if (enableLog) {
			Log.w(tag, format);
		}
	}

	public void w(String format, Throwable tr) {
		if(enableLog){
			Log.w(tag, format, tr);
		}
	}

	/**
	 * Runs whatever enableLog is set to.
	 */
	public String getStackTraceString(Exception e) {
		return Log.getStackTraceString(e);
	}
}
