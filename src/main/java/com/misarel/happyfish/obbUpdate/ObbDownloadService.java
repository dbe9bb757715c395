/*
 * Downloads one file at a time on a daemon thread and exposes its progress and result through
 * getters. A client binds, gets this instance through ObbDownloadBinder.getService, calls download
 * and then polls isFinish, isSuccess, the two size getters and getErrorMsg. The state fields are
 * written by the worker thread and read by the client's thread.
 */
package com.misarel.happyfish.obbUpdate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.misarel.poseidon.HttpUtils;

public class ObbDownloadService extends Service {

	private static String TAG = "ObbDownloadService";

	/**
	 * Both sizes are set only by the progress callback and stay 0 until its first update.
	 */
	private long totalFileSize = 0;

	private long curFileSize = 0;

	/**
	 * Set by download and cleared only when downloadObb ends, so one download runs at a time.
	 */
	private boolean isDownloading = false;

	private boolean isFinish = false;

	private boolean isSuccess = false;

	private String errorMsg = "";

	public long getCurFileSize() {
		return curFileSize;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}

	public void download(final String url, final String file) {
		// A second call while a download is running sets isFinish true and isSuccess false, so a
		// polling client sees a failure. The running download goes on and later overwrites these
		// flags.
		if (isDownloading) {
			isFinish = true;
			isSuccess = false;
			Log.d(TAG, "is downloading");
			return;
		}
		// A null or empty url or file starts no thread and reports a finished failure at once;
		// errorMsg keeps its previous value.
		if (url != null && !url.isEmpty() && file != null && !file.isEmpty()) {
			isDownloading = true;
			// The flags are reset before the thread starts, so a client polling right after this
			// call sees an unfinished download.
			isFinish = false;
			isSuccess = false;
			errorMsg = "";
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadObb(url, file);
				}
			});
			// A daemon thread does not keep the VM alive.
			t.setDaemon(true);
			t.start();
		} else {
			isFinish = true;
			isSuccess = false;
			Log.d(TAG, "invalid params url " + url + " file " + file);
		}
	}

	@Override
	public void onDestroy() {
		// Nothing here stops a running download thread.
		Log.d(TAG, "i'm destroyed!");
	}

	/**
	 * Created once per service instance, so every bound client reaches the same service and state.
	 */
	private final IBinder mBinder = new ObbDownloadBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// class for clients to access.
	public class ObbDownloadBinder extends Binder {
		public ObbDownloadService getService() { // Return this instance so
													// clients can call public
													// methods
			return ObbDownloadService.this;
		}
	}

	private void downloadObb(String url, String file) {
		try {
			// only record the sizes when the percentage changes
            final int[] lastProgress = {-1};
			HttpUtils.downloadFromUrl(url, file,
					new HttpUtils.ProgressListener() {
						@Override
						public void update(long curSize, long totalSize) {
                            // For example, 52,428,800 of 104,857,600 bytes gives 50. The size
                            // fields only change when the whole percent changes, so they can lag
                            // the real count by up to one percent.
                            int progress = (int)(curSize*100/totalSize);
                            if(progress == lastProgress[0]){
                                return;
                            }
                            lastProgress[0] = progress;
							totalFileSize = totalSize;
							curFileSize = curSize;
						}
					});
			// Reached only when downloadFromUrl returns without throwing.
			isFinish = true;
			isDownloading = false;
			isSuccess = true;
		} catch (Exception e) {
			Log.e(TAG, " download obb error " + e.getMessage());
			e.printStackTrace();
			isFinish = true;
			isDownloading = false;
			isSuccess = false;
			// The client reads the failure text through getErrorMsg.
			errorMsg = "download failed " + e.toString();
		}
	}
}
