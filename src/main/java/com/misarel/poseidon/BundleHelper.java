/*
 * Runs a background helper that talks to a server at baseUrl. On start it reports device details
 * and uploads recent logcat output and stored Java and native crash logs. It then polls every ten
 * seconds for a proxy setting and a newer APK version. init creates the one shared instance,
 * startService launches the daemon loop, and stopService ends it after the current sleep. A new
 * version is offered in a dialog on the handler thread, and accepting it downloads the APK and
 * opens the system installer.
 */
package com.misarel.poseidon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.apache.commons.io.FileUtils;

public class BundleHelper implements Runnable {
	
	/**
	 * Pause between polls in milliseconds, and also the amount added to runningTime on each loop.
	 */
	static final int SLEEP_INTERVAL = 10000;
	
	static final String TAG = BundleHelper.class.getName();
	
	private static BundleHelper instance;
	private Context context;
	/**
	 * Milliseconds the loop has run, summed from sleep intervals rather than measured.
	 */
	private int runningTime;
	private String baseUrl;
	/**
	 * Random upper-case UUID made once per instance, so every version poll from one instance
	 * carries the same session id.
	 */
	private String session;
	/**
	 * Last version offered in a dialog, so the same new version prompts only once per run of the
	 * loop.
	 */
	private String currentLatest;
	private Handler uiThreadHandler;
	/**
	 * Volatile because the poll thread reads it while other threads call stopService; it stays
	 * true until startService runs.
	 */
	private volatile boolean isStop;
	private boolean proxyEnabled;
	
	public static BundleHelper getInstance() {
		return instance;
	}
	
    private BundleHelper(Context context, String baseUrl, boolean proxyEnabled) {
        this.context = context;
        this.runningTime = 0;
        
        this.baseUrl = baseUrl;
        this.session = UUID.randomUUID().toString().toUpperCase();
        // A no-argument Handler binds to the Looper of the thread that calls init. That thread
        // must have a Looper, normally the UI thread, and the update dialogs are shown there.
        this.uiThreadHandler = new Handler();
        this.isStop = true;
        this.proxyEnabled = proxyEnabled;
        
        HttpUtils.nativeSetProxy(HttpUtils.getProxyHost(), HttpUtils.getProxyPort());
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore their
     * arguments.
     */
    public static BundleHelper init(Context context, String baseUrl, boolean proxyEnabled) throws Exception {
      if (instance != null) {
        return instance;
      } else {
      	instance = new BundleHelper(context, baseUrl, proxyEnabled);
      	return instance;
      }
    }
    
	public boolean isServiceStop() {
		return this.isStop;
	}
	
	/**
	 * A null or empty baseUrl leaves the service stopped. Each call starts a new daemon thread, so
	 * two calls without stopService run two poll loops on the same fields.
	 */
	public void startService() {
		if (baseUrl != null && baseUrl.length() > 0) {
            Log.d(TAG, "Starting Bundle Helper, baseUrl=" + baseUrl);
			isStop = false;
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		} else {
			Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
		}
	}
	
	/**
	 * The loop checks the flag only between polls, so it may run for up to one more sleep interval
	 * after this call.
	 */
	public void stopService() {
		isStop = true;
	}
	
	private void processApkVersionUpdate() {
		String latest = getLatestVersion();
		// A dialog appears only when the server's version differs from both the installed one and
		// the last one offered. For example, with 1.0 installed and the server answering 1.1, the
		// dialog shows once and later 1.1 answers stay silent.
		if (latest != null
		 && !latest.equals(MetaInfo.getApkVersion())
		 && !latest.equals(currentLatest)) {
			currentLatest = latest;
			Log.d(TAG, "New version coming:" + latest);
			showDownloadDialogInBackground(latest);
			Log.d(TAG, "after pop new version dialog:" + latest);
		}
	}
	
	private void processProxyUpdate() {
		String proxyUrl = baseUrl + "/get_proxy.php?mac=" + MetaInfo.getMacAddress();
		try {
			String host = "";
			int port = 0;
			
			// The server's answer is split at the first colon, so h:8080 gives host h and port
			// 8080. With no colon, or a colon at index 0, the host stays empty and the port 0,
			// which clears the proxy unless it is already empty. A non-numeric port throws and is
			// only logged, so the proxy stays unchanged.
			String result = HttpUtils.stringFromUrl(proxyUrl).trim();
			int index = result.indexOf(':');
			if (index > 0) {
				host = result.substring(0, index);
				port = Integer.parseInt(result.substring(index + 1));
			}
			
			String curHost = HttpUtils.getProxyHost();
			int curPort = HttpUtils.getProxyPort();
			if (!host.equals(curHost) || port != curPort) {
				HttpUtils.setProxy(host, port);
			}
		} catch (Exception ex) {
			LogUtils.e("Unable to get proxy", ex);
		}
	}
	
	@Override
	public void run() {
		
		// These one-time uploads run on the poll thread before the first poll, so startService
		// does not wait for them.
		sendLoginInfo();
		submitLogcatInfo();
		submitCrashLog();
		
		// Reset so that a restarted service offers the newest version again.
		currentLatest = null;
		while (!isStop) {
			if (proxyEnabled)
				processProxyUpdate();
			processApkVersionUpdate();
			
            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (Exception ex) {
            }
            // After three loops this is 30000, which getLatestVersion sends as time=30; the first
            // poll sends time=0.
            runningTime += SLEEP_INTERVAL;
		}
	}
	
	private void showDownloadDialogInBackground(final String version) {
		// The dialog is posted through the handler so it is built on the thread that called init,
		// not on the poll thread.
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
    			new AlertDialog.Builder(context)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle("New version arrival")
    			.setMessage("New version '" + version + "' has been built, do you want to download it?")
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					openIntentToDownload(version);
    				}
    			})
    			.setNegativeButton("No", null)
    			.show();
			}
		});
	}
	
    /**
     * Returns an empty string if encoding fails, so the parameter is sent blank instead of
     * stopping the request.
     */
    static String urlEncode(String before) {
    	String after = "";
		try {
			after = URLEncoder.encode(before, "utf-8");
		} catch (Exception ex) {
		}
		return after;
	}

	public void sendLoginInfo() {
		// Only machine type, device name and model are URL-encoded; the other values go into the
		// query as they are. The reply is ignored.
		String loginUrl = baseUrl + "/create_udid.php?project="
				+ MetaInfo.getPackageName() + "&mac="
				+ MetaInfo.getMacAddress() + "&version="
				+ MetaInfo.getApkVersion()
				+ "&hw.udid="
				+ MetaInfo.getMacAddress() + "&os.language="
				+ MetaInfo.getLanguage() + "&hw.machine="
				+ urlEncode(MetaInfo.getMachineType()) + "&user.deviceName="
				+ urlEncode(MetaInfo.getDeviceName()) + "&os.version="
				+ MetaInfo.getOsVersion() + "&os.isJailbreak="
				+ (MetaInfo.isJailbreak() ? 1 : 0) + "&hw.model="
				+ urlEncode(MetaInfo.getDeviceModel()) + "&os.countrycode="
				+ MetaInfo.getCountry();

  try {
      HttpUtils.stringFromUrl(loginUrl);
  } catch (IOException ex) {
      LogUtils.e("Unable to sendLoginInfo to " + loginUrl, ex);
  }
	}
	
	public String getLatestVersion() {
		String url = baseUrl + "/latestversion_session.php?project=" + MetaInfo.getPackageName() +
			"&session=" + session + "&mac=" + MetaInfo.getMacAddress() +
			"&version=" + MetaInfo.getApkVersion() +
			"&time=" + runningTime/1000;

		String result = null;
		try {
			result = HttpUtils.stringFromUrl(url);
		} catch (Exception ex) {
			LogUtils.e("Unable to download latest version from " + url, ex);
		}

		// Null on any failure, which processApkVersionUpdate treats as no new version.
		return result;
	}
	
	public static String getSDCardRoot() {
		String sdPath = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist){
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return sdPath;
	}
	
	private String getDownloadFolder(){
		// 下载的apk存放在应用的files目录，其他应用无法在安装前替换它
		return MetaInfo.getFilesDir() + "/tmp/poseidon";
	}
	
    private static void showDialog(Context context, String title, String msg){
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

    /**
     * Runs on the UI thread from the dialog's Yes button. The file name depends only on the
     * package, so each download replaces the previous APK. For package p and version 2.0, the URL
     * is baseUrl/projects/p/2.0/p.apk.
     */
    private void openIntentToDownload(String version){
		File folder = new File(getDownloadFolder());
		if (!folder.exists() && !folder.mkdirs()) {
			showDialog(context, "New version download failure", "Unable to mkdir temp folders for downloading");
			return;
		}
		
		String file = getDownloadFolder() + "/" + MetaInfo.getPackageName() + ".apk";
		String url = baseUrl + "/projects/" + MetaInfo.getPackageName() +
				"/" + version + "/" + MetaInfo.getPackageName() + ".apk";

		try {
			new DownloadApkTask(context, url, file).execute();
		} catch (Exception ex) {
			LogUtils.e("Unable to download version apk file from " + url, ex);
		}
	}

	/**
	 * Takes its URL and target path from the constructor, and the execute varargs are ignored.
	 * doInBackground downloads on a worker thread, and onPostExecute acts on the result on the UI
	 * thread.
	 */
	static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {

		private Context context;
		private String url;
		private String file;

		public DownloadApkTask(Context context, String url, String file) {
			this.context = context;
			this.url = url;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(String...urls) {
			try {
				HttpUtils.downloadFromUrl(url, file);
				return true;
			} catch (Exception ex) {
				LogUtils.e("Unable to download latest version apk", ex);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer...progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The authority is the package name plus .provider and must match a FileProvider
				// declared for this app; the read grant lets the installer open the content URI.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(file)),
						"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} else {
				showDialog(context, "New version download failure", "Unable to download apk from " + url);
			}
		}
	}
	
	private void submitLogcatInfo() {
		// Without READ_LOGS the logcat upload is skipped entirely.
		if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_LOGS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		
		byte[] data = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// -t 400 dumps the last 400 lines and exits, so the read loop below ends at end of
			// stream; -v time adds timestamps.
			Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-t", "400", "-v", "time"});
			InputStream instream = p.getInputStream();
			byte [] buffer = new byte[4096];
			int len;
			while ((len = instream.read(buffer)) > 0) {
				bout.write(buffer, 0, len);
			}
			data = bout.toByteArray();
			bout.close();
		} catch (IOException ex) {
			LogUtils.e("Unable to get logcat info", ex);
			return;
		}
		
		long time = System.currentTimeMillis() / 1000;
		String url = baseUrl + "/log.php?project=" + MetaInfo.getPackageName() +
				"&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() +
				"&file=" + "helog." + time + ".log";
		
		try {
			HttpUtils.stringFromPost(url, data);
		} catch (Exception ex) {
			LogUtils.e("Unable to post logcat info to " + url, ex);
		}
	}

    private void submitCrashLog() {
        submitJavaCrashLog();
        submitNativeCrashLog();
    }

    /**
     * Converts the report's RFC 3339 crash date to epoch seconds for the file name and posts the
     * stack trace as UTF-8. Failures are thrown rather than logged, so the caller decides whether
     * to go on.
     */
    public void sendJavaCrashLog(CrashReportData report) throws Exception {
        String date = report.getProperty(ReportField.USER_CRASH_DATE);
        Time t = new Time();
        t.parse3339(date);
        long time = t.toMillis(true) / 1000;
        String version = report.getProperty(ReportField.APP_VERSION_NAME);
        String project = report.getProperty(ReportField.PACKAGE_NAME);
        String crashFile = "java.crash." + time + ".log";
        String mac = MetaInfo.getMacAddress();
        String trace = report.getProperty(ReportField.STACK_TRACE);
        String url = baseUrl + "/log.php?project=" + project + "&mac=" + mac + "&version=" + version + "&file=" + crashFile;
        HttpUtils.stringFromPost(url, trace.getBytes("utf-8"));
        Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]");
    }

	private void submitJavaCrashLog() {
		File directory = new File(MetaInfo.getFilesDir());
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".stacktrace"))
					return true;
				return false;
			}
		};
		File[] listOfFiles = directory.listFiles(filter);
		// Each file has its own try block, so one unreadable or failed report does not stop the
		// rest.
		for (File f: listOfFiles) {
			FileInputStream fin = null;
			try {
				CrashReportData report = new CrashReportData();
				fin = new FileInputStream(f);
				report.load(fin);
				fin.close();
				// Cleared after closing so the catch block does not close the stream a second
				// time.
				fin = null;
				this.sendJavaCrashLog(report);
			} catch (Exception ex) {
				LogUtils.e("Unable to handle stacktrace file:" + f.getName(), ex);
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
    
    private void submitNativeCrashLog() {
        File directory = new File(MetaInfo.getCrashLogDir());
        File[] listOfFiles = directory.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to send.
        if (listOfFiles == null)
            return;
        
        for (File f: listOfFiles) {
            // The file's modification time in seconds stands in for the crash time in the uploaded
            // name.
            long time = f.lastModified()/ 1000; 
            String url = baseUrl + "/log.php?project=" + MetaInfo.getPackageName() +
                    "&mac=" + MetaInfo.getMacAddress() + "&version=" + MetaInfo.getApkVersion() +
                    "&file=android.crash." + time + ".log";
            try {
                byte[] binary = FileUtils.readFileToByteArray(f);
                // The dump is posted as raw bytes; a failure is logged and the next file is tried.
                HttpUtils.stringFromPost(url, binary);
            } catch (Exception ex) {
                LogUtils.e("Unable to upload crash dump to " + url, ex);
            }
        }
    }
}
