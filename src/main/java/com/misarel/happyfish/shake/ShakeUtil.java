/*
 * Provides the HTTP and JSON helpers behind the cell-based lookup. getJsonCell builds the request
 * body from cell identifiers, and httpPostConnection posts it synchronously through OkHttp with
 * browser-style headers. getLocationFromJson then turns the reply into an android Location.
 * getLocation chains all three for logging, and the other methods are stream and network-state
 * helpers.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.misarel.happyfish.net.NetworkUtils;
import com.misarel.poseidon.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeUtil {
	private static final String TAG = "ShakeUtil";
	public static final String HttpURL = "http://www.minigps.net/minigps/map/google/location";

	/**
	 * Returns the raw reply rather than the parsed Location, which is only logged; any failure
	 * gives an empty string.
	 */
	public static String getLocation(String json) {
		String ret = "";
		try {
			Log.i(TAG, "request = " + json);
			String result = httpPostConnection(HttpURL, json);
			Log.i(TAG, "result = " + result);
			Location location = getLocationFromJson(result);
			Log.i(TAG, "loc:" + location);
			ret = result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


    /**
     * Blocks the calling thread until the reply arrives. The try-with-resources block closes the
     * response once the body is read. A failed status or a missing body throws an IOException
     * carrying the status code.
     */
    public static String httpPostConnection(String destUrl, String data) throws IOException {
		MediaType json = MediaType.parse("application/json; charset=utf-8");
		RequestBody body = RequestBody.create(json, data);

		okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
		builder.url(destUrl);
		builder.post(body);
		builder.addHeader("Accept", "application/json, text/javascript, */*; q=0.01");
		builder.addHeader("Accept-Charset", "GBK,utf-8;q=0.7,*;q=0.3");
		builder.addHeader("Accept-Language", "zh-CN,zh;q=0.8");
		builder.addHeader("Connection", "Keep-Alive");
		builder.addHeader("Content-Type", "application/json; charset=UTF-8");
		builder.addHeader("Referer", "http://www.minigps.net/map.html");
		builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4" + "X-Requested-With:XMLHttpRequest");
		builder.addHeader("X-Requested-With", "XMLHttpRequest");
		builder.addHeader("Host", "www.minigps.net");
		okhttp3.Request request = builder.build();

        OkHttpClient client = HttpUtils.getHttpClient(10, -1, false);

		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful() || response.body() == null) {
				Log.v(TAG, "HTTP error: " + response.code());
				throw new IOException("HTTP error: " + response.code());
			} else {
				return response.body().string();
			}
		}
	}
    
    public static String httpPostDefault(String destUrl, String json) throws IOException {
		return httpPostConnection(destUrl, json);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes the input stream too, so
     * callers cannot reuse it.
     */
    public static byte[] read(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        while ((len = inStream.read(data)) != -1) {
            outStream.write(data, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }
    
    /**
     * Builds one entry in a cell_towers array. The identifiers are written as decimal strings
     * while age stays a number, so lac 10 becomes "10".
     */
    public static String getJsonCell(int mcc, int mnc, int lac, int cellid) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("version", "1.1.0");
        result.put("host", "maps.google.com");
        JSONArray cells = new JSONArray();
        JSONObject cell = new JSONObject();
        cell.put("location_area_code", "" + lac);
        cell.put("mobile_country_code", "" + mcc);
        cell.put("mobile_network_code", "" + mnc);
        cell.put("age", 0);
        cell.put("cell_id", "" + cellid);
        cells.put(cell);
        result.put("cell_towers", cells);
        return result.toString();
    }

    /**
     * Expects a top-level "location" object with numeric latitude and longitude; a missing key
     * throws JSONException. An exact (0, 0) result counts as no fix and gives null.
     */
    public static Location getLocationFromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject locObj = (JSONObject) jsonObject.get("location");
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(locObj.getDouble("latitude"));
        location.setLongitude(locObj.getDouble("longitude"));
        location.setTime(System.currentTimeMillis());
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
        	return null;
        } else {
        	return location;
        }
    }

    public static boolean isNetworkAvaliable(Context context) {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // Having no active network at all counts as unavailable.
        if (networkinfo == null) {
            return flag;
        }
        flag = networkinfo.isAvailable();
        return flag;
    }

    public static boolean isWifiNetwrokType(Context context) {
    	// The context argument is unused; the answer comes from NetworkUtils alone.
    	return NetworkUtils.isWifi();
    }
}
