/*
 * Copies packaged files out of the APK, either into a String or onto disk. Names starting with
 * lib/ go to a ZipExtractor opened on the APK path. Every other name is taken to carry the assets/
 * prefix and is read through the platform AssetManager. close releases only the ZipExtractor.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.content.res.AssetManager;

import com.misarel.happyfish.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkExtractor {
    AssetManager assetManager;

    ZipExtractor zipExtractor;

    public ApkExtractor(Context context) throws IOException {
        this.assetManager = context.getAssets();
        String path = context.getApplicationInfo().sourceDir;
        this.zipExtractor = new ZipExtractor(path);
    }

    /**
     * Drops the first seven characters, so assets/cfg/app.json becomes cfg/app.json, the form
     * AssetManager.open takes. Callers must pass names that start with that prefix.
     */
    private static String getAssetsRelativePath(String fileName) {
        return fileName.substring("assets/".length());
    }

    public String extractFileToString(String fileName) throws IOException {
        if (fileName.startsWith("lib/"))
            return this.zipExtractor.extractFileToString(fileName);
        byte[] buffer = new byte[4096];
        fileName = getAssetsRelativePath(fileName);
        InputStream in = this.assetManager.open(fileName);
        try {
            int count;
            // collect all bytes first so multi-byte characters are not split at buffer boundaries
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((count = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray());
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                LogUtils.e("", e);
            }

        }
    }

    public void extractFile(String fileName, String path) throws IOException {
        if (fileName.startsWith("lib/")) {
            this.zipExtractor.extractFile(fileName, path);
            return;
        }
        byte[] buffer = new byte[4096];
        fileName = getAssetsRelativePath(fileName);
        InputStream in = this.assetManager.open(fileName);
        // Data goes to path.tmp first. flush and sync push it to storage, and only then is it
        // renamed to path, so path never holds a partial copy.
        FileOutputStream out = new FileOutputStream(path + ".tmp");
        try {
            int count;
            while ((count = in.read(buffer)) >= 0)
                out.write(buffer, 0, count);
            out.flush();
            out.getFD().sync();
            out.close();
            // Setting the stream to null marks it as closed, so the finally block does not close
            // it a second time.
            out = null;
            (new File(path + ".tmp")).renameTo(new File(path));
        } finally {
            try {
                in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                LogUtils.e("", e);
            }

        }
    }

    public void close() throws IOException {
        this.zipExtractor.close();
    }
}
