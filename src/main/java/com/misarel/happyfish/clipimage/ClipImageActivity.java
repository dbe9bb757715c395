/*
 * Crop step of an image pick. startActivity passes the source Uri as intent data, onCreate decodes
 * it with loadBitmap and gives it to ClipImageLayout, and onClickOk asks the layout for the framed
 * square and saves it. The output path is shared static state read from HeadClipImageController at
 * save time. Every exit path goes through finishWithResult, so the caller tells success from
 * cancel only by whether the extra is empty.
 */
package com.misarel.happyfish.clipimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.misarel.happyfish.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The crop screen: shows the image given as the intent data under a square frame, and on "ok"
 * writes the framed part as a JPEG to HeadClipImageController.tempHeadPath. It always answers
 * RESULT_OK with the extra "crop_image": that path on success, "" when closed or failed.
 */
public class ClipImageActivity extends Activity {
    private static final String TAG = "ClipImageActivity";
    public static final String RESULT_CROP_IMAGE = "crop_image";
    /**
     * Cap on each side of the decoded bitmap, keeping memory bounded while the user pans and
     * zooms.
     */
    private static final int MAX_DECODE_SIDE = 2048;
    /**
     * Longest side of the saved crop; clip scales anything larger down to a square of this size.
     */
    private static final int MAX_OUTPUT_SIDE = 640;

    private ClipImageLayout mClipImageLayout;

    /**
     * The answer reaches the caller's onActivityResult under this requestCode.
     */
    public static void startActivity(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_layout);
        mClipImageLayout = findViewById(R.id.clipImageLayout);

        Bitmap bitmap = loadBitmap(getIntent().getData());
        // A missing or undecodable image ends the screen at once with an empty path, so the user
        // never sees an empty frame.
        if (bitmap == null) {
            Log.d(TAG, "can't load image " + getIntent().getData());
            finishWithResult("");
            return;
        }
        mClipImageLayout.setImageBitmap(bitmap);
    }

    /** android:onClick of the ok button. */
    public void onClickOk(View v) {
        // Read when ok is pressed, not at start, so HeadClipImageController must have set it by
        // then; a null path is treated as failure.
        String path = HeadClipImageController.tempHeadPath;
        Bitmap clipped = mClipImageLayout.clip(MAX_OUTPUT_SIDE);
        if (path == null || clipped == null) {
            finishWithResult("");
            return;
        }
        File file = new File(path);
        // Creates missing parent folders; if this fails, opening the stream throws and the result
        // is empty.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; try-with-resources closes the file before the path is reported back.
            clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult("");
            return;
        }
        finishWithResult(path);
    }

    /** android:onClick of the close button. */
    public void onClickClose(View v) {
        finishWithResult("");
    }

    @Override
    public void onBackPressed() {
        finishWithResult("");
    }

    private void finishWithResult(String path) {
        Intent data = new Intent();
        data.putExtra(RESULT_CROP_IMAGE, path);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /** Decodes the image no larger than MAX_DECODE_SIDE a side, turned upright per its EXIF tag. */
    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Power-of-two sample size, doubled until both sides fit. Example: 5000x3000 gives
            // 2500x1500 at 2, still too wide, then 1250x750 at 4, so it stops at 4.
            int sample = 1;
            while (options.outWidth / sample > MAX_DECODE_SIDE || options.outHeight / sample > MAX_DECODE_SIDE) {
                sample *= 2;
            }
            // Fresh options so the bounds-only flag is off, and the stream is reopened because the
            // first pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int degrees = readRotation(uri);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Rotated copy of the decoded bitmap; filter true smooths the result.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    private int readRotation(Uri uri) {
        try {
            ExifInterface exif;
            // File Uris are read by path; content Uris need the InputStream constructor, which
            // exists from N on, so older versions assume no rotation.
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(in);
                }
            } else {
                return 0;
            }
            // Only the three plain rotations are mapped; a missing tag or any other orientation
            // value gives 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
