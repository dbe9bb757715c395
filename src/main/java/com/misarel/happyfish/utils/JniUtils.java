/*
 * Keeps a static table of ten string slots that callers fill by index with setValue and read back
 * as strings or parsed numbers. An out-of-range index is logged; a write with it is ignored and a
 * read gives 0 or "".
 */
package com.misarel.happyfish.utils;

import android.util.Log;

public class JniUtils {

    private static final String TAG = "JniUtils";
    /**
     * Shared by all callers. A slot never written holds null, so getString returns null and the
     * numeric getters throw on it, as they do on text that does not parse.
     */
    private static String[] array = new String[10];

    public static void setValue(int index, String value) {
        if (isErrorIndex(index)) {
            return;
        }
        array[index] = value;
    }

    public static float getFloat(int index) {
        if (isErrorIndex(index)) {
            return 0f;
        }
        return Float.parseFloat(array[index]);
    }

    public static int getInt(int index) {
        if (isErrorIndex(index)) {
            return 0;
        }
        return Integer.parseInt(array[index]);
    }

    public static long getLong(int index) {
        if (isErrorIndex(index)) {
            return 0L;
        }
        return Long.parseLong(array[index]);
    }

    public static String getString(int index) {
        if (isErrorIndex(index)) {
            return "";
        }
        return array[index];
    }

    public static double getDouble(int index) {
        if (isErrorIndex(index)) {
            return 0d;
        }
        return Double.parseDouble(array[index]);
    }
    
    private static boolean isErrorIndex(int index)
    {
    	// The do/while(false) lets each failed check break out to the single return.
    	boolean isError = false;
    	do
    	{
    		if (array == null)
    		{
    			isError = true;
    			 Log.e(TAG, "JniUtils array == null");
    			 break;
    		}
    		
    		if ((index < 0) || (index >= array.length))
    		{
    			isError = true;
    			Log.e(TAG, "JniUtils out of index:" + index);
    			break;
    		}
    	}while(false);
    	
    	return isError;
    } 
}
