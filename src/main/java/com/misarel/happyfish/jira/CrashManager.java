/*
 * Finds crash dump files in the crash-log directory and, if there are any, asks the user in a
 * dialog that cannot be dismissed whether to send them. Choosing yes passes the file names and
 * device and user metadata to a SendCrashAsyncTask, which uploads them in the background. Choosing
 * no deletes the files instead. ApplicationActivity.mActivity must already be set, since it is the
 * dialog's context.
 */
package com.misarel.happyfish.jira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.sdk.SDKJniController;
import com.misarel.happyfish.utils.StringUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.FilenameFilter;

public class CrashManager {
		
	public static void feedbackCrashes(){
		
		final Activity ctx = ApplicationActivity.mActivity;		
		final String crashDir = MetaInfo.getCrashLogDir();
		final String[] list = CrashManager.findCrashData(crashDir);
		
		// File.list returns null when the directory is missing or unreadable, so null and an empty
		// array both mean there is nothing to report and no dialog appears.
		if (list == null || list.length == 0)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.str_query_send_crashlog)
				.setCancelable(false)
				.setPositiveButton(StringUtils.getString(ctx, R.string.button_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SendCrashAsyncTask t = new SendCrashAsyncTask();
						t.bundle_name = MetaInfo.getPackageName();
						t.version = MetaInfo.getApkVersion();
						t.cpuabi = MetaInfo.getCpuAbi();
						t.lang = MetaInfo.getLanguage();
						t.udid = MetaInfo.getUuid();
						t.uid = SDKJniController.getUserId();
						t.macaddr = MetaInfo.getMacAddress();
						t.osversion = MetaInfo.getOsVersion();
						// The task gets the directory separately because list holds bare file
						// names, not full paths.
						t.path = crashDir; 
						t.execute(list);
						
						dialog.cancel();
					}
				})
				.setNegativeButton(StringUtils.getString(ctx, R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						for (String filename : list) {
							// The result of delete is ignored, so a file that cannot be deleted is
							// found and offered again on the next call.
							File f = new File(crashDir + "/" + filename);
							f.delete();					
						}
						dialog.cancel();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	public static String[] findCrashData(String dirPath) {
		
		File dir = new File(dirPath);
	
		   FilenameFilter filter = new FilenameFilter() {
		        public boolean accept(File dir, String name) {
		            // The suffix is checked without a dot, so a name like "crash.xdmp" also
		            // matches.
		            return name.endsWith("dmp");
		        }
		    };

		    String [] list = dir.list(filter);
			return list;
		}
}
