/*
 * String helpers: joining arrays, null-aware equality, hex encoding through ObbUtils, and short
 * time-zone, date and time strings for the current moment built from device defaults.
 */
package com.misarel.happyfish.utils;

import com.misarel.happyfish.obbUpdate.ObbUtils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {
	public static String getString(Context context, int id){
		return context.getString(id);
	}
	
	/**
	 * A null array gives "", and a null element is appended as "null". join(",", {"a","b","c"})
	 * gives "a,b,c".
	 */
	public static String join(String split, String[] items){
		if(items == null){
			return "";
		}
		
		StringBuilder join = new StringBuilder();
		for(int i = 0; i < items.length; i++){
			if(i > 0){
				join.append(split);
			}
			join.append(items[i]);
		}
		
		return join.toString();
	}
	
	public static String getTimeZone(){
		// Integer division truncates toward zero, so only whole hours remain. An offset of
		// 19800000 ms (+5:30) gives "+5", and zero gives "+0".
		int zoneValue = TimeZone.getDefault().getRawOffset() / 3600000;
		String zeneInfo = ((zoneValue >= 0)?"+":"-") + Math.abs(zoneValue);
		LogUtils.log("getTimeZone = " + zeneInfo);
		return zeneInfo;
	}
	
	public static String getBeijingDate(){
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.CHINA);//设置日期格式
		Date date = new Date();
		String bjTime = df.format(date);
		LogUtils.log("getBeijingDate = " + bjTime);
		return bjTime;
	}
	
	public static String getBeijingTime(){
		// HHmmss uses a 24-hour clock, so 2:05:09 PM gives "140509".
		SimpleDateFormat df = new SimpleDateFormat("HHmmss", Locale.CHINA);//设置日期格式
		Date date = new Date();
		String bjTime = df.format(date);
		LogUtils.log("getBeijingTime = " + bjTime);
		return bjTime;
	}
	
	
	public static boolean equals(String s1,String s2){
		// Two nulls compare equal; a null and a non-null never do.
		return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
	}

	/** Lower-case hex of the bytes, two characters each; for example {0x0f, (byte) 0xa0} gives "0fa0". */
	public static String toHexString(byte[] bytes){
		return ObbUtils.toHexString(bytes);
	}
}
