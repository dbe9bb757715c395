/*
 * Computes MD5 digests and renders them as hex strings. The String overloads hash the UTF-8 bytes
 * of the text, and MD5NoThrow swallows every failure into an empty result.
 */
package com.misarel.happyfish.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings. Strings are hashed as their UTF-8 bytes.
 */
public class MD5Helper {

	public static String getMD5OfBytes(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return StringUtils.toHexString(digest.digest(data));
	}

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Fixing UTF-8 gives the same digest on every device, whatever its default charset.
		return getMD5OfBytes(text.getBytes("UTF-8"));
	}

	/** As MD5, but gives "" instead of throwing. */
	public static String MD5NoThrow(String text) {
		// Also catches the NullPointerException from a null text, which likewise yields "".
		try {
			return MD5(text);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
