/*
 * Wraps a payload in an integrity-checked cipher envelope and unwraps it again. encrypt prepends
 * the 16-byte MD5 of the plaintext to the plaintext and runs the result through DesPKCS7Encrypter,
 * keyed with bytes 0–7 of MD5(key) and using bytes 8–15 as the IV. decrypt reverses these steps
 * and returns null unless the recomputed digest equals the embedded one. The b64 variants add
 * Android Base64 on top, and the MD5 helpers return raw or hex digests.
 */
package com.misarel.gsp.android.base.crypto;

import android.util.Base64;

import com.misarel.gsp.android.base.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecretUtils {

	private static Logger logger = Logger
			.getLogger("com.misarel.gsp.android.base.crypto.SecretUtils");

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
			// Masking with 0xFF turns the signed byte into 0–255; single-digit values get a
			// leading zero. For example, byte 0x0A becomes "0a", so the result is always 32 hex
			// characters.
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

	/**
	 * java MD5加密
	 * 
	 * @param str
	 * @return
	 */
	public static byte[] getMD5Byte(String str) {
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
		return messageDigest.digest();
	}

	/**
	 * Hashes the raw bytes with no charset conversion; decrypt uses this to verify the recovered
	 * payload.
	 */
	public static byte[] getBytesMD5Byte(byte[] str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str);
		} catch (NoSuchAlgorithmException e) {
			logger.e(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
		return messageDigest.digest();
	}

	public static void outputByte(byte[] array, String name) {
		String sb = "";
		for (int i = 0; i < array.length; i++) {
			sb += " ";
			sb += array[i];
		}
	};

	/**
	 * 加密流程，输出数据的md5拼接输入数据 在md5（key）
	 * md5（md5（data）+data）的参数key的md5构成的des秘钥 例如“abc”
	 * md5（data）为900150983cd24fb0d6963f7d28e17f72 输出结果为
	 * 900150983cd24fb0d6963f7d28e17f72abc 密钥为md5（"abc"）即
	 * 900150983cd24fb0d6963f7d28e17f72
	 * 前8个字符900150983cd24fb0作为密钥，后八个字符为d6963f7d28e17f72作为初始向量。
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public static byte[] encrypt(String key, byte[] data) {
		byte[] keyMd5 = getMD5Byte(key);// md5（key）

		outputByte(keyMd5, "key");
		// decrypt later hashes the raw bytes, so the two digests agree only when data survives
		// decoding with the platform charset and re-encoding as UTF-8.
		byte[] res_Data_md5 = getMD5Byte(new String(data));// md5（data）

		outputByte(res_Data_md5, "res_Data_md5");

		// 下面数组为res_Data_md5拼接data;
		byte[] Data_L = new byte[res_Data_md5.length + data.length];

		// The digest always fills bytes 0–15 and the data follows, so 3 bytes of data give a
		// 19-byte buffer.
		System.arraycopy(res_Data_md5, 0, Data_L, 0, 16);
		System.arraycopy(data, 0, Data_L, 16, data.length);

		outputByte(Data_L, "Data_L");

		// 从md5作为秘钥已经钥匙构建器
		byte[] keyBytes = new byte[8];
		// 加密向量取的后8位
		byte[] ivBytes = new byte[8];
		// Both halves come from the same MD5(key), so one shared string fixes both the cipher key
		// and the IV.
		System.arraycopy(keyMd5, 0, keyBytes, 0, 8);
		System.arraycopy(keyMd5, 8, ivBytes, 0, 8);
		outputByte(keyBytes, "keyBytes");
		outputByte(ivBytes, "ivBytes");
		// 使用PKCS7方式密钥填充
		try {
			DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes,
					ivBytes);
			InputStream is = new ByteArrayInputStream(Data_L);
			// 密文
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// 输出重定向
			encrypter.encrypt(is, out);
			outputByte(out.toByteArray(), "des_res");
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception during encryption ends here with null, which encryptb64 passes straight on
		// to its caller.
		return null;
	}

	public static String encryptb64(String key, byte[] data) {
		byte[] out = encrypt(key,data);
		if (out == null) {
			return null;
		}
		// Base64.DEFAULT inserts line breaks in long output; decryptb64 decodes with the same
		// flag.
		return Base64.encodeToString(out, Base64.DEFAULT);
	}

	public static byte[] decrypt(String key, byte[] data) {
		// 从md5作为秘钥已经钥匙构建器
		byte[] keyMd5 = getMD5Byte(key);// md5（key）

		outputByte(keyMd5, "key");

		byte[] keyBytes = new byte[8];
		// 加密向量取的后8位
		byte[] ivBytes = new byte[8];

		System.arraycopy(keyMd5, 0, keyBytes, 0, 8);
		System.arraycopy(keyMd5, 8, ivBytes, 0, 8);
		outputByte(keyBytes, "keyBytes");
		outputByte(ivBytes, "ivBytes");
		try {
			DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes,
					ivBytes);
			outputByte(data, "data");
			InputStream is = new ByteArrayInputStream(data);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encrypter.decrypt(is, out);

			byte[] xdata = out.toByteArray();
			outputByte(xdata, "xdata");

			byte[] res_Data_md5 = new byte[16];
			// A decrypted result shorter than 16 bytes makes the copy or the array size fail. The
			// exception is caught below and null is returned.
			System.arraycopy(xdata, 0, res_Data_md5, 0, 16);
			outputByte(res_Data_md5, "res_Data_md5");

			// 下面数组为去掉开头res_Data_md5后的data;
			byte[] res_Data = new byte[xdata.length - res_Data_md5.length];
			System.arraycopy(xdata, 16, res_Data, 0, xdata.length
					- res_Data_md5.length);

			outputByte(res_Data, "res_Data");

			byte data_key[] = getBytesMD5Byte(res_Data);
			outputByte(data_key, "data_key");

			// A mismatch means the key or ciphertext was wrong or altered. parseResponse reports
			// this as "decrypt response error".
			if (!MessageDigest.isEqual(data_key, res_Data_md5)) {
				return null;
			}

			return res_Data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decryptb64(String key, byte[] data) {
		// Base64.decode is outside the try in decrypt, so malformed Base64 throws
		// IllegalArgumentException to the caller instead of returning null.
		byte[] out = decrypt(key,Base64.decode(data, Base64.DEFAULT));
		if (out == null) {
			return null;
		}
		// Bytes are turned into text with the platform default charset.
		return new String(out);
	}
}
