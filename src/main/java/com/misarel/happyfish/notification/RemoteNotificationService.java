/*
 * Polls a server for a notification text on a background thread that starts in onCreate. Each
 * cycle builds a URL from the StartupConfig host and path plus the device MAC address and uuid,
 * and fetches the reply as a string through HttpUtils. If the trimmed reply starts with a fixed
 * prefix and the rest differs from the configured empty marker, that text is posted through
 * Notifier. After each poll the thread sleeps for the configured number of minutes. onDestroy sets
 * the destroyed flag and interrupts the thread, which ends the loop. onBind returns null, so the
 * service is started rather than bound.
 */
package com.misarel.happyfish.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;

/**
 * Remote notification service
 */
public class RemoteNotificationService extends Service {
	private static final String TAG = "RemoteNotificationService";
	/**
	 * Created and started in onCreate and interrupted in onDestroy.
	 */
	private Thread thread;
	/**
	 * Volatile so that the write made by onDestroy on the main thread is seen by the polling
	 * thread.
	 */
	private volatile boolean destroyed = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
		Log.d(TAG, TAG + " onCreate");
		Log.d(TAG, TAG + " time = " + StartupConfig.getRemoteNotificationIntervalMinutes());
        super.onCreate();
        
        thread = new Thread() {
        	@Override
        	public void run() {
        		// The first poll runs straight away, before any sleep.
        		while (!destroyed) {
        			checkNotification();
        			
        			try {
        				// checked again here: an interrupt that came during the poll may have been lost
        				if (!destroyed) {
        					// The interval is read again on every cycle, so a changed setting
        					// applies from the next sleep; 30 minutes gives 30 × 60000 = 1,800,000
        					// ms, computed as a long.
        					Thread.sleep(StartupConfig.getRemoteNotificationIntervalMinutes() * 60000L);
        				}
					} catch (Exception e) {
						LogUtils.e(RemoteNotificationService.class.getCanonicalName(), e);
					}
        		}
        	}
        	
        	private void checkNotification() {
	        	try {
	        		Log.d(TAG, TAG + " start");
	        		Log.d(TAG, TAG + " 1");
	        		Log.d(TAG, TAG + " " + StartupConfig.getServerHost());
	        		Log.d(TAG, TAG + " " + StartupConfig.getRemoteNotificationServer());
	        		String urlAddress = "http://" + StartupConfig.getServerHost() + StartupConfig.getRemoteNotificationServer();
	        		urlAddress += "?mac=" + MetaInfo.getMacAddress() + "&uuid=" + MetaInfo.getUuid();
	        		Log.d(TAG, TAG + " url = " + urlAddress);
	        		String strResult = HttpUtils.stringFromUrl(urlAddress, -1);
	        		Log.d(TAG, TAG + "RemoteNotificationService 2");
	        		Log.d(TAG, TAG + " strResult1 = " + strResult);
	        		// A null reply throws here; the catch below handles it, so no notification is
	        		// shown for that poll.
	        		strResult = strResult.trim();
	        		Log.d(TAG, TAG + " strResult2 = " + strResult);
	        		Log.d(TAG, TAG + " emptyString = " + StartupConfig.getRemoteNotificationEmptyString());
	        		// 4 is the length of the "c368" prefix
	        		if (strResult.startsWith("c368")) {
	        			// For example, a reply of "c368hello" leaves "hello".
	        			strResult = strResult.substring(4);
	        			Log.d(TAG, TAG + " strResult3 = " + strResult);
	        			// A remainder equal to the configured empty marker means there is nothing
	        			// to show.
	        			if (!strResult.equals(StartupConfig.getRemoteNotificationEmptyString())) {
		        			Notifier notifier = new Notifier(RemoteNotificationService.this);
		        			// The same text is passed in two argument positions, and the other
		        			// arguments are fixed.
		        			notifier.notify("", "", "0", 1000, strResult, strResult, "");
		        		}
	        		}
	        	} catch (Exception e) {
	        		Log.e(TAG, TAG + " Unable to get remote notification");
	        		e.printStackTrace();
	        	}
        	}
        };
        thread.start();
    }
	
	@Override
    public void onDestroy() {
        // The flag is set before the interrupt, so the thread sees it as soon as it wakes.
        destroyed = true;
        thread.interrupt();
        super.onDestroy();
    }
}
