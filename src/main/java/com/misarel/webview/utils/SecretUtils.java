/*
 * Produces request signatures. encryptParam joins the parameter values in key order, appends the
 * secret, and passes the string to getMD5Str, which logs any hashing failure and rethrows it as an
 * unchecked exception.
 */
package com.misarel.webview.utils;

import com.misarel.happyfish.utils.MD5Helper;
import com.misarel.webview.log.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signing of the portal request: lower-case hex MD5 (MD5Helper) of the values and the secret.
 */
public class SecretUtils {

	private static Logger logger = Logger
			.getLogger("com.misarel.webview.utils.SecretUtils");

	/**
	 * The sig of a request: the MD5 of every value, in key order, followed by the secret. Null
	 * values count as "". This is the scheme GspProxy.gethelpUrl spells out field by field
	 * (app first, then ct, ext, ... vip, then the secret).
	 */
	public static String encryptParam(Map<String, String> params, String secret) {
		StringBuilder encryptStr = new StringBuilder();
		// The TreeMap sorts the keys, so the caller's map order never matters, and the keys
		// themselves are not hashed. Example: {b="2", a="1"} with secret "k" hashes the string
		// "12k".
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
			Object value = entry.getValue();
			encryptStr.append(value == null ? "" : value);
		}
		encryptStr.append(secret);
		return getMD5Str(encryptStr.toString());
	}

	/**
	 * 16进制返回字符MD5加密串
	 * 
	 * @param str
	 * @return
	 */
	public static String getMD5Str(String str) {
		try {
			return MD5Helper.MD5(str);
		} catch (Exception e) {
			logger.e(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
