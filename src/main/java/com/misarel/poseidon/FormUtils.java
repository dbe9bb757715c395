/*
 * Builds application/x-www-form-urlencoded text. createParams turns a map into NameValuePair
 * items, and buildFormData joins them as name=value pairs separated by '&', URL-encoding each
 * side.
 */
package com.misarel.poseidon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormUtils {
    public static String buildFormData(List<NameValuePair> paramsList) {
        return buildFormData(paramsList, "UTF-8");
    }
    /**
     * A null or empty list gives an empty string. A null name or value is encoded as empty, so
     * [(a, "x y"), (b, null)] gives "a=x+y&b=".
     */
    public static String buildFormData(List<NameValuePair> paramsList, String encoding) {
        if (paramsList == null || paramsList.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (NameValuePair item : paramsList) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encode(item.getName(), encoding));
            result.append("=");
            result.append(encode(item.getValue(), encoding));
        }
        return result.toString();
    }
    /**
     * An unsupported encoding falls back to UTF-8, and the raw value is the last fallback.
     */
    private static String encode(String value, String encoding) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, encoding);
        } catch (UnsupportedEncodingException e) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
            }
        }
        return value;
    }
    /**
     * Pairs follow the map's key iteration order: a HashMap gives no fixed order, while a
     * LinkedHashMap keeps insertion order.
     */
    public static List<NameValuePair> createParams(Map<String, String> params) {
        Set<String> keys = params.keySet();
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        for (String key : keys) {
            paramsList.add(new NameValuePair(key, params.get(key)));
        }
        return paramsList;
    }
}
