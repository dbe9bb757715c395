package com.misarel.webview.utils;

import com.misarel.webview.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signing of the portal request. getMD5Str is the gsp crypto SecretUtils one.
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
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			logger.e(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			logger.e(e.getMessage(), e);
		}
		byte[] resultByte = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < resultByte.length; i++) {
			if (Integer.toHexString((int) resultByte[i] & 0xFF).length() == 1) {
				md5StrBuff.append("0").append(
						Integer.toHexString((int) resultByte[i] & 0xFF));
			} else {
				md5StrBuff.append(Integer
						.toHexString((int) resultByte[i] & 0xFF));
			}
		}

		return md5StrBuff.toString();
	}
}
