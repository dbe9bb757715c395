/*
 * Unpacks a resource zip into a directory on a background daemon thread and reports the outcome
 * through an ExtractProgressCallback, whose calls reach the caller on that callback's Handler. One
 * path extracts everything through ZipExtractor and reports only success or failure. The other
 * walks the archive itself, skips files named for resolutions the device does not need, writes
 * each file through a temporary copy and reports progress along the way. Both are reached through
 * the shared instance that getInstance creates on first use.
 */
package com.misarel.poseidon;

import android.content.Context;
import android.os.Handler;

import com.misarel.happyfish.utils.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压资源管理器
 */
public class ExtractResManager {
    private Context context;

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Bridges the worker thread to a Handler: each publish posts a Runnable, so update, onSuccess
     * and onFailed run on the Handler's thread. With a null Handler nothing is delivered.
     */
    public static abstract class ExtractProgressCallback {
        private Handler handler;

        public ExtractProgressCallback(Handler handler) {
            this.handler = handler;
        }

        public void publishProcess(final long cur, final long max) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update(cur, max);
                    }
                });
            }
        }

        abstract public void update(long cur, long max);

        /**
         * Exactly one of onSuccess or onFailed runs, chosen by isSucess; onFailed also gets how
         * far the work reached.
         */
        public void publishResult(final long cur, final long max, final boolean isSucess) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSucess) {
                            onSuccess(max);
                        } else {
                            onFailed(cur, max);
                        }
                    }
                });
            }
        }

        abstract public void onSuccess(long max);

        abstract public void onFailed(long cur, long max);
    }

    private static ExtractResManager instance;

    private ExtractResManager() {

    }

    public static ExtractResManager getInstance() {
        if (instance == null) {
            instance = new ExtractResManager();
        }

        return instance;
    }

    /**
     * All-or-nothing path with no progress updates; since no byte counts are known here, the
     * result is 100 of 100 on success and 0 of 100 on failure.
     */
    public void extractExpansionRes(final String fishZipPath, final String dstPath, final ExtractProgressCallback progressCallback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipExtractor.extractAllFile(fishZipPath, dstPath);
                    if (progressCallback != null) {
                        progressCallback.publishResult(100, 100, true);
                    }
                } catch (Exception e) {
                    LogUtils.e("ensureModulesFromZipAndNetwork, Unable to extract " + fishZipPath, e);
                    if (progressCallback != null) {
                        progressCallback.publishResult(0, 100, false);
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void extractExpansionResByResolution(final String fishZipPath, final String dstPath, final ExtractProgressCallback progressCallback) {

        // Resolution sets that are left out of extraction, minus the one removed below.
        List<String> ignoreResolutionResList = new ArrayList<String>();
        ignoreResolutionResList.add("480x320");
        ignoreResolutionResList.add("1920x1080");

        int curReoslution = MetaInfo.getResolutionHeight();

        // Removes the first resolution whose height is at least the device height, so that set is
        // extracted and any other is skipped. E.g. at height 720, 320 is lower and 1080 is not, so
        // 1920x1080 is removed and only names containing 480x320 are skipped; at 1440 neither is
        // removed and both are skipped. The loop stops right after removing, so the index shift
        // never matters.
        for (int i = 0; i < ignoreResolutionResList.size(); i++) {
            String reso = ignoreResolutionResList.get(i);
            String[] pair = reso.split("x");
            int height = Integer.parseInt(pair[1]);
            if (curReoslution <= height) {
                ignoreResolutionResList.remove(i);
                break;
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                File file = new File(fishZipPath);

                // Progress adds uncompressed entry sizes but compares them with the archive's
                // compressed length, so the running sum can pass total; that is why each update is
                // capped.
                long total = file.length();
                long current = 0;
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fishZipPath))) {
                    while (true) {
                        ZipEntry zipEntry = zis.getNextEntry();
                        if (zipEntry == null) {
                            break;
                        }
                        String name = zipEntry.getName();

                        // Any entry name containing ../ aborts the whole extraction and is
                        // reported as a failure; files already written stay in place.
                        if (name.contains("../")) {
                            throw new Exception("发现不安全的zip文件解压路径");
                        } else if (zipEntry.isDirectory()) {
                            // Directory entry names end with a separator, which is removed before
                            // the folders are made.
                            String dirPath = name.substring(0, name.length() - 1);
                            File dir = new File(dstPath + File.separator + dirPath);
                            dir.mkdirs();
                        } else {
                            boolean isNeedExtract = true;

                            for (String resolution : ignoreResolutionResList) {
                                // Matching is a substring test on the full entry path, so a
                                // resolution string anywhere in the path skips the file.
                                if (name.contains(resolution)) {
                                    isNeedExtract = false;
                                    break;
                                }
                            }
                            if (isNeedExtract) {
                                String outFilePath = dstPath + File.separator + name;
                                File outFile = new File(outFilePath);
                                // Existing files are left as they are, so a rerun continues where
                                // the last one stopped. Skipped files add nothing to progress. The
                                // parent directory is made here when no directory entry made it.
                                if (!outFile.exists()) {
                                    FileUtils.ensureFolder(outFile.getParentFile());
                                    // Data goes to a .tmp file, is flushed and synced to disk, and
                                    // only then is renamed, so a file under the final name is
                                    // complete; an interrupted write leaves only the .tmp, which
                                    // the exists check does not look at.
                                    FileOutputStream fos = new FileOutputStream(outFilePath + ".tmp");
                                    byte[] buffer = new byte[4096];
                                    try {
                                        while (true) {
                                            // Reads from the zip stream stop at the end of the
                                            // current entry and return -1 there.
                                            int count = zis.read(buffer);
                                            if (count == -1) {
                                                break;
                                            } else {
                                                fos.write(buffer, 0, count);
                                            }
                                        }
                                        fos.flush();
                                        FileDescriptor fd = fos.getFD();
                                        fd.sync();
                                    } finally {
                                        fos.close();
                                    }
                                    File tmp = new File(outFilePath + ".tmp");
                                    tmp.renameTo(outFile);
                                    current += zipEntry.getSize();
                                    if (progressCallback != null) {
                                        // Example: total 7000 caps reported progress at 6000 until
                                        // the walk finishes.
                                        long max = total * 6 / 7;
                                        progressCallback.publishProcess((current > max) ? max : current, total);//解压过程中进度条最多走到6/7
                                    }
                                }
                            }
                        }
                    }

                    zis.close();

                    // Once every entry is handled, progress jumps to total before the success
                    // result, filling the last seventh.
                    if (progressCallback != null) {
                        progressCallback.publishProcess(total, total);
                        progressCallback.publishResult(total, total, true);
                    }
                } catch (Exception e) {
                    LogUtils.e("ensureModulesFromZipAndNetwork, Unable to extract " + fishZipPath, e);
                    if (progressCallback != null) {
                        // On failure onFailed receives 0 as the current amount, not the amount
                        // actually reached.
                        progressCallback.publishResult(0, total, false);
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
