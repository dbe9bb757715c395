/*
 * Image helper for WeChat sharing that converts a Bitmap into PNG bytes.
 */
package com.misarel.happyfish.sdkweixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * PNG bytes of bmp, as WeChat takes them for a thumbnail. With needRecycle the bitmap is
	 * recycled once compressed.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect; the bitmap is recycled only after
		// compress has finished reading it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
