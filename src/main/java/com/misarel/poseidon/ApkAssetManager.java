/*
 * Keeps an in-memory set of the APK's asset entry names, so callers can test whether a path is
 * packaged without opening the zip each time. The single instance is filled once by init, which
 * first tries a cache file in the app's files directory. If that file is missing or stale, init
 * scans the APK zip and writes a new cache. The cache is used only when its format version, the
 * app version code and name, and the APK's size and modification time all match the current ones.
 * init and contains are synchronized on the instance, so a lookup made during loading waits until
 * init finishes.
 */
package com.misarel.poseidon;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkAssetManager {
    /**
     * The format number written first in the cache. Changing the layout needs a new value, so that
     * older files fail the check in loadCache.
     */
    private static final int APK_ASSET_CACHE_VERSION = 1;

    private static final String CACHE_FILE_NAME = "apk_asset_file_names.cache";

    private static final ApkAssetManager INSTANCE = new ApkAssetManager();

    /**
     * Set after the first init, so later calls return at once even when the scan found nothing.
     */
    private boolean initialized;

    private Set<String> apkAssetFileNames = new HashSet<>();

    private ApkAssetManager() {
    }

    public static ApkAssetManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (this.initialized)
            return;
        initInternal(context);
        this.initialized = true;
    }

    public synchronized boolean contains(String fileName) {
        return this.apkAssetFileNames.contains(fileName);
    }

    private void initInternal(Context context) {
        long startTime = System.currentTimeMillis();
        long heapBytes = PerformanceLogger.heapUsed();
        File cacheFile = new File(context.getFilesDir(), CACHE_FILE_NAME);
        File apkFile = new File(context.getApplicationInfo().sourceDir);
        int versionCode = MetaInfo.getApkVersionCode();
        String versionName = MetaInfo.getApkVersionName();
        if (loadCache(cacheFile, apkFile, versionCode, versionName)) {
            long elapsed = System.currentTimeMillis() - startTime;
            PerformanceLogger.logPerf("initApkAssetFileNames total=" + elapsed + "ms source=cache cacheCount=" + this.apkAssetFileNames.size());
            return;
        }
        ZipFile zipFile = null;
        int size = 0;
        int capacity = 16;
        long nameChars = 0;
        try {
            String sourceDir = context.getApplicationInfo().sourceDir;
            zipFile = new ZipFile(sourceDir);
            size = zipFile.size();
            capacity = PerformanceLogger.hashTableCapacity(size);
            // Presized from the total entry count, which also counts the non-asset entries that
            // get skipped.
            this.apkAssetFileNames = new HashSet<>(capacity);
            Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>) zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (!zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Only files under assets/ are kept, with the prefix left on, so contains
                    // expects names such as assets/data/a.bin rather than data/a.bin.
                    if (name.startsWith("assets/")) {
                        this.apkAssetFileNames.add(name);
                        nameChars += name.length();
                    }
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null)
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // An empty set is not saved, so a scan that failed or found no assets leaves no cache that
        // would later load as a valid empty list.
        if (this.apkAssetFileNames.size() > 0)
            saveCache(cacheFile, apkFile, versionCode, versionName);
        PerformanceLogger.logPerf("initApkAssetFileNames total=" + (System.currentTimeMillis() - startTime)
                + "ms apkEntryCount=" + size + " cacheCount=" + this.apkAssetFileNames.size()
                + " cacheCapacity=" + capacity + " cacheBytes~"
                + PerformanceLogger.estimateStringCacheBytes(this.apkAssetFileNames.size(), nameChars, capacity, 0)
                + " heapUsedDelta=" + PerformanceLogger.heapDelta(heapBytes) + " nameChars=" + nameChars);
    }

    private boolean loadCache(File cacheFile, File apkFile, int versionCode, String versionName) {
        if (!cacheFile.exists())
            return false;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
            int cacheVersion = input.readInt();
            int cacheApkVersionCode = input.readInt();
            String cacheApkVersionName = input.readUTF();
            long cacheApkSize = input.readLong();
            long cacheApkLastModified = input.readLong();
            int fileCount = input.readInt();
            // Any mismatch means the APK was replaced or the format changed, and a negative count
            // marks a corrupt header. Returning false makes initInternal rescan the APK.
            if (cacheVersion != APK_ASSET_CACHE_VERSION || cacheApkVersionCode != versionCode || !cacheApkVersionName.equals(versionName) || cacheApkSize != apkFile.length() || cacheApkLastModified != apkFile.lastModified() || fileCount < 0) {
                input.close();
                return false;
            }
            Set<String> loadedNames = new HashSet<>(PerformanceLogger.hashTableCapacity(fileCount));
            for (int i = 0; i < fileCount; i++)
                loadedNames.add(input.readUTF());
            input.close();
            // The field is replaced only after every name has been read, so a read error leaves
            // the previous set untouched.
            this.apkAssetFileNames = loadedNames;
            return true;
        } catch (IOException e) {
            // A truncated or unreadable cache is deleted so that the next start does not retry it;
            // the caller then rescans the APK.
            cacheFile.delete();
            return false;
        }
    }

    private void saveCache(File cacheFile, File apkFile, int versionCode, String versionName) {
        // The data is written to a .tmp sibling and renamed over the cache, so a crash mid-write
        // never leaves a half-written file under the real name. The fields go out in the same
        // order loadCache reads them.
        File tempFile = new File(cacheFile.getPath() + ".tmp");
        try {
            DataOutputStream output = new DataOutputStream(new FileOutputStream(tempFile));
            output.writeInt(APK_ASSET_CACHE_VERSION);
            output.writeInt(versionCode);
            output.writeUTF(versionName);
            output.writeLong(apkFile.length());
            output.writeLong(apkFile.lastModified());
            output.writeInt(this.apkAssetFileNames.size());
            Iterator<String> it = this.apkAssetFileNames.iterator();
            while (it.hasNext())
                output.writeUTF(it.next());
            output.close();
            if (!tempFile.renameTo(cacheFile))
                tempFile.delete();
        } catch (IOException e) {
            tempFile.delete();
            return;
        }
    }
}
