/*
 * Asks the user to confirm a resource download, then downloads the listed files on a pool of five
 * threads behind a horizontal progress dialog, checking each temporary file's MD5 before renaming
 * it into place. The confirm, cancel and retry alerts share the alertingDlg slot, and each alert
 * clears that slot when it is cancelled. The task publishes the count of finished files as
 * progress. When it finishes it either opens a retry alert or reports success to the callback, and
 * it can then prompt for a restart. With canNotCancel set, backing out kills the process through
 * exit() before the cancel is reported.
 */
package com.misarel.poseidon;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.ResourceLocationConfig.FileConfigEntry;
import com.misarel.poseidon.ResourceLocator.ConfigSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceDownloadDialog {
	private Context context;
	private ResourceDownloadTask task;
	private ProgressDialog procDialog;
	String baseUrl;
	List<FileConfigEntry> files;
	/**
	 * When true, showSuccess follows a successful download with a restart prompt whose only button
	 * ends the process.
	 */
	boolean needRestart;
	/**
	 * When true, the negative buttons read quit and call exit() before reporting the cancel, so
	 * the app cannot go on without the files.
	 */
	boolean canNotCancel;
	private ResourceDownloadResultCallback callback;

	private String btn_download = null;
	private String btn_cancel = null;
	private String btn_quit = null;
	private String btn_retry = null;
	private String btn_continue = null;
	private String res_diag_title = null;
	private String cancel_query = null;
	private String mandatory_tips = null;
	private String mandatory_retry_query = null;

	/**
	 * Holds the alert currently shown by show, cancel or showErrorMessage. Each alert's cancel
	 * listener resets it to null, and showSuccess dismisses it if it is still set.
	 */
	private AlertDialog alertingDlg       = null;

	public static interface ResourceDownloadResultCallback {
		public boolean onSuccessBeforeWriteLinkCfg(
				ResourceLocationConfig configBackground,
				ConfigSettings settings);
		public void onSuccess();
		public void onFail(String errorMsg);
		public void onCancel();
	}

	protected ResourceDownloadDialog(Context context,
			List<FileConfigEntry> files, String baseUrl, boolean needRestart,
			boolean canNotCancel) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.files = files;
		this.needRestart = needRestart;
		this.canNotCancel = canNotCancel;

		btn_download = context.getString(R.string.button_download);
		btn_cancel = context.getString(R.string.button_cancel);
		btn_quit = context.getString(R.string.button_quit);
		btn_retry = context.getString(R.string.button_retry);
		btn_continue = context.getString(R.string.button_continue);
		res_diag_title = context.getString(R.string.res_diag_title);
		cancel_query = context.getString(R.string.cancel_query);
		mandatory_tips = context.getString(R.string.mandatory_tips);
		mandatory_retry_query = context.getString(R.string.mandatory_retry_query);
		
		this.alertingDlg        = null;
	}
	
	public AlertDialog getAlertingDialog() {
		return this.alertingDlg;
	}

	public void setCallback(ResourceDownloadResultCallback callback) {
		this.callback = callback;
	}

	/**
	 * Maps false to onCancel and true to onSuccess. When no callback is set, nothing is reported.
	 */
	void handleResult(boolean result) {
		if (callback != null) {
			if (!result) {
				callback.onCancel();
			} else {
				callback.onSuccess();
			}
		}
	}

	/**
	 * The download button opens a progress dialog whose maximum is the file count and starts a
	 * task at index 0. The negative button stops any progress dialog and task, and then reports a
	 * cancel.
	 */
	public void show(String info, long allSize) {
		String button2Text = canNotCancel ? btn_quit : btn_cancel;
		
		this.alertingDlg = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res_diag_title)
				.setMessage(info)
				.setPositiveButton(btn_download,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								procDialog = new ProgressDialog(context);
								procDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// The back key cannot close the progress dialog. Its cancel button
								// instead opens the confirmation built by cancel(), while the
								// download keeps running.
								procDialog.setCancelable(false);
								procDialog.setMax(files.size());
								procDialog.setButton(btn_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												cancel();
											}
										});
								setProgress(0);
								procDialog.show();
								task = createTask(0);
								dialog.cancel();
							}
						})
				.setNegativeButton(button2Text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (procDialog != null)
									procDialog.cancel();
								if (task != null)
									task.cancel(true);
								dialog.cancel();
								if (canNotCancel) {
									exit();
								}
								handleResult(false);
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consuming every key event stops the back key from dismissing the alert,
						// so the buttons are the only way out.
						return true;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertingDlg = null;
					}
				}).create();
		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
		
	}

	/**
	 * Downloads each file from startIndex on a fixed pool of five threads, and the background
	 * thread waits on a latch until every submitted file is done. Each success increments
	 * successCount and publishes it while holding countLock, so progress values arrive in
	 * increasing order.
	 */
	static class ResourceDownloadTask extends
			AsyncTask<FileConfigEntry, Integer, Boolean> {
		private ResourceDownloadDialog dialog;
		private int startIndex;
		/**
		 * Set by a worker whose file fails and by onCancelled on the UI thread. download() reads
		 * it first, so files that have not started yet return false once any file fails.
		 */
		private volatile boolean cancelled;
		private String errorMsg;
		private int successCount;
		private int totalCount;
		private ExecutorService threadPool;
		private CountDownLatch doneSignal;
		private final Object countLock = new Object();

		public ResourceDownloadTask(ResourceDownloadDialog dialog,
				int startIndex) {
			this.dialog = dialog;
			this.startIndex = startIndex;
			this.cancelled = false;
			this.errorMsg = null;
			// successCount starts at startIndex so that the files before it still count toward
			// totalCount. For example, with 10 files and a start from 4, the task needs 6 more
			// successes to reach 10.
			this.successCount = startIndex;
			this.totalCount = 0;
			this.threadPool = Executors.newFixedThreadPool(5);
		}

		/**
		 * A file already present with its expected length is kept without any network access; for
		 * example, a 1024-byte entry found at 1024 bytes returns true at once. Otherwise the file
		 * goes to path + ".tmp", is MD5-checked and renamed over the target. Any failure records
		 * errorMsg, which the last failing thread overwrites, and returns false.
		 */
		private boolean download(FileConfigEntry file) {
			if (cancelled)
				return false;
			String path = file.getPath();
			try {
				File fp = new File(path);
				if (!fp.exists() || fp.length() != file.getSize()) {
					String tempPath = path + ".tmp";
					HttpUtils.downloadFromUrl(dialog.baseUrl + "/"
							+ file.getRelativePath(), tempPath, null);
					File tempFile = new File(tempPath);
					final boolean checked = FileUtils.checkTmpFileMd5(tempFile);
					if (checked){
						// When the rename fails, both the temp file and the target are deleted, so
						// the next attempt downloads the file from scratch.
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
				LogUtils.e("Unable to download " + path , e);
				this.errorMsg = "Unable to download " + path;
				return false;
			}
		}

		/**
		 * The latch counts only the files from startIndex on; for example, 10 files starting at 4
		 * need 6 countdowns. The result is true only when successCount reaches files.length.
		 */
		@Override
		protected Boolean doInBackground(FileConfigEntry... files) {
			totalCount = files.length;
			doneSignal = new CountDownLatch(totalCount - startIndex);
			for (int i = startIndex; i < files.length; i++) {
				final FileConfigEntry file = files[i];
				File fp = new File(file.getPath());
				try {
					// A folder error is only logged here, and the file is still queued for
					// download.
					FileUtils.ensureFolder(fp.getParentFile());
				} catch (Exception e) {
					LogUtils.e("Unable to ensureFolder " + file.getPath(), e);
				}
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							final boolean succ = download(file);
							synchronized (countLock) {
								if (succ) {
									ResourceDownloadTask.this.successCount++;
									publishProgress(successCount);
								} else {
									// stops the remaining downloads
									ResourceDownloadTask.this.cancelled = true;
								}
							}
						} finally {
							// Counting down in finally releases the latch even if download or
							// publishProgress throws; otherwise await would never return.
							doneSignal.countDown();
						}

					}
				});
			}
			try {
				// An interrupt ends the wait early, so the result then reflects only the files
				// finished so far.
				doneSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return successCount == totalCount;
		}

		@Override
		protected void onCancelled() {
			// shutdown still runs the runnables already queued, but the cancelled flag makes each
			// of them return false from download() without fetching anything.
			this.cancelled = true;
			threadPool.shutdown();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread. A cancelled task shows nothing. A recorded error opens the retry
		 * alert even if result is true. A false result with no errorMsg also shows nothing.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			threadPool.shutdown();
			if (isCancelled())
				return;
			if (this.errorMsg != null) {
				dialog.showErrorMessage(this.errorMsg);
				return;
			}
			if (result)
				dialog.showSuccess();
		}
	}

	/**
	 * Stores the new task in the field as well as returning it, so the cancel handlers reach the
	 * running task. The files are passed as an array in list order, which is the order startIndex
	 * indexes.
	 */
	private ResourceDownloadTask createTask(int startIndex) {
		task = new ResourceDownloadTask(this, startIndex);
		task.execute(files.toArray(new FileConfigEntry[files.size()]));
		return task;
	}
	
	/**
	 * Opened by the progress dialog's cancel button, whose press closes that dialog. Continue
	 * shows it again with the download still running. The negative button cancels the progress
	 * dialog and the task, exits when the download is mandatory, and reports a cancel.
	 */
	private void cancel() {
		String info = cancel_query;
		String button2Text = btn_cancel;
		
		if(canNotCancel) {
			info = mandatory_tips;
			button2Text = btn_quit;
		}
		
		this.alertingDlg = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res_diag_title)
				.setMessage(info)
				.setPositiveButton(btn_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								procDialog.show();
							}
						})
				.setNegativeButton(button2Text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								procDialog.cancel();
								task.cancel(true);
								dialog.cancel();
								
								if(canNotCancel) {
									exit();
								}
								handleResult(false);
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertingDlg = null;
					}
				}).create();
		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
		
	}

	/**
	 * The value is the number of finished files, shown out of files.size() as set in show().
	 */
	private void setProgress(int value) {
		this.procDialog.setProgress(value);
		String tip = context.getString(R.string.downloading_text);
		procDialog.setMessage(tip);
	}

	private void showErrorMessage(String errorMsg) {
		String info = context.getString(R.string.retry_query);
		String button2Text = btn_cancel;
		
		if(canNotCancel) {
			info =  mandatory_retry_query;
			button2Text = btn_quit;
		}

		// Retry leaves the progress dialog on screen, since a task that ends with an error never
		// dismisses it. The new task counts up again from 0 files.
		this.alertingDlg = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res_diag_title)
				.setMessage(info)
				.setPositiveButton(btn_retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The retry restarts at index 0, since a failed file may come before
								// files that succeeded. download() skips files already complete.
								task = createTask(0);
								dialog.cancel();
							}
						})
				.setNegativeButton(button2Text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								procDialog.cancel();
								task.cancel(true);
								dialog.cancel();
								
								if(canNotCancel) {
									exit();
								}
								handleResult(false);
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertingDlg = null;
					}
				}).create();
		alertingDlg.setCanceledOnTouchOutside(false);
		alertingDlg.show();
	}
	
	/**
	 * Sends SIGKILL to this process's own pid through an external kill command. If starting that
	 * command throws, the error is logged and exit() calls itself again.
	 */
	static void exit() {
		try{
			int pid = android.os.Process.myPid();
			new ProcessBuilder("kill", "-9", String.valueOf(pid))
					.start();
		} catch (Exception ex) {
			LogUtils.e("", ex);
			exit();
		}
	}

	/**
	 * Closes the progress dialog and any open alert, then reports success before the optional
	 * restart prompt appears.
	 */
	private void showSuccess() {
		procDialog.dismiss();
		if(alertingDlg != null) {
			alertingDlg.dismiss();
		}
		handleResult(true);

		if (this.needRestart) {
			boolean debug = StartupConfig.isResourceLocationDebug();
			String info = context.getString(R.string.restart_tips);
			String button1Text = debug ? context
					.getString(R.string.button_quit) : btn_continue;
			AlertDialog dlg = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(res_diag_title)
					.setMessage(info)
					.setPositiveButton(
							button1Text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Outside debug mode, an RTC alarm fires the restart intent
									// 2000 ms from now, before exit() kills the process, so the
									// app relaunches. In debug mode the button only quits.
									if (!debug) {
										// schedule a relaunch before the process is killed
										AlarmManager mgr = (AlarmManager) context
												.getSystemService(Context.ALARM_SERVICE);
										final int timeoutForNextOpen = 2000;
										PendingIntent it = MainActivity
												.getRestartIntent();
										mgr.set(AlarmManager.RTC, System
												.currentTimeMillis()
												+ timeoutForNextOpen, it);
									}
									exit();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							return true;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					}).create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}
	}
}
