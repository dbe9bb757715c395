/*
 * Turns device shakes into a location report for the native layer. Outside code feeds
 * accelerometer events to onSensorChanged. A reading above the threshold, at most once per 400 ms,
 * gathers the best last-known location, caches it, and queues a call to the native locationInfo on
 * the GL thread. setIsEnabled starts and stops the platform providers, the Baidu client below S,
 * the cell fallback and the accelerometer together. Static entry points switch to the UI thread
 * before touching the singleton, and disable/enable pause and later restore the enabled state
 * through m_isOpenShake.
 */
package com.misarel.happyfish.shake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;

public class ShakeAPI {

	private static final String TAG = "ShakeAPI";
	private static final int REQUECT_FINE_LOCATION = 1; //完整定位权限
	private static ShakeAPI m_instance = null;
	/**
	 * nativeGetLongtitude writes this and nativeGetLatitude reads it, so call them in that order
	 * to get a matching pair.
	 */
	private static Location m_locCache = null;
	/**
	 * 0 means nothing is pending, 1 means the next enable() turns shaking on, and 2 means it turns
	 * it off.
	 */
	private static int m_isOpenShake = 0;
	
	private Context m_context = null;
	private LocationManager m_locationManager = null;
	private CellLocationManager m_cellLocationManager = null;
	private LocationListener m_LocationListener = null;
	private ShakeAccelerometer m_shakeAccelerometer = null;
	private boolean m_isEnabled = false;
	private Location m_location = null;
	/**
	 * The time starts one second in the past, so the first shake already clears the 400 ms gap in
	 * isCanGetSensorEvent.
	 */
	private long m_lastShakeTime = System.currentTimeMillis() - 1000;

	private ShakeAPI() {
		m_context = ApplicationActivity.mActivity;
		m_locationManager = (LocationManager) m_context
				.getSystemService(Context.LOCATION_SERVICE);
		m_cellLocationManager =  new CellLocationManager(m_context);
		m_LocationListener = createLocationListener();
		m_shakeAccelerometer = new ShakeAccelerometer(m_context);
	}
	
	public static ShakeAPI getInstance() {
		if (m_instance == null) {
			m_instance = new ShakeAPI();
		}
        return m_instance;
	}
	
	private void setIsEnabled(boolean isEnabled) {
		// A call with the current value is ignored, so this path never registers listeners twice.
		if (m_isEnabled != isEnabled) {
			m_isEnabled = isEnabled;
			if (isEnabled) {
				// Below Android S the fine-location permission is required; from S on, the coarse
				// one is enough.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
					       m_context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
							m_context.getPackageName()) == PackageManager.PERMISSION_GRANTED
					       || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
					       m_context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
						   m_context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                       ) {
					createRequestLocationUpdates(LocationManager.GPS_PROVIDER, m_LocationListener);
					createRequestLocationUpdates(LocationManager.NETWORK_PROVIDER, m_LocationListener);
					createRequestLocationUpdates(LocationManager.PASSIVE_PROVIDER, m_LocationListener);
					// The SDK level is parsed from its string form; Baidu is used only below S,
					// the same test getLocation applies.
					if (Build.VERSION_CODES.S > Integer.parseInt(Build.VERSION.SDK)) {
						BaiduLocationAPI.getInstance().enable();
					}
					m_shakeAccelerometer.enable();
				} else {
					Toast.makeText(m_context,
							"请前往设置->应用->权限管理，允许游戏访问位置权限再使用此功能",
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// This one listener is removed from both the platform manager and the cell
				// manager, which covers every registration made above.
				removeRequestLocationUpdates(m_LocationListener);
				if (Build.VERSION_CODES.S > Integer.parseInt(Build.VERSION.SDK)) {
					BaiduLocationAPI.getInstance().disenable();
				}
				m_shakeAccelerometer.disable();
			}
		}
	}
	
	private boolean getIsEnabled() {
		return m_isEnabled;
	}
	
	private LocationListener createLocationListener() {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location loc) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.i(TAG, "Shake onProviderDisabled:" + provider);
			}

			@Override
			public void onProviderEnabled(String provider) {
				Log.i(TAG, "Shake onProviderEnabled:" + provider);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.i(TAG, "Shake onStatusChanged:" + provider + " status:"
						+ status);
			}
		};
	}
	
	private void refreshLocation(Location loc) {
		String msg;
		if (loc != null) {
			msg = " Current Location:(" + loc.getLatitude();
			msg = msg + ",";
			msg = msg + loc.getLongitude();
			msg = msg + ")\n Speed: " + loc.getSpeed();
			msg = msg + "\n Direction: " + loc.getBearing();
			Log.i(TAG, "Shake location:" + msg);
		} else {
			Log.e(TAG, "Shake loctaion is null!");
		}
		// A null result keeps the previous m_location, so later reads still see the last good fix.
		if (loc != null) {
			m_location = loc;
		}
	}
	
	private double getLatitude() {
		if (m_location != null) {
			return m_location.getLatitude();
		} else {
			// 999.0 lies outside any valid latitude (±90), so it cannot be mistaken for a real
			// fix.
			return 999.0;
		}
	}

	private double getLongitude() {
		if (m_location != null) {
			return m_location.getLongitude();
		} else {
			// 999.0 also lies outside any valid longitude (±180).
			return 999.0;
		}
	}
	
	/**
	 * The coordinates are read when the runnable runs on the GL thread, not when it is queued.
	 */
	private void noticeCPP() {
		((MainActivity) m_context).queueEventOnGLThread(new Runnable() {
			@Override
			public void run() {
				locationInfo(getLatitude(), getLongitude());
			}
		});
	}
	
	/**
	 * Restores the state captured by disable(). For example, if shaking is enabled, disable()
	 * stores 1 and switches it off, and enable() switches it back on and clears the flag to 0.
	 * Nothing happens before the singleton exists.
	 */
	public static void enable() {
		if (m_instance != null) {
			if (m_isOpenShake == 1) {
				ShakeAPI.getInstance().setIsEnabled(true);;
			} else if (m_isOpenShake == 2) {
				ShakeAPI.getInstance().setIsEnabled(false);
			}
			m_isOpenShake = 0;
		}
	}
	
	public static void disable() {
		if (m_instance != null) {
			if (ShakeAPI.getInstance().getIsEnabled()) {
				m_isOpenShake = 1;
			} else {
				m_isOpenShake = 2;
			}
			ShakeAPI.getInstance().setIsEnabled(false);
		}
	}
	
	private void createRequestLocationUpdates(String providerName,
			LocationListener listener) {
		try {
			boolean gpsOpen = m_locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			boolean netOpen = m_locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Log.i(TAG, "Shake createUpdates gpsOpen:" + gpsOpen + " netOpen:"
					+ netOpen + " provider:" + providerName);
			// Platform providers use a 1000 ms minimum interval and zero minimum distance.
			if (gpsOpen && providerName == "gps") {
				m_locationManager.requestLocationUpdates(providerName, 1000, 0,
						listener);
			}
			if (netOpen && providerName == "network") {
				m_locationManager.requestLocationUpdates(providerName, 1000, 0,
						listener);
			}
			// The passive name goes to the cell manager with a 10000 ms interval, and only while
			// the network provider is off.
			if (!netOpen && providerName == "passive") {
				m_cellLocationManager.requestLocationUpdates(providerName, 10000, 0,
						listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void removeRequestLocationUpdates(LocationListener listener) {
		Log.i(TAG, "Shake removeUpdates");
		m_locationManager.removeUpdates(listener);
		m_cellLocationManager.removeUpdates(listener);
	}

	/**
	 * Tries the sources in order and stops at the first non-null one: Baidu's cached fix below S,
	 * then GPS last-known, then network last-known, then the cell manager's. A platform source is
	 * skipped when its provider is off, and an exception keeps whatever was found so far.
	 */
	private Location getLocation() {
		Location loc = null;
		LocationManager m_locationManager = (LocationManager) m_context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOpen = m_locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean netOpen = m_locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Log.e(TAG, "Shake gpsOpen:" + gpsOpen + " netOpen:" + netOpen);
		try {
			// 优先获取百度地图定位
			if (Build.VERSION_CODES.S > Integer.parseInt(Build.VERSION.SDK)) {
				loc = BaiduLocationAPI.getInstance().getLastKnownLocation();
			}

			if (loc == null && gpsOpen) {
				loc = m_locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (loc == null && netOpen) {
				loc = m_locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (loc == null) {
				loc = m_cellLocationManager.getLastKnownLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loc != null) {
			Log.e(TAG, "Shake get location:" + loc.getProvider());
		}

		refreshLocation(loc);
		return loc;
	}

	public static void nativeEnableSDK(final boolean enabled) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShakeAPI.getInstance().setSDKEnabled(enabled);
			}
		});
	}

	/**
	 * Repeats getLocation's chain with a fresh CellLocationManager and without touching
	 * m_location. It stores the fix for nativeGetLatitude and returns 1.0 when nothing is found.
	 */
	public static double nativeGetLongtitude() {
		//跟getLocation差不多流程，为native层做了同步缓存，保证拿到自己预期的数据
		Location loc = null;
		Context m_context = ApplicationActivity.mActivity;
		CellLocationManager m_cellLocationManager = new CellLocationManager(m_context);
		LocationManager m_locationManager = (LocationManager) m_context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsOpen = m_locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean netOpen = m_locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Log.e(TAG, "Shake gpsOpen:" + gpsOpen + " netOpen:" + netOpen);
		try {
			// 优先获取百度地图定位
			if (Build.VERSION_CODES.S > Integer.parseInt(Build.VERSION.SDK)) {
				loc = BaiduLocationAPI.getInstance().getLastKnownLocation();
			}
			if (loc == null && gpsOpen) {
				loc = m_locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (loc == null && netOpen) {
				loc = m_locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (loc == null) {
				loc = m_cellLocationManager.getLastKnownLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loc != null) {
			Log.e(TAG, "Shake get location:" + loc.getProvider());
		}

		m_locCache = loc;
		if (loc != null) {
			return loc.getLongitude();
		} else {
			return 1.0;
		}
	}
	
	public static double nativeGetLatitude() {
		if (m_locCache != null) {
			return m_locCache.getLatitude();
		} else {
			return 1.0;
		}
	}
	
	private boolean isCanGetSensorEvent() {
		// At 399 ms after the last shake this returns false; at 400 ms it returns true.
		if (System.currentTimeMillis() - m_lastShakeTime >= 400)
			return true;
		return false;
	}
	
	private void setLastShakeTime() {
		m_lastShakeTime = System.currentTimeMillis();
	}
	
	public static void setShakeEnabled(final boolean isEnabled) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShakeAPI.getInstance().setIsEnabled(isEnabled);
			}
		});
	}
	
	public void setSDKEnabled(boolean enabled) {
		if (Build.VERSION_CODES.S > Integer.parseInt(Build.VERSION.SDK)) {
			if (enabled) {
				BaiduLocationAPI.getInstance().enable();
			} else {
				BaiduLocationAPI.getInstance().disenable();
			}
		}
	}
	
	public static void setIsOpenShake(final int isOpenShake) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_isOpenShake = isOpenShake;
			}
		});
	}
	
	/**
	 * time is passed to Vibrator.vibrate as a duration in milliseconds.
	 */
	public static void vibrate(final int time) {
		ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Shake vibrate..." + time);
				Vibrator vibrator = (Vibrator) ApplicationActivity.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(time);
			}
		});
	}

	public static void onSensorChanged(SensorEvent event) {
		// Events that arrive before the singleton exists, or while shaking is disabled, are
		// dropped.
		if (m_instance != null && ShakeAPI.getInstance().m_isEnabled
				&& ShakeAPI.getInstance().isCanGetSensorEvent()) {
			float x, y, z;
			float[] values = event.values;
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				x = values[0];
				y = values[1];
				z = values[2];
				// Values are in m/s², so gravity alone (about 9.8) stays below 14; a reading of 15
				// on any one axis triggers.
				if (Math.abs(x) > 14 || Math.abs(y) > 14 || Math.abs(z) > 14) {
					ShakeAPI.getInstance().getLocation();
					// The timestamp changes only after a triggered shake, so readings below the
					// threshold never delay the next one.
					ShakeAPI.getInstance().setLastShakeTime();
					ShakeAPI.getInstance().noticeCPP();
				}
			}
		}
	}

	/**
	 * Runs the same path as a real shake, with the same enabled and 400 ms checks, but needs no
	 * sensor data.
	 */
	public static void simulateShake() {
		if (m_instance != null && ShakeAPI.getInstance().m_isEnabled
				&& ShakeAPI.getInstance().isCanGetSensorEvent()) {
			ShakeAPI.getInstance().getLocation();
			ShakeAPI.getInstance().setLastShakeTime();
			ShakeAPI.getInstance().noticeCPP();
		}
	}

	private static native void locationInfo(double latitude, double longitude);
}
