/*
 * Keeps the main expansion file of the current APK version present and verified. startDownloadObb
 * does nothing when the fast head/tail check already passes. Otherwise it binds
 * ObbDownloadService, downloads into a .tmp file and polls from a main-thread handler until the
 * download ends, then renames the file and re-checks it. startUnZip hashes the whole file on a
 * daemon thread. Both paths share the lazily parsed config and the path derived from the version
 * code. A file that fails either check is deleted, so the next checkObbIsFull reports it missing.
 */
package com.misarel.happyfish.obbUpdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.misarel.happyfish.R;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * The main expansion file (OBB) of this APK version: where it lives, whether it is complete, and
 * its download (through ObbDownloadService) and check. The expected size and MD5s come from the
 * asset obbConfig.xml; the file is fetched from R.string.obbDownloadHost + "/" + its name.
 * Results are delivered on the main thread, progress on any thread.
 */
public class ObbUpdateHelper {

    private static final String TAG = "ObbUpdateHelper";

    /**
     * Asset passed to ObbResourceSimpleConfig.parse; it supplies the size and the full, head and
     * tail MD5s that every check here compares against.
     */
    private static final String OBB_CONFIG_ASSET = "obbConfig.xml";

    /**
     * Delay between download polls; at 500 ms, a download that takes a minute produces about 120
     * progress callbacks.
     */
    private static final long POLL_INTERVAL_MS = 500;

    public interface ObbUpdateCallback {
        void onObbDownloadProgress(long curDownLength, long sumLength);

        void onObbDownloadResult(boolean isSucc, String msg);

        void onObbUnzipProgress(long curProgress, long sumLength);

        void onObbUnzipResult(boolean isSucc, String msg);
    }

    /**
     * Created on the first getInstance; the synchronized accessor keeps two threads from each
     * building an instance.
     */
    private static ObbUpdateHelper sInstance;

    public static synchronized ObbUpdateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ObbUpdateHelper();
        }
        return sInstance;
    }

    /**
     * Bound to the main looper, so posted results and every pollDownload after the first run on
     * the UI thread; the first poll runs from onServiceConnected, which the platform also delivers
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Parsed once and then kept; stays null until a parse succeeds.
     */
    private ObbResourceSimpleConfig mConfig;

    private ObbUpdateHelper() {
    }

    private String getObbFileName() {
        return ObbUtils.getExpansionAPKFileName(true, MetaInfo.getApkVersionCode());
    }

    /** Full path of the main OBB of this version. */
    public String getObbFilesPath() {
        return ObbUtils.generateSaveFileName(getObbFileName());
    }

    /**
     * Synchronized because checkFullMd5 reaches this from the worker thread while the main thread
     * may run the checks; if parse throws, mConfig stays null and the next call tries again.
     */
    private synchronized ObbResourceSimpleConfig getConfig() throws Exception {
        if (mConfig == null) {
            mConfig = ObbResourceSimpleConfig.parse(MainApplicationWrapper.application, OBB_CONFIG_ASSET);
        }
        return mConfig;
    }

    /** Whether the OBB is there with the expected size and first and last MB (the fast check). */
    public boolean checkObbIsFull() {
        try {
            ObbResourceSimpleConfig config = getConfig();
            // Any exception, a config that can't be parsed included, counts as an incomplete OBB
            // rather than an error, so startDownloadObb goes on to download.
            return ObbUtils.doesFileExistByMd5(getObbFileName(), config.resourcesMd5, config.resourcesSize, false,
                    config.resourcesHeadMd5, config.resourcesTailMd5, false);
        } catch (Exception e) {
            Log.e(TAG, "checkObbIsFull, can't read " + OBB_CONFIG_ASSET, e);
            return false;
        }
    }

    /** The fast check again, giving null when the OBB is fine and the reason otherwise. */
    public String checkObbCorrectAndReturnErrorMsg() {
        String path = getObbFilesPath();
        try {
            ObbResourceSimpleConfig config = getConfig();
            File file = new File(path);
            if (!file.exists()) {
                return "obb not exist, path:" + path;
            }
            // Whatever this throws on a mismatch is turned into the returned message by the catch
            // below.
            FileUtils.checkFileMd5HeadTail(file, config.resourcesSize, config.resourcesHeadMd5, config.resourcesTailMd5);
            return null;
        } catch (Exception e) {
            return "obb check failed, path:" + path + "," + e;
        }
    }

    /**
     * Downloads the OBB unless it is already complete. The data goes to "<path>.tmp" and is
     * renamed once the download ends; the fast check decides the result.
     */
    public void startDownloadObb(final ObbUpdateCallback callback) {
        // Even this early success is posted rather than called directly, so the callback never
        // runs inside startDownloadObb itself.
        if (checkObbIsFull()) {
            postDownloadResult(callback, true, "obbExist");
            return;
        }
        final Context context = MainApplicationWrapper.application;
        final String host = context.getString(R.string.obbDownloadHost);
        // An empty host resource means this build has nowhere to download from.
        if (host.length() == 0) {
            postDownloadResult(callback, false, "no obb download host");
            return;
        }
        final String url = host + "/" + getObbFileName();
        final String path = getObbFilesPath();
        // Downloading under a separate name keeps a partial file away from the path the checks
        // inspect, so an interrupted download is never taken for the OBB.
        final String tmpPath = path + ".tmp";
        try {
            // The .tmp file shares this parent folder, so creating it once covers both paths.
            FileUtils.ensureFolder(new File(path).getParentFile());
        } catch (IOException e) {
            postDownloadResult(callback, false, e.getMessage());
            return;
        }
        Log.d(TAG, "startDownloadObb url:" + url + " path:" + tmpPath);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast only holds for the in-process ObbDownloadService binder; any other
                // binder would throw ClassCastException here.
                ObbDownloadService service = ((ObbDownloadService.ObbDownloadBinder) binder).getService();
                service.download(url, tmpPath);
                pollDownload(context, this, service, callback, tmpPath, path);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; a false return means onServiceConnected
        // never comes, so the failure is reported here instead.
        if (!context.bindService(new Intent(context, ObbDownloadService.class), connection, Context.BIND_AUTO_CREATE)) {
            postDownloadResult(callback, false, "can't bind ObbDownloadService");
        }
    }

    private void pollDownload(final Context context, final ServiceConnection connection, final ObbDownloadService service,
                              final ObbUpdateCallback callback, final String tmpPath, final String path) {
        // Progress is reported on every poll, even when the values have not changed since the
        // previous one.
        callback.onObbDownloadProgress(service.getCurFileSize(), service.getTotalFileSize());
        // Until the service reports it is finished, the same poll is posted again after
        // POLL_INTERVAL_MS with the same captured arguments.
        if (!service.isFinish()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDownload(context, connection, service, callback, tmpPath, path);
                }
            }, POLL_INTERVAL_MS);
            return;
        }
        // The connection is released exactly once, on the poll that sees the finished state,
        // whether the download succeeded or not.
        context.unbindService(connection);
        if (!service.isSuccess()) {
            callback.onObbDownloadResult(false, service.getErrorMsg());
            return;
        }
        File file = new File(path);
        // Any earlier file at the final path is removed so that the rename has a free target.
        file.delete();
        if (!new File(tmpPath).renameTo(file)) {
            callback.onObbDownloadResult(false, "rename failed, path:" + tmpPath);
            return;
        }
        // The renamed file gets the fast check; a failing file is deleted, so a later
        // checkObbIsFull sees no OBB and a new download starts from scratch.
        String error = checkObbCorrectAndReturnErrorMsg();
        if (error != null) {
            file.delete();
        }
        // Called directly instead of through postDownloadResult because this code already runs on
        // the main thread.
        callback.onObbDownloadResult(error == null, error == null ? "downloadSucc" : error);
    }

    /**
     * The game reads the OBB in place (FileUtils.initObbFileHandle, Cocos2dxHelper.nativeSetObbPath),
     * so nothing is unpacked: this step reads the whole file against the full MD5 of
     * obbConfig.xml on a worker thread, reporting the bytes read as progress. A file that fails
     * is deleted.
     */
    public void startUnZip(final ObbUpdateCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // checkFullMd5 calls onObbUnzipProgress from this worker thread; only the final
                // result is posted to the main thread.
                String error = checkFullMd5(callback);
                final boolean succ = error == null;
                final String msg = succ ? "unzipSucc" : error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onObbUnzipResult(succ, msg);
                    }
                });
            }
        });
        t.setName("ObbCheck");
        // A daemon thread does not keep the Java runtime from exiting while the hash is still
        // running.
        t.setDaemon(true);
        t.start();
    }

    private String checkFullMd5(ObbUpdateCallback callback) {
        File file = new File(getObbFilesPath());
        try {
            ObbResourceSimpleConfig config = getConfig();
            // length() gives 0 for a missing file, so a missing file and a wrong size fail through
            // the same exception.
            long total = file.length();
            if (!file.exists() || total != config.resourcesSize) {
                throw new IOException("obb size not match, needSize:" + config.resourcesSize + ",get:" + total);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                long read = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                    read += len;
                    // Progress is sent only when the whole percent changes, so at most 101 times.
                    // For total 200,000,000 and read 2,031,616 the percent is 1, and the next call
                    // comes once read reaches 4,000,000. The loop runs only after bytes are read,
                    // so total is never 0 here.
                    int percent = (int) (read * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onObbUnzipProgress(read, total);
                    }
                }
            } finally {
                in.close();
            }
            // Compared ignoring case, so hex in either case in obbConfig.xml matches.
            String md5 = ObbUtils.toHexString(digest.digest());
            if (!md5.equalsIgnoreCase(config.resourcesMd5)) {
                throw new IOException("obb md5 not match, need:" + config.resourcesMd5 + ",get:" + md5);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "checkFullMd5 failed", e);
            // Every failure deletes the OBB, including a config parse error or a read error
            // midway.
            file.delete();
            return e.getMessage();
        }
    }

    /**
     * Sends early results through the main-thread handler, so they arrive after the call returns
     * and on the same thread as the results from pollDownload.
     */
    private void postDownloadResult(final ObbUpdateCallback callback, final boolean succ, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onObbDownloadResult(succ, msg);
            }
        });
    }
}
