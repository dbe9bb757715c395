/*
 * Maps push sequence numbers to switch categories and priorities, shifts a Calendar into a daily
 * delivery window, and keeps a queue of string maps in SharedPreferences. saveDC appends one map
 * as a JSON object to a JSON array string. sendDC reads every stored object back, passes each to
 * DCProcessor.sendDCForJava and then removes the stored list. Both methods share the preference
 * file and key below, so only maps saved before a sendDC call are sent by it.
 */
package com.misarel.happyfish.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.poseidon.DCProcessor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils to manage push notification
 */
public class PushNotificationUtils {
    /**
     * Preference file and key shared by saveDC and sendDC; the stored value is a JSON array of
     * flat string-to-string objects.
     */
    private static final String PREF_DC_NAME = "notification_dc_prefs";
    private static final String KEY_DC_LIST = "dc_list";
    /**
     * Several numbers share one type (3 and 4, 10 to 12, 101 to 103); any number not listed, such
     * as 0, 1 or 15, falls to PNST_unknown.
     */
    public static PushNotificationSwitchType getSwitchTypeBySeqNum(int seqNum) {
        switch (seqNum){
            case 2:
                return PushNotificationSwitchType.PNST_VIP;
            case 3:
            case 4:
                return PushNotificationSwitchType.PNST_mateFish;
            case 5:
                return PushNotificationSwitchType.PNST_fishEgg;
            case 6:
                return PushNotificationSwitchType.PNST_bandFish;
            case 7:
                return PushNotificationSwitchType.PNST_gemCombine;
            case 8:
                return PushNotificationSwitchType.PNST_crownTrade;
            case 9:
                return PushNotificationSwitchType.PNST_summon;
            case 10:
            case 11:
            case 12:
                return PushNotificationSwitchType.PNST_social;
            case 13:
                return PushNotificationSwitchType.PNST_feedFish;
            case 14:
                return PushNotificationSwitchType.PNST_collectProduce;
            case 101:
            case 102:
            case 103:
                return PushNotificationSwitchType.PNST_return;
            default:
                return PushNotificationSwitchType.PNST_unknown;
        }
    }

    /**
     * Scans every PushNotificationSequenceNum and returns the priority of the first constant whose
     * value field matches.
     */
    public static int getPriorityByValue(int value){
        // Should not use valueOf
        for(PushNotificationSequenceNum num:PushNotificationSequenceNum.values()){
            if (num.value == value){
                return num.priority;
            }
        }
        // Unknown id, treat it as minimum priority.
        return 0;
    }

    // Moves the date into the notification window [startHour, endHour:00], delayed by waitSeconds after the window start
    public static Calendar adjustToNotificationWindow(Calendar c, int startHour, int endHour, int waitSeconds) {
        // The Calendar passed in is changed in place and also returned. For example, with
        // startHour 9, endHour 22 and waitSeconds 300, 07:40 becomes 09:05:00 the same day, 22:01
        // becomes 09:05:00 the next day, and 15:00 is returned untouched. Milliseconds are never
        // reset, and a time already inside the window gets no wait added.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        if (hour < startHour) {
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.add(Calendar.SECOND, waitSeconds);
            return c;
        } else if (hour > endHour || (hour == endHour && minute > 0)) {
            // Calendar.add carries over month and year ends, so 31 December moves to 1 January of
            // the next year.
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.add(Calendar.SECOND, waitSeconds);
            return c;
        }
        return c;
    }

    public static void saveDC(Context context, Map<String, String> dc) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_DC_NAME, Context.MODE_PRIVATE);
        // The "[]" default lets the first save start a new array.
        String json = prefs.getString(KEY_DC_LIST, "[]");
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> entry : dc.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            jsonArray.put(obj);
            // The whole array is rewritten on each call, so the stored string grows by one object
            // per call until sendDC removes it.
            prefs.edit().putString(KEY_DC_LIST, jsonArray.toString()).apply();
        } catch (JSONException e) {
            // If the stored string is not a valid JSON array, nothing is appended and the stored
            // list is left unchanged.
            e.printStackTrace();
        }
    }

    public static void sendDC(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_DC_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_DC_LIST, "[]");
        try {
            JSONArray jsonArray = new JSONArray(json);
            // An empty or missing list returns early without touching the preferences.
            if (jsonArray.length() == 0) {
                Log.d("PushNotification", "No save dc");
                return;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Map<String, String> dc = new HashMap<>();
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        dc.put(key, obj.getString(key));
                    }
                    // Each stored object is sent in its own call, always with the same two fixed
                    // leading arguments.
                    DCProcessor.sendDCForJava("pushMSG", "push", dc);
                }
                // Removal only happens after every object has gone through the loop; if
                // getJSONObject or getString throws part way, the whole list is kept, including
                // objects already passed on in this call.
                prefs.edit().remove(KEY_DC_LIST).apply();
                Log.d("PushNotification", "All dc sent and cleared.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
