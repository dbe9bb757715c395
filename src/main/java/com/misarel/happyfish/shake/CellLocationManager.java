/*
 * Looks up the serving GSM cell and resolves it to coordinates by posting a JSON cell description
 * through ShakeUtil, then passes the result to the inherited updateLocation. Any failure,
 * including having no cell, is swallowed and skips the update.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

public class CellLocationManager extends ShakeLocationManager {
	protected final static String TAG = "CellLocationManager";

	private class SCell {
		public int MCC;
		public int MNC;
		public int LAC;
		public int CID;
	};

	public CellLocationManager(Context context) {
		m_context = context;
	}

	private SCell getCellInfo() {
		SCell cell;
		TelephonyManager tm = (TelephonyManager) m_context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The cast assumes a GSM cell; a null cell location ends the lookup with no result.
		GsmCellLocation loc = (GsmCellLocation) tm.getCellLocation();
		if (loc == null) {
			return null;
		}
		cell = new SCell();
		String operator = tm.getNetworkOperator();
		// The operator string is split after three digits: "12345" gives MCC 123 and MNC 45.
		cell.MCC = Integer.parseInt(operator.substring(0, 3));
		cell.MNC = Integer.parseInt(operator.substring(3));
		cell.CID = loc.getCid();
		cell.LAC = loc.getLac();
		return cell;
	}

	@Override
	public void getLocation() {
		try {
			SCell cell = getCellInfo();
			if (cell == null) {
				return;
			}
			String jsonCell = ShakeUtil.getJsonCell(cell.MCC, cell.MNC, cell.LAC, cell.CID);
			// This is a blocking HTTP call, so getLocation must run off the main thread.
			String result = ShakeUtil.httpPostDefault(ShakeUtil.HttpURL, jsonCell);
			Location location = ShakeUtil.getLocationFromJson(result);
			if (location != null) {
				// A null parse result is still passed to updateLocation below.
				location.setProvider("cell");
			}
			if (isLog) {
				Log.i(TAG, "Shake request = " + jsonCell);
				Log.i(TAG, "Shake result = " + result);
				Log.i(TAG, "Shake location:" + location);
			}
			updateLocation(location);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
