/*
 * Static helpers that open a link in an external viewer and query the active network through the
 * system ConnectivityManager. openUrl starts an ACTION_VIEW activity from the activity that
 * MainActivity.getCurActivity returns, and it reports failure as false instead of throwing.
 * isConnected and isWifi read the network from MainApplicationWrapper.application, so that field
 * must be set before either is called.
 */
package com.misarel.happyfish.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.utils.LogUtils;

public class NetworkUtils
{
	public static boolean openUrl(String url) {
		LogUtils.log ("openUrl:" + url);
		try {
			Context context = MainActivity.getCurActivity();
			// With no current activity, or a null or empty URL, it returns false before any launch
			// is tried.
			if (context == null || url == null || url.length() == 0) {
				return false;
			}

			Uri uri = Uri.parse(url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			LogUtils.log ("openUrl startActivity:" + url);

			return true;
		} catch (Exception e) {
			LogUtils.e("failed in openUrl()", e);
		}

		return false;
	}

	public static boolean isConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) MainApplicationWrapper.application.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				// Both isConnected() and the CONNECTED state are required; a network that is only
				// connecting, or no active network, gives false.
				if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isWifi() {
		// A fake network type of 2 from StartupConfig forces a non-Wi-Fi answer before the real
		// network is looked at.
		if (StartupConfig.getFakeNetWorkType() == 2) {
			return false;
		}
		ConnectivityManager connect_mag = (ConnectivityManager) MainApplicationWrapper.application
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect_mag == null) {
			return false;
		}
		NetworkInfo net_info = connect_mag.getActiveNetworkInfo();
		// Only the type of the active network counts; with no active network the result is false.
		if (net_info != null && net_info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}

	}
}
