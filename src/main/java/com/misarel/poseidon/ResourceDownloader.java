/*
 * Downloads the listed files without a dialog of its own, on a pool of seven threads. Byte
 * progress goes to the DynamicUpdateActivity instance, and on failure a query dialog asks whether
 * to retry. The constructor sums the expected file sizes as the progress total and stores itself
 * in the static instance, which exit() and onPostExecute use. start() runs a task from index 0.
 * Each task keeps complete files, MD5-checks and renames new ones, then hands its result and last
 * error to handleResult.
 */
package com.misarel.poseidon;

import android.os.AsyncTask;
import android.util.Log;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.DynamicUpdateActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.views.HeViewUtil;
import com.misarel.poseidon.ResourceLocationConfig.FileConfigEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceDownloader {

	public static interface ResourceDownloaderResultCallback {
		public void onSuccess();

		public void onFail(String errorMsg);
	}
	
	private static final String TAG = "ResourceDownloader";

	private final String baseUrl;
	private ResourceDownloadTask task;
	private final List<FileConfigEntry> files;
	private final int filesCount;
	private ResourceDownloaderResultCallback callback;
	
	
	/**
	 * Holds the most recently constructed downloader. Every task's onPostExecute reports to it,
	 * and exit() clears its callback and task.
	 */
	private static ResourceDownloader instance;
	
	/**
	 * size is the total of the expected file sizes, and downloadSize is the sum of the byte deltas
	 * reported so far, capped at size.
	 */
	private long size = 0;
	private long downloadSize = 0;

	protected ResourceDownloader(List<FileConfigEntry> files, String baseUrl) {
		instance = this;
		this.baseUrl = baseUrl;
		this.files = files;
		filesCount = files.size();
		for (FileConfigEntry file : files) {
			LogUtils.log("resource locator download file = " + file.getName() + " size = " + file.getSize());
			size += file.getSize();
		}
	}

	public void setCallback(ResourceDownloaderResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * On failure, shows the retry query with errMsg appended in parentheses. Yes restarts from
	 * index 0 and no calls onFail. If exit() has already cleared the task, the answer is ignored.
	 */
	void handleResult(boolean result, final String errMsg) {
		if (result) {
			if (callback != null) {
				callback.onSuccess();
			}
		} else {
			HeViewUtil.showQueryDialog(
					"",
					MainActivityHolder.ACTIVITY.getString(R.string.retry_query) + "(" + errMsg + ")",
					new Callbacks.CallbackBool() {

						@Override
						public void onEnd(boolean result) {
							if (task == null) {
								Log.d(TAG,
										"retry dialog callback ,but task has clean");
								return;
							}
							if (result) {
								restartDownload();
							} else {
								if (callback != null)
									callback.onFail(errMsg);
							}
						}
					});
		}

	}

	public void start() {
		Log.d(TAG,"start");
		setProgress(0);
		task = createTask(0);
	}

	/**
	 * downloadSize is not reset here, so progress continues from its current value, and the cap
	 * holds it at size.
	 */
	private void restartDownload() {
		task.cancel(true);
		task = createTask(0);
	}

	private ResourceDownloadTask createTask(int startIndex) {
		Log.d(TAG, "createTask");
		ResourceDownloadTask task = new ResourceDownloadTask(this, startIndex);
		task.execute(files
				.toArray(new FileConfigEntry[files.size()]));
		return task;
	}

	/**
	 * value is a byte delta, not a position; for example, with size 5000 and downloadSize 4800, a
	 * delta of 400 gives 5200, which is capped to 5000. Deltas that arrive while no activity
	 * exists are dropped.
	 */
	private synchronized void setProgress(int value) {
		if(DynamicUpdateActivity.getInstance() != null){
			downloadSize += value; 
			downloadSize = Math.min(downloadSize, size);
			DynamicUpdateActivity.getInstance().onProcessUpdate(downloadSize, size);
		}else{
			Log.e(TAG, "setProgress DynamicUpdateActivity is null");
		}
	}
	

	/**
	 * Clearing the callback means a late result reports nothing. Shutting the pool stops it from
	 * accepting new work, and nulling the task makes a pending retry answer return early.
	 */
	public static void exit() {
        if(instance == null){
            return;
        }
		try {
			instance.callback = null;
			if (instance.task != null) {
				instance.task.stopDownloadPool();
				instance.task.cancel(true);
				instance.task = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtils.e("", ex);
	    }
	}

	static class ResourceDownloadTask extends
			AsyncTask<FileConfigEntry, Integer, Boolean> {
		private ResourceDownloader downloader;
		private int startIndex;
		/**
		 * Set by any failed worker. download() checks it and isCancelled() before starting, so the
		 * files still queued return false without fetching.
		 */
		private volatile boolean hasError = false;
		private String errorMsg;
		private int successCount;
		private int totalCount;
		private ExecutorService threadPool;
		private CountDownLatch doneSignal;
		private Object countLock = new Object();
		/**
		 * Per pool thread, the byte count last reported for that thread's current file. It is
		 * reset to 0 when a file completes, so the next file on the same thread starts its deltas
		 * from zero.
		 */
		private ThreadLocal<Long> fileDownloadSize = new ThreadLocal<Long>();
		
		
		public ResourceDownloadTask(ResourceDownloader downloader,
				int startIndex) {
			this.downloader = downloader;
			this.startIndex = startIndex;
			this.successCount = startIndex;
			this.totalCount = 0;
			this.threadPool = Executors.newFixedThreadPool(7);
		}
		
		public void stopDownloadPool() {
			threadPool.shutdown();
		}
		
		private boolean download(FileConfigEntry file, HttpUtils.ProgressListener listener) {
			if (hasError)
				return false;
			if (this.isCancelled())
				return false;
			String path = file.getPath();
			try {
				File fp = new File(path);
				if (!fp.exists() || fp.length() != file.getSize()) {
					String tempPath = path + ".tmp";
					HttpUtils.downloadFromUrl(downloader.baseUrl + "/"
							+ file.getRelativePath(), tempPath, listener);
					File tempFile = new File(tempPath);
					final boolean checked = FileUtils.checkTmpFileMd5(tempFile);
					if (checked){
						if (!tempFile.renameTo(fp)) {
							tempFile.delete();
							fp.delete();
							throw new IOException(path + " rename failed!");
						}
					}else{
						throw new Exception(path + " Md5 check failed!");
					}
				}
				return true;
			} catch (Exception e) {
				String fullUrl = downloader.baseUrl + "/"
						+ file.getRelativePath();
				LogUtils.e("Unable to download " + fullUrl, e);
				e.printStackTrace();
				this.errorMsg = "Unable to download " + fullUrl;
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(FileConfigEntry... files) {
			totalCount = files.length;
			doneSignal = new CountDownLatch(totalCount - startIndex);
			for (int i = startIndex; i < files.length; i++) {
				final FileConfigEntry file = files[i];
				File fp = new File(file.getPath());
				try {
					FileUtils.ensureFolder(fp.getParentFile());
				} catch (Exception e) {
					this.errorMsg = "Unable to ensureFolder " + file.getPath();
					LogUtils.e("Unable to ensureFolder " + file.getPath(), e);
				}
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try{
							final boolean succ = download(file, new HttpUtils.ProgressListener(){
								@Override
								public void update(long count, long total) {
									// report only the bytes received since the previous callback of this thread
									Long value = fileDownloadSize.get();
									if (value == null) {
									    value = 0l;
									}
									 
									// For example, callbacks of 300, 800 and 1000 out of 1000 give
									// deltas of 300, 500 and 200, which sum to the file size.
									if (count == total) {
										fileDownloadSize.set(0l);
									} else {
										fileDownloadSize.set(count);
									}
									long delts = count - value;
									// Called directly on the worker thread instead of through
									// publishProgress, so setProgress runs on pool threads, and
									// its synchronized modifier keeps the running total
									// consistent.
									onProgressUpdate((int)delts);
								}
							});
							synchronized (countLock) {
								if (succ) {
									ResourceDownloadTask.this.successCount++;
								} else {
									ResourceDownloadTask.this.hasError = true;
								}
							}
						}finally{
							// Counting down in finally keeps await from blocking forever when a
							// download throws.
							doneSignal.countDown();
						}
					}
				});
			}
			Log.d(TAG,"ResourceDownloadTask wait start");
			try {
				doneSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG,"ResourceDownloadTask wait end");
			// Files before startIndex count as already done because successCount starts at
			// startIndex.
			return successCount == totalCount;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			downloader.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * A cancelled task reports nothing. Otherwise the result goes through the static instance
		 * rather than through the downloader field.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		    threadPool.shutdown();
			Log.d(TAG, "onPostExecute result:" + result + ",isCancelled:" + this.isCancelled() + ",hasError:" + hasError + ",errorMsg:" + errorMsg);
			if (this.isCancelled())
				return;
			ResourceDownloader.instance.handleResult(result, errorMsg);
		}
	}
	
}
