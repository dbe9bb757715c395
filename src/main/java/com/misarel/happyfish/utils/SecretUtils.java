/*
 * Encrypts and decrypts byte payloads with DES through DesPKCS7Encrypter, taking both key and IV
 * from the MD5 of a string key. encrypt puts a 16-byte MD5 digest in front of the payload before
 * ciphering, and decrypt removes those 16 bytes after deciphering. The b64 variants wrap both with
 * Base64. Every step logs through LogUtils, and the cipher methods return null when any exception
 * is thrown.
 */
package com.misarel.happyfish.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecretUtils {
	/**
	 * Returns the MD5 of the UTF-8 bytes of str as 32 lower-case hex characters.
	 */
	private static String getMD5Str(String str) {

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {

			LogUtils.e("NoSuchAlgorithmException", e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {

			LogUtils.e("UnsupportedEncodingException", e);
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {

			// 0xFF & maps the signed byte to 0..255. Values below 16 give a single hex digit, so a
			// 0 is prepended: byte -1 gives "ff" and 5 gives "05".
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {

				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			} else {

				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}

		return md5StrBuff.toString();
	}

	/**
	 * Returns the raw 16-byte MD5 of the UTF-8 bytes of str; encrypt and decrypt split it into DES
	 * key and IV.
	 */
	private static byte[] getMD5Byte(String str) {

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {

			LogUtils.e("NoSuchAlgorithmException", e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {

			LogUtils.e("UnsupportedEncodingException", e);
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		return byteArray;
	}

	/**
	 * Like getMD5Byte, but hashes the given bytes directly with no string encoding.
	 */
	private static byte[] getBytesMD5Byte(byte[] teg) {

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(teg);
		} catch (NoSuchAlgorithmException e) {

			LogUtils.e("NoSuchAlgorithmException", e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		}

		byte[] byteArray = messageDigest.digest();

		return byteArray;
	}

	/**
	 * Logs each byte as a signed decimal after a space, so 0xff appears as -1.
	 */
	public static void outputByte(byte[] in, String msg) {
		String str_out = "";

		for (int i = 0; i < in.length; i++) {
			str_out += " ";
			str_out += (int) in[i];
		}

		LogUtils.log(msg + str_out);
	}

	public static byte[] encrypt(String strkey, byte[] data) {
		LogUtils.log("encrypt start");

		// An MD5 digest is always 16 bytes, so the 8-byte key and IV copies below stay inside it.
		byte[] key = getMD5Byte(strkey);
		LogUtils.log("key len = " + key.length);

		String res_Data = new String(data);
		LogUtils.log("res_Data = " + res_Data);

		// The digest is taken over data decoded with the platform charset and re-encoded as UTF-8,
		// not over the raw bytes.
		byte[] res_Data_md5 = getMD5Byte(res_Data);
		outputByte(res_Data_md5, "res_Data_md5");

		// The buffer holds the 16 digest bytes and then the payload, so a 5-byte payload gives a
		// 21-byte buffer.
		byte[] Data_L = new byte[res_Data_md5.length + data.length];
		System.arraycopy(res_Data_md5, 0, Data_L, 0, 16);
		System.arraycopy(data, 0, Data_L, 16, data.length);
		outputByte(Data_L, "Data_L");

		// first 8 bytes of the key digest are the DES key, last 8 the IV
		byte[] keyBytes = new byte[8];
		System.arraycopy(key, 0, keyBytes, 0, 8);

		byte[] ivBytes = new byte[8];
		System.arraycopy(key, 8, ivBytes, 0, 8);

		LogUtils.log("keyBytes len = " + keyBytes.length);
		LogUtils.log("ivBytes len = " + ivBytes.length);

		try {
			DesPKCS7Encrypter des = new DesPKCS7Encrypter(keyBytes, ivBytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(Data_L);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			des.encrypt(bais, baos);

			outputByte(baos.toByteArray(), "des_res");

			return baos.toByteArray();
		} catch (Exception e) {
			LogUtils.e("SecretUtils ", e);
			e.printStackTrace();
		}

		return null;
	}

	public static String encryptb64(String key, byte[] data) {
		byte[] desData = encrypt(key, data);
		if (desData == null) {
			return null;
		} else {
			// Base64.DEFAULT breaks long output into lines and ends it with a newline.
			return Base64.encodeToString(desData, Base64.DEFAULT);
		}
	}

	/**
	 * Derives the same key and IV as encrypt, deciphers the data, and returns the bytes after the
	 * 16-byte digest prefix. It returns null on any exception.
	 */
	public static byte[] decrypt(String strkey, byte[] data) {
		LogUtils.log("decrypt start");

		byte[] key = getMD5Byte(strkey);

		LogUtils.log("data.length = " + data.length);

		byte[] keyBytes = new byte[8];
		System.arraycopy(key, 0, keyBytes, 0, 8);

		byte[] ivBytes = new byte[8];
		System.arraycopy(key, 8, ivBytes, 0, 8);

		try {
			boolean ts = true;

			DesPKCS7Encrypter des = new DesPKCS7Encrypter(keyBytes, ivBytes);

			outputByte(data, "data");

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			des.decrypt(bais, baos);

			byte[] xdata = baos.toByteArray();

			outputByte(xdata, "xdata");

			// decrypted data starts with a 16-byte MD5 of the payload
			byte[] res_Data_md5 = new byte[16];
			System.arraycopy(xdata, 0, res_Data_md5, 0, 16);

			outputByte(res_Data_md5, "res_Data_md5");

			LogUtils.log("res_Data_md5 len = " + res_Data_md5.length);

			// Output shorter than 16 bytes makes this size negative. The exception is caught and
			// null is returned.
			byte[] res_Data = new byte[xdata.length - 16];
			System.arraycopy(xdata, 16, res_Data, 0, xdata.length - 16);

			outputByte(res_Data, "res_Data");

			LogUtils.log("res_Data len = " + res_Data.length);

			byte[] data_key = getBytesMD5Byte(res_Data);

			outputByte(data_key, "data_key");

			if (ts == true) {
				return res_Data;
			}

		} catch (Exception e) {
			LogUtils.e("SecretUtils ", e);
			e.printStackTrace();
		}

		return null;
	}

	public static String decryptb64(String strkey, byte[] data) {
		LogUtils.log("decryptb64 data.length" + data.length);

		// Malformed Base64 makes decode throw IllegalArgumentException before decrypt's try block
		// runs, so the caller receives it.
		byte[] b64 = Base64.decode(data, Base64.DEFAULT);

		LogUtils.log("decryptb64 str_b64 length = " + b64.length);

		byte[] desData = decrypt(strkey, b64);
		if (desData == null) {

			return null;
		} else {

			// The plaintext bytes are decoded with the platform default charset.
			return new String(desData);
		}
	}
}
