/*
 * Offers an app update through a confirm dialog. Static setters record the version name and
 * candidate URLs, and startUpdate hands them to the singleton created by init, which must run
 * first because getInstance returns null until then. On confirm, the URLs are tried in order: the
 * first http(s) link ending in .apk starts ApkDownloadService, while any other is opened with
 * ACTION_VIEW, stopping at the first one an activity handles.
 */
package com.misarel.happyfish.apkUpdate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkUpdateHelper {
	
	static final String TAG = ApkUpdateHelper.class.getName();
	static ApkUpdateHelper instance = null;
	private static List<String> urlsList = new ArrayList<String>();
	private static String versionName = "";
	private Context context = null;
	private Handler uiThreadHandler = null;

	private ApkUpdateHelper(Context context) {
		this.context = context;
		// new Handler() binds to the Looper of the thread calling init, so the dialog is posted to
		// that thread; init must be called on a thread with a Looper, normally the main thread.
		this.uiThreadHandler = new Handler();
	}
	
	static ApkUpdateHelper getInstance() {
		return instance;
	}

	public static ApkUpdateHelper init(Context context) {
		if( instance == null )
			instance = new ApkUpdateHelper(context);
		return instance;
	}

	/**
	 * The list is read when the button is clicked, so addUrl or clearUrlList calls made while the
	 * dialog is open change which URLs are tried.
	 */
	public void showDownloadDialogInBackground(final String version, final List<String> urlList) {
		this.uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context)  
				.setIcon(android.R.drawable.ic_dialog_alert)  
				.setTitle(R.string.android_updates_title1)  
				.setMessage(context.getString(R.string.android_updates_des1, version))
				.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                    	for( int i = 0 ; i < urlList.size() ; i ++ ) {
                    		String url = urlList.get(i);
                    		if( (url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk") ) {
                    			startDownloadService(url);
                    			Toast toast = Toast.makeText(context, R.string.android_updates_download, Toast.LENGTH_LONG);
                    			toast.show();
                    			break;
                    		} else {
                    	    	Uri uri = Uri.parse(url);
                    	    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    			try{
		                    	    ApplicationActivity.mActivity.startActivity(intent);
		                    	    break;
	                			} catch(ActivityNotFoundException e) {
	                				e.printStackTrace();
	                			}
                    		}
                    	}
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
			}
		});
	}
	
	private void startDownloadService(String url) {
		Intent intent = new Intent(context, ApkDownloadService.class);  
		intent.putExtra(ApkDownloadService.URL_KEY, url);
		// Every download targets the same file name, the download directory plus the package name
		// and ".apk".
		intent.putExtra(ApkDownloadService.FILE_KEY, getDownloadPath() + "/" + MetaInfo.getPackageName() + ".apk");  
		context.startService(intent); 
	}
	
	public String getDownloadPath() {
		File dir = context.getExternalFilesDir(null);
		// Falls back to MetaInfo.getFilesDir() when external storage is unavailable and
		// getExternalFilesDir returns null.
		return dir != null ? dir.getAbsolutePath() : MetaInfo.getFilesDir();
	}
	
	public static void clearUrlList() {
		urlsList.clear();
	}
	
	public static void addUrl(String url) {
		urlsList.add(url);
	}
	public static void setVersionName(String verName) {
		versionName = verName;
	}
	
	public static void startUpdate() {
		getInstance().showDownloadDialogInBackground(versionName, urlsList);
	}
}
