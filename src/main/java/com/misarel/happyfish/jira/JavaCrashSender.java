/*
 * Acts as an ACRA report sender that posts a Java crash's stack trace, encoded as UTF-8, to
 * android_log.php on the host it was given. The upload is named like a native dump file. HTTP
 * errors are logged and never rethrown to ACRA.
 */
package com.misarel.happyfish.jira;

import android.text.format.Time;

import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class JavaCrashSender implements ReportSender {
	private String baseUrl;
	public JavaCrashSender(String baseUrl){
		this.baseUrl = baseUrl;
	}
	@Override
	public void send(CrashReportData reportData) throws ReportSenderException {
		
		String crashDate = reportData.getProperty(ReportField.USER_CRASH_DATE);
		Time t = new Time();
		t.parse3339(crashDate);
		// toMillis(true) ignores daylight saving, and dividing by 1000 gives whole seconds, so
		// 1700000000123 ms becomes the file name "java.crash.1700000000.dmp".
		long time = t.toMillis(true) / 1000;
		String version = reportData.getProperty(ReportField.APP_VERSION_NAME);
		String package_name = "AndroidFish";
		String file = "java.crash." + time + ".dmp";
		String mac = MetaInfo.getMacAddress();
		String trace = reportData.getProperty(ReportField.STACK_TRACE);
		// The query values are joined as they are, without URL encoding.
		String url = "http://" + baseUrl + "/android_log.php?project=" + package_name + "&android=" + mac + "&version=" + version + "&file=" + file;
		String resp = "";
		try {
			// If the report has no stack trace, trace is null and getBytes throws a
			// NullPointerException, which the catch below logs.
			resp = HttpUtils.stringFromPost(url, trace.getBytes("utf-8"));
		} catch (Exception e) {
			LogUtils.e("EXCEPTION IN HTTP", e);
		}
		// This line also runs after a failed post, with resp still empty.
		LogUtils.log("Success to send trace log to url: " + url + " response: "+ resp);
	}

}
