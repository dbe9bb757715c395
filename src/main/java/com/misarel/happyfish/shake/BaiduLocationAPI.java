/*
 * Wraps one lazily created LocationClient that ShakeAPI tries first for a fix on devices below
 * Android S. The constructor configures and starts the client once. After that, enable and
 * disenable restart or stop it. getLastKnownLocation converts the client's cached fix into an
 * android Location, or returns null for failed or near-zero fixes so callers fall through to other
 * sources. If creating the client throws, the field stays null and every public method does
 * nothing or returns null.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.misarel.happyfish.ApplicationActivity;

public class BaiduLocationAPI {
	private final static String TAG = "BaiDuLocationAPI";

	private Context m_context = null;
	private static BaiduLocationAPI m_instance = null;
	private LocationClient m_locationClient = null;

	private BaiduLocationAPI() {
		m_context = ApplicationActivity.mActivity;
		initLocation();
	}

	public static BaiduLocationAPI getInstance() {
		if (m_instance == null) {
			m_instance = new BaiduLocationAPI();
		}
		return m_instance;
	}

	private void initLocation() {
		LocationClient.setAgreePrivacy(true);
		try {
			m_locationClient = new LocationClient(m_context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (m_locationClient == null) {
			return;
		}
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setProdName("LocationHappyFish");
		// While started, the client takes a fix every 2000 ms; requestLocation below asks for one
		// at once.
		option.setScanSpan(2000);
		m_locationClient.setLocOption(option);
		m_locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
			}
		});
		m_locationClient.start();
		int type = m_locationClient.requestLocation();
		Log.e(TAG, "Shake Baidu start type:" + type);
	}

	public void enable() {
		if (m_locationClient != null) {
			m_locationClient.start();
			m_locationClient.requestLocation();
			Log.i(TAG, "Shake Buidu enable");
		}
	}

	public void disenable() {
		if (m_locationClient != null) {
			m_locationClient.stop();
			Log.i(TAG, "Shake Buidu disenable");
		}
	}
	
	public Location getLastKnownLocation() {
		if (m_locationClient == null) {
			return null;
		}
		// 直接返回上次的定位坐标，不发请求
		BDLocation baiduLocation = m_locationClient.getLastKnownLocation();
		Location location = null;
		// A loc type in the inclusive range 162 to 167, such as 165, is logged and gives null.
		if (baiduLocation != null) {
			// 百度可以主动要求定位，所以如果定位失败，直接返回null，方便外层定位尝试其它定位
			if (baiduLocation.getLocType() >= 162 && baiduLocation.getLocType() <= 167) {
				Log.e(TAG, "Shake Buidu errType:" + baiduLocation.getLocType());
				return null;
			}
			// Both coordinates within one degree of zero, such as (0.4, -0.7), count as an empty
			// fix and give null; (0.4, 30.1) passes.
			if (Math.abs(baiduLocation.getLatitude()) < 1.0 && Math.abs(baiduLocation.getLongitude()) < 1.0) {
				Log.e(TAG, "Shake Buidu Gps:(0, 0)");
				return null;
			}
			location = new Location(LocationManager.PASSIVE_PROVIDER);
			location.setLatitude(baiduLocation.getLatitude());
			location.setLongitude(baiduLocation.getLongitude());
			// The timestamp is the moment of conversion, not when the client obtained the fix.
			location.setTime(System.currentTimeMillis());
			// This replaces the passive provider name set in the constructor, so ShakeAPI's log
			// reports "baidu".
			location.setProvider("baidu");
		}
		return location;
	}

}
