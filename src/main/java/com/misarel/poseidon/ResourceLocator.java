/*
 * Finds, extracts, checks and downloads the app's resource files and its main native library,
 * through one shared instance that getInstance() builds on first use. On construction it compares
 * a small comma-separated link file with the installed APK. When they differ, it extracts the
 * location config that matches the screen resolution, plus an unmodified ".noChange" copy. A
 * background request may name a dynamic config; downloadResource merges it onto that copy,
 * downloads missing files and saves the new link state. Native code asks for module downloads
 * through the *Native methods and gets the results back on the GL thread.
 */
package com.misarel.poseidon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.github.sisong.HPatch;
import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.BuglyManager;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.net.NetworkUtils;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.views.HeViewUtil;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results from background threads come back through uiThreadHandler or the GL-thread queue.
 * startup() must run on a thread with a Looper before any download path is used.
 */
public class ResourceLocator {

    private static final String TAG = "ResourceLocator";
    /**
     * Taken from MainActivityHolder.ACTIVITY at construction and used for assets, strings,
     * preferences and the APK path. That activity must already be set when getInstance() first
     * runs.
     */
    private final Context context;
    /**
     * The app files directory from MetaInfo. It is the root for extracted assets and for the
     * resConfig folder.
     */
    private final String baseFolder;
    /**
     * Holds the link file, the chosen resolution config, its ".noChange" copy and any downloaded
     * dynamic config. Deleting this folder makes the next launch extract everything again from the
     * APK.
     */
    private final String resConfigFolder;
    /**
     * Resolves to the "lib" folder that sits next to the files directory, the same place
     * findNativeLibraryPath2 builds.
     */
    private final String apkLibFolder;
    /**
     * The link file. If it exists and its version and createTime match the APK, extraction is
     * skipped at startup.
     */
    private final String configLinkFile;
    /**
     * The parsed config that is currently active. It is replaced only through updateJavaConfig:
     * after extraction, in the constructor, or when downloadResource succeeds.
     */
    private ResourceLocationConfig config;
    /**
     * In-memory copy of the link file. Field changes reach disk only when updateConfigSettings
     * calls saveTo.
     */
    private ConfigSettings currentSettings;
    /**
     * Base name of the dynamic config from the last requestDynamicConfig, or null before it runs.
     * "-1" means the response had no usable url; "none" means the server named no config.
     */
    public String resConfigName;
    /**
     * Created in startup() on that thread's Looper. Every completion post in the download paths
     * goes through it, so those paths fail if startup() has not run.
     */
    private Handler uiThreadHandler;
    /**
     * Copied from the "silence" field of the update response.
     */
    private boolean resConfigSience = false;
    //锁定对象，保证ensureModulesFromZipAndNetwork顺序执行
    private final Object ensureModuleLockObject = new Object();

    //native下载列表，最大15个
    private ArrayList<DownloadModuleNativeInfo> _downloadList = new ArrayList<>();
    //native需要下载的列表
    private ArrayList<DownloadModuleNativeInfo> _waitList = new ArrayList<>();

    /**
     * Patch version from the last response, or "none" when it carried no soMD5. It reaches
     * currentSettings only when downloadResource succeeds.
     */
    private String response_patchVersion = "none";
    /**
     * Target md5 of the native library from the last response, or "none". Like the patch version,
     * it is committed only on a successful downloadResource.
     */
    public String response_soMd5 = "none";

    /**
     * Result of the last requestDynamicConfig. It is forced to false when StartupConfig disables
     * the config check.
     */
    private boolean isHaveDynamicUpdate = false;
    /**
     * Set when the response asks for a library merge or names a soMD5. It is also set when the
     * server names no config while a downloaded library is active. It also makes queryWifiDownload
     * skip the mobile-data prompt.
     */
    public boolean isHaveSoUpdate = false;
    /**
     * Makes a second requestDynamicConfig return at once while one is already running.
     */
    private boolean isCheckingDynamicUpdate = false;
    /**
     * Set on the UI thread after every checkDynamicUpdate, whether or not the request failed.
     * isNotHaveDynamicUpdate reads it.
     */
    public boolean isHaveRequestDynamicUpdate = false;
    /**
     * Becomes true once checkBaseResFull finds no basic file missing. This class never resets it,
     * so later calls return at once.
     */
    public boolean isBaseResFull = false;

    /**
     * CDN hosts from each response, added at the end of the list. Entries from earlier requests
     * stay, because the list is never cleared here.
     */
    public ArrayList<String> cdnHost = new ArrayList<>();

    /**
     * Names of files already known to be on disk, so they skip the file-system check. It is
     * synchronized because download threads and the UI thread both add to it. Entries are never
     * checked again, so a file deleted later still counts as present.
     */
    public Set<String> m_cacheFiles = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Level read from and written to the "resConfigMaxLv" preference. isResNewUser compares it
     * with resNewUserMaxLevel.
     */
    private int deviceMaxLevel = 0;
    /**
     * Threshold taken from the response's "newUserLv". With the defaults (0 below 15), a device
     * counts as a new user until a level is stored.
     */
    private int resNewUserMaxLevel = 15;

    /**
     * Remembered by processMandatoryResourcesDownload so checkDialog can bring that dialog back
     * up.
     */
    private ResourceDownloadDialog showingDownloadingDlg = null;

    /**
     * Created lazily by getInstance(). The static helpers that read it directly return defaults
     * while it is still null.
     */
    private static ResourceLocator instance;

    /**
     * Runs once from getInstance(). When ensureAndGetConfigSettings has to extract, extractApk
     * already parses and sets config. The null check below therefore parses only on the "APK
     * unchanged" path.
     */
    private ResourceLocator() throws Exception {
        PerformanceLogger.log("init");

        this.context = MainActivityHolder.ACTIVITY;
        this.baseFolder = MetaInfo.getFilesDir();
        this.resConfigFolder = baseFolder + "/resConfig";
        this.apkLibFolder = baseFolder + "/../lib";
        this.configLinkFile = resConfigFolder + "/resloc.config";

        // Either returns the saved settings unchanged, or deletes the link file and extracts
        // again. The resolution file named in the result is known to exist.
        ConfigSettings configSettings = ensureAndGetConfigSettings(null);
        PerformanceLogger.log("after ensureAndGetConfigSettings");
        // The static folders must be set before parsing here too, the same way extractApk sets
        // them.
        if (this.config == null) {
            ResourceLocationConfig.setAssetsFolder(currentSettings.assetsFolder);
            ResourceLocationConfig.setBaseFolder(baseFolder);
            updateJavaConfig(ResourceLocationConfig.parse(this.resConfigFolder + "/" + configSettings.resolutionLocationConfigFileName));
        }
        PerformanceLogger.log("parse end");
        LogUtils.log("ResourceLocator init:\n" + PerformanceLogger.dumpEntries());
        PerformanceLogger.clear();
    }

    /**
     * Returns null when the link file is missing or cannot be parsed, for example a bad number or
     * too few fields. The caller treats null as "extract again".
     */
    private ConfigSettings getConfigSettings() {
        try {
            File file = new File(this.configLinkFile);
            if (file.exists()) {
                return ConfigSettings.parse(file);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to getConfigPath:" + this.configLinkFile, e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Changes the in-memory common-config name first, then rewrites the whole link file with every
     * field. On a write error it returns false, and memory no longer matches the file.
     */
    private boolean updateConfigSettings(String commonResolutionLocationConfigFileName) {
        try {
            currentSettings.commonResolutionLocationConfigFileName = commonResolutionLocationConfigFileName;
            currentSettings.saveTo(new File(this.configLinkFile));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to write to resourceLocationConfig", e);
            return false;
        }
    }

    private void updateJavaConfig(ResourceLocationConfig conf) {
        this.config = conf;
    }

    /**
     * With the link file gone, getConfigSettings returns null on the next run, which forces
     * extraction.
     */
    private void removeConfigSettings() {
        Log.d(TAG, "removeConfigSettings");
        new File(configLinkFile).delete();
    }


    /**
     * Deletes the whole resConfig folder, link file included, so the next construction extracts
     * from the APK again. It is static so it works before an instance exists.
     */
    static void removeResConfigFolder() {
        Log.d(TAG, "removeResConfigFolder");

        String folder = getResConfigFolder();
        FileUtils.deleteFile(new File(folder));
    }


    /**
     * Returns the text after the last '/'. For example "x/y/z.conf" gives "z.conf", and a string
     * with no slash, such as "-1", is returned unchanged.
     */
    static String basename(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Failures in the constructor are logged and rethrown unchecked, so callers see a
     * RuntimeException.
     */
    public static ResourceLocator getInstance() {
        if (instance == null) {
            try {
                LogUtils.log("ResourceLocator init");
                instance = new ResourceLocator();
            } catch (Exception e) {
                Log.e(TAG, "Unable to init ResourceLocator", e);
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Static version of resConfigFolder, built from MetaInfo so it works without an instance.
     */
    private static String getResConfigFolder() {
        return MetaInfo.getFilesDir() + "/resConfig";
    }

    /**
     * Reads lines of the form "key value", split at the first space and ending at '\n'. For
     * example, "1280x720 a.conf\n1920x1080 b.conf" gives [(1280x720, a.conf), (1920x1080,
     * b.conf)]. Parsing stops at the first position where no further space is found.
     */
    static List<KeyValuePair> parseResolutionsString(String content) {
        List<KeyValuePair> result = new ArrayList<KeyValuePair>(10);
        int pos = 0;
        while (true) {
            int keyEndPos = content.indexOf(' ', pos);
            if (keyEndPos <= 0) {
                break;
            }
            String key = content.substring(pos, keyEndPos);
            int valueEndPos = content.indexOf('\n', keyEndPos + 1);
            // The last line may have no newline, so the rest of the content becomes its value.
            if (valueEndPos <= 0) {
                result.add(new KeyValuePair(key, content.substring(keyEndPos + 1)));
                break;
            } else {
                result.add(new KeyValuePair(key, content.substring(keyEndPos + 1, valueEndPos)));
                pos = valueEndPos + 1;
            }
        }
        return result;
    }

    /**
     * Walks the list in order. With entries 1280x720 and 1920x1080 and a device height of 1000,
     * 720 is too small and 1080 matches, so the second value is returned. At height 1440 nothing
     * matches and the last value is returned. The list must be sorted by height ascending for
     * "first match" to mean "smallest fitting".
     */
    static String getMatchedResolution(List<KeyValuePair> list) {
        KeyValuePair last = null;
        int height = MetaInfo.getResolutionHeight();
        // 选择第一个高度不小于设备高度的配置，否则使用最后一个
        for (int i = 0; i < list.size(); i++) {
            last = list.get(i);
            // The height is the part after 'x' in keys like "1280x720".
            int keyHeight = Integer.parseInt(last.key.split("x")[1]);
            if (height <= keyHeight) {
                return last.value;
            }
        }

        return last.value;
    }

    /**
     * True when the name ends in ".<32 lowercase hex chars>.<ext>", as in "libname.<32 hex>.so".
     * Uppercase hex or any other length returns false.
     */
    static boolean isMD5File(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            int prevDot = fileName.lastIndexOf('.', lastDot - 1);
            // A gap of 33 between the two dots means exactly 32 characters lie between them.
            // prevDot > 0 requires at least one character before the md5 segment.
            if (prevDot > 0 && lastDot - prevDot == 33) {
                for (int i = prevDot + 1; i < lastDot; i++) {
                    char c = fileName.charAt(i);
                    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Chooses the resolution config listed in the APK's resolutions file and extracts it,
     * verifying it by md5. It then keeps a verified ".noChange" copy, parses the result into
     * config and writes the link file last. Because the caller deleted the link file first, an
     * extraction that stops partway leaves no link, and the next launch starts over. The callback
     * argument is not used here.
     */
    void extractApk(final String apkPath, UpdateProgressCallback callback) throws Exception {

        long t0 = System.currentTimeMillis();

        ApkExtractor extractor = new ApkExtractor(this.context);

        FileUtils.ensureFolder(resConfigFolder);
        // Reads the whole resolutions list from the APK as text, then turns it into key/value
        // pairs below.
        String resolutions_content = extractor.extractFileToString("assets/resConfig/resolutions");
        List<KeyValuePair> result = parseResolutionsString(resolutions_content);
        final String locationFileName = getMatchedResolution(result);
        final String locationFilePath = resConfigFolder + "/" + locationFileName;
        boolean locationFileIsNew = false;
        boolean tmpFileIsNew = false;
        long t1 = System.currentTimeMillis();

        Log.d(TAG, "extractApk start step1 apkPath:" + apkPath);
        Log.d(TAG, "extractApk start step2 locationFileName:" + locationFileName + " locationFilePath:" + locationFilePath);

        long md5timecost = 0;
        long extractTimecost = 0;
        long md5timecost2 = 0;
        long noChangeMd5timecost = 0;
        long copyTimecost = 0;
        long noChangeMd5timecost2 = 0;
        try {
            // We use md5 value to avoid reusing the old files.
            File locationFile = new File(locationFilePath);
            long md5t0 = System.currentTimeMillis();
            boolean locationFileExists = locationFile.exists();
            boolean locationFileChecksumOK = false;
            if (locationFileExists) {
                locationFileChecksumOK = FileUtils.checkFileMd5(locationFile);
            }
            long md5t1 = System.currentTimeMillis();
            md5timecost = md5t1 - md5t0;
            // The file is extracted only when it is missing or fails its md5 check. It is then
            // checked again, and a bad copy is deleted and thrown on, so a corrupt config is never
            // parsed.
            if (!(locationFileExists && locationFileChecksumOK)) {
                Log.d(TAG, "extract file:" + locationFileName + " to " + locationFilePath);
                long ext0 = System.currentTimeMillis();
                extractor.extractFile("assets/resConfig/" + locationFileName, locationFilePath);
                long ext1 = System.currentTimeMillis();
                extractTimecost = ext1 - ext0;
                locationFileIsNew = true;
                long md52 = System.currentTimeMillis();
                if (!FileUtils.checkFileMd5(locationFile)) {
                    locationFile.delete();
                    Log.e(TAG, "extractApk md5 not match:" + locationFilePath);
                    throw new RuntimeException("extractApk md5 not match:" + locationFilePath);
                }
                long md53 = System.currentTimeMillis();
                md5timecost2 = md53 - md52;
            }

            // create a no change copy of the locationFile
            String tmpFileName = locationFilePath + ".noChange";
            // This copy is the base that downloadResource merges dynamic configs onto. It is
            // needed because the resolution file itself is later overwritten with merged content.
            File tmpFile = new File(tmpFileName);
            long noChangeMd5t0 = System.currentTimeMillis();
            boolean tmpExists = tmpFile.exists();
            boolean tmpFileChecksumOK = false;
            if (tmpExists) {
                tmpFileChecksumOK = FileUtils.checkTmpFileMd5(tmpFile);
            }
            long noChangeMd5t1 = System.currentTimeMillis();
            noChangeMd5timecost = noChangeMd5t1 - noChangeMd5t0;
            // The copy is made again only when it is missing or fails checkTmpFileMd5, then
            // checked again the same way.
            if (!(tmpExists && tmpFileChecksumOK)) {
                long copyt0 = System.currentTimeMillis();
                FileUtils.copyFile(locationFilePath, tmpFileName);
                long copyt1 = System.currentTimeMillis();
                copyTimecost = copyt1 - copyt0;
                tmpFileIsNew = true;
                long noChangeMd5t2 = System.currentTimeMillis();
                if (!FileUtils.checkTmpFileMd5(tmpFile)) {
                    tmpFile.delete();
                    Log.e(TAG, "copyfile md5 not match:" + tmpFileName);
                    throw new RuntimeException("copyfile md5 not match:" + tmpFileName);
                }
                long noChangeMd5t3 = System.currentTimeMillis();
                noChangeMd5timecost2 = noChangeMd5t3 - noChangeMd5t2;
            }
        } catch (Exception e) {
            Log.d(TAG, "extractApk error 2");
            e.printStackTrace();
            // Any failure deletes the location file, so the next attempt extracts it fresh instead
            // of reusing a partial file.
            FileUtils.delete(locationFilePath);
            throw e;
        }

        ResourceLocationConfig.setAssetsFolder(currentSettings.assetsFolder);
        ResourceLocationConfig.setBaseFolder(baseFolder);
        LogUtils.log("Parse resolution files:" + locationFilePath);
        long t3 = System.currentTimeMillis();
        // Parsing happens only after both files are verified, so config always reflects a checked
        // file.
        this.updateJavaConfig(ResourceLocationConfig.parse(locationFilePath));
        long t4 = System.currentTimeMillis();
        // Records the chosen file and sets the common config to "none", meaning no dynamic config
        // is merged yet. updateConfigSettings then writes the link file, which marks extraction as
        // complete.
        currentSettings.resolutionLocationConfigFileName = locationFileName;
        updateConfigSettings("none");

        long t5 = System.currentTimeMillis();


        // Timing breakdown. "[skip]" marks a step that ran no work because the existing file
        // already passed its md5 check.
        StringBuilder msg = new StringBuilder("extractApk total=");
        msg.append(t5 - t0).append("ms");
        msg.append(" prepare=").append(t1 - t0).append("ms");
        msg.append(" md5Main=").append(md5timecost).append("ms");
        msg.append(" extractFile=").append(extractTimecost).append(locationFileIsNew ? "[done]" : "[skip]").append("ms");
        msg.append(" md5MainVerify=").append(md5timecost2).append("ms");
        msg.append(" md5NoChange=").append(noChangeMd5timecost).append("ms");
        msg.append(" copyFile=").append(copyTimecost).append(tmpFileIsNew ? "[done]" : "[skip]").append("ms");
        msg.append(" md5NoChangeVerify=").append(noChangeMd5timecost2).append("ms");
        msg.append(" parse=").append(t4 - t3).append("ms");
        msg.append(" tail=").append(t5 - t4);
        PerformanceLogger.logPerf(msg.toString());
    }

    /**
     * Deletes plain files in resConfig whose names are not in the keep list, such as leftover
     * ".zip" archives and older dynamic configs. Subdirectories are not touched. resConfigName may
     * still be null here, which simply matches no file.
     */
    private void clearUselessFiles() {
        try {
            List<String> specialFiles = new ArrayList<String>(30);
            specialFiles.add(this.currentSettings.resolutionLocationConfigFileName);
            specialFiles.add(this.currentSettings.getNoChangeConfigFileName());
            specialFiles.add(this.currentSettings.commonResolutionLocationConfigFileName);
            specialFiles.add(this.resConfigName);
            specialFiles.add("resloc.config");
            File folder = new File(resConfigFolder);
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (!specialFiles.contains(file.getName())) {
                            LogUtils.log("remove useless file " + file.getAbsolutePath());
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to clear useless files in baseFolder", e);
        }
    }

    /**
     * Reuses the saved settings only when the APK version code and file modification time both
     * match and the assets folder and resolution config still exist. Otherwise it starts fresh
     * settings and runs extractApk, which can throw and abort construction.
     */
    ConfigSettings ensureAndGetConfigSettings(UpdateProgressCallback callback) throws Exception {
        int version = MetaInfo.getApkVersionCode();
        String apkPath = this.context.getApplicationInfo().sourceDir;
        // The APK's last-modified time works as an install fingerprint, so reinstalling the same
        // version code still forces extraction.
        long createTime = new File(apkPath).lastModified();

        this.currentSettings = getConfigSettings();
        if (currentSettings != null) {
            if (currentSettings.createTime == createTime && currentSettings.version == version && new File(currentSettings.assetsFolder).exists()
                    && new File(this.resConfigFolder + "/" + currentSettings.resolutionLocationConfigFileName).exists()) {
                LogUtils.log("Apk unchanged");
                return currentSettings;
            } else {
                LogUtils.log("Apk changes, re-extract");
            }
        }

        // The old link file is deleted before extraction, so an interrupted run cannot leave
        // settings pointing at missing or partial files.
        removeConfigSettings();

        currentSettings = new ConfigSettings();
        currentSettings.version = version;
        currentSettings.createTime = createTime;
        // New settings start with soMd5 and patchVer at "none", so the library packaged in the APK
        // is used until an update is saved.
        currentSettings.assetsFolder = MetaInfo.getFilesDir();
        PerformanceLogger.log("Before extractApk");
        LogUtils.log("Before extractApk");
        extractApk(apkPath, callback);
        PerformanceLogger.log("after extractApk");

        LogUtils.log("after extractApk");

        return currentSettings;
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread, before any download. The
     * Handler created here is where all download results are posted.
     */
    public void startup() {
        PerformanceLogger.log("startup");
        this.clearUselessFiles();
        PerformanceLogger.log("after clearUselessFiles");
        this.uiThreadHandler = new Handler();
        LogUtils.log("ResourceLocator startup:\n" + PerformanceLogger.dumpEntries());
        PerformanceLogger.clear();
    }

    /**
     * Sends the link file's content string and the active Java config to native code. The log
     * records how long the native call took and on which thread.
     */
    public void notifyNativeConfigChanged() {
        String configFile = resConfigFolder + "/" + currentSettings.resolutionLocationConfigFileName;
        Log.d(TAG, "notifyNativeConfigChanged " + configFile);
        String configLinkContent = currentSettings.getString();
        long t0 = System.currentTimeMillis();
        reloadNativeConfig(configLinkContent, config);
        long t1 = System.currentTimeMillis();
        PerformanceLogger.logPerf("reloadNativeConfig(JNI) cost=" + (t1 - t0) + "ms thread=" + Thread.currentThread().getName() + " path=" + configFile);
    }

    /**
     * Only acts when the remembered download dialog is currently showing. It is hidden and shown
     * again right away.
     */
    public void checkDialog() {
        if (showingDownloadingDlg != null && showingDownloadingDlg.getAlertingDialog() != null &&
                showingDownloadingDlg.getAlertingDialog().isShowing()) {
                showingDownloadingDlg.getAlertingDialog().hide();
                showingDownloadingDlg.getAlertingDialog().show();
        }
    }

    /**
     * Shows a download dialog for the given files, with the total size in KB: 3072 bytes shows as
     * 3.0. It remembers the dialog for checkDialog and sends a "Show" event with the base URL.
     */
    private void processMandatoryResourcesDownload(List<ResourceLocationConfig.FileConfigEntry> notExistingFiles, ResourceDownloadDialog.ResourceDownloadResultCallback callback, boolean silence) {
        ResourceDownloadDialog dialog = new ResourceDownloadDialog(this.context, notExistingFiles, this.config.getBaseUrl(), true, silence);
        if (callback != null) {
            dialog.setCallback(callback);
        }

        long totals = 0;
        for (ResourceLocationConfig.FileConfigEntry e : notExistingFiles) {
            LogUtils.log("resource locator download file = " + e.getName() + " size = " + e.getSize());
            totals += e.getSize();
        }

        dialog.show(this.context.getString(R.string.resloc_download_query, totals / 1024f), totals);
        showingDownloadingDlg = dialog;
        Map<String, String> tk = new HashMap<String, String>();
        tk.put("t0", this.config.getBaseUrl());
        DCProcessor.sendDCForJava("Update", "Show", tk);
    }

    /**
     * Starts a ResourceDownloader against the active config's base URL. Results go only to the
     * given callback.
     */
    private void processResourcesDownloader(List<ResourceLocationConfig.FileConfigEntry> notExistingFiles, ResourceDownloader.ResourceDownloaderResultCallback callback) {
        ResourceDownloader downloader = new ResourceDownloader(notExistingFiles, this.config.getBaseUrl());
        downloader.setCallback(callback);
        downloader.start();
    }

    /**
     * Joins the array with the separator between items: {"a","b","c"} with "/" gives "a/b/c", and
     * an empty array gives "".
     */
    static String join(String[] arr, String sep) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                result.append(sep);
            }
            result.append(arr[i]);
        }
        return result.toString();
    }

    /**
     * Relies on getModuleFiles throwing FileNotFoundException for a module the config does not
     * know. An empty array returns true.
     */
    public boolean isModulesInResLocFile(String[] modules) {
        for(int i = 0;i < modules.length;i ++){
            try{
                config.getModuleFiles(modules[i]);
            }catch(FileNotFoundException e){
                return false;
            }
        }
        return true;
    }

    private List<ResourceLocationConfig.FileConfigEntry> getNoExistingFilesByModules(String[] modules) throws Exception {
        return getNoExistingFilesByModulesByConfig(modules, config);
    }

    /**
     * First merges the files of every module without duplicates, then keeps only those that are
     * neither cached, on disk, nor (for "assets/" paths) inside the APK or OBB. Files found on
     * disk are added to m_cacheFiles. Files found in the APK or OBB are not, so they are checked
     * again on every call.
     */
    private List<ResourceLocationConfig.FileConfigEntry> getNoExistingFilesByModulesByConfig(String[] modules, ResourceLocationConfig resLocConfig) throws Exception {

        // combine files of each module, without duplication
        List<ResourceLocationConfig.FileConfigEntry> allFiles = new ArrayList<ResourceLocationConfig.FileConfigEntry>();
        for (int i = 0; i < modules.length; i++) {
            List<ResourceLocationConfig.FileConfigEntry> files = resLocConfig.getModuleFiles(modules[i]);
            for (ResourceLocationConfig.FileConfigEntry e : files) {
                // Duplicates are detected with contains, which relies on FileConfigEntry equality.
                // This is a linear scan for each file.
                if (!allFiles.contains(e)) {
                    allFiles.add(e);
                }
            }
        }

        // find out not exists files
        List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = new ArrayList<ResourceLocationConfig.FileConfigEntry>(100);
        for (ResourceLocationConfig.FileConfigEntry f : allFiles) {
            String fileName = f.getName();
            if (m_cacheFiles.contains(fileName)) {
                continue;
            } else {
                String filePath = f.getPath();
                File localFile = new File(filePath);
                if (!localFile.exists()) {
                    String relativePath = f.getRelativePath();
                    if (relativePath.startsWith("assets/")) {
                        if (FileUtils.fileExistsInApkOrObb(context, relativePath)) {
                            continue;
                        }
                    }
                    LogUtils.log("getNoExistingFilesByModulesByConfig Add:" + filePath);
                    notExistingFiles.add(f);
                } else {
                    //文件存在时记录到缓存
                    m_cacheFiles.add(fileName);
                }
            }

        }
        return notExistingFiles;
    }

    /**
     * Runs the download on a new daemon thread so the caller never blocks. The lock makes
     * overlapping calls run one after another. Each run filters the list again, because an earlier
     * run may already have fetched some of the same files.
     */
    public void ensureModulesFromZipAndNetwork(final List<ResourceLocationConfig.FileConfigEntry> notExistingFiles, final ResourceDownloadDialog.ResourceDownloadResultCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ensureModuleLockObject) {
                    List<ResourceLocationConfig.FileConfigEntry> array = new ArrayList<>();
                    for (ResourceLocationConfig.FileConfigEntry f : notExistingFiles) {
                        String filePath = f.getPath();
                        File localFile = new File(filePath);
                        if (!localFile.exists()) {
                            array.add(f);
                        }
                    }
                    downloadModulesSilently(array, callback);
                }
            }
        });
        // Names the thread after the first file, or "ensureModules_" alone for an empty list, to
        // make threads easy to tell apart in logs.
        t.setName("ensureModules_" + (notExistingFiles.size() > 0 ? notExistingFiles.get(0).getName() : ""));
        t.setDaemon(true);
        t.start();
    }

    /**
     * Downloads one file after another on the calling thread, which blocks on the network, so do
     * not call it on the UI thread. The first failure deletes that file, posts onFail and stops.
     * Files finished before it stay on disk. Success and failure are both posted through
     * uiThreadHandler.
     */
    public void downloadModulesSilently(final List<ResourceLocationConfig.FileConfigEntry> notExistingFiles, final ResourceDownloadDialog.ResourceDownloadResultCallback callback) {
        long totals = 0;
        for(ResourceLocationConfig.FileConfigEntry file : notExistingFiles) {
            String filename = file.getPath();
            LogUtils.log("downloadModulesSilently filename:" + filename);
            try {
                File targetFile = new File(filename);
                long downloaded = 0;
                // A file whose length already equals the expected size is counted as done, without
                // an md5 check.
                if (targetFile.exists() && targetFile.length() == file.getSize()) {
                    downloaded = targetFile.length();
                } else {
                    FileUtils.ensureFolder(targetFile.getParentFile());
                    String tmpName = filename + ".tmp";
                    String url = config.getBaseUrl() + "/" + file.getRelativePath();
                    // The download goes to a ".tmp" name and is md5-checked before replacing the
                    // target, so a broken download never takes the real path.
                    downloaded = HttpUtils.downloadFromUrl(url, tmpName);
                    File tmpFile = new File(tmpName);
                    if (!FileUtils.checkTmpFileMd5(tmpFile)) {
                        throw new Exception(filename + " Md5 check failed!");
                    }
                    try {
                        // The old target is removed first so renameTo has a free destination. If
                        // the rename fails, both files are deleted.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        boolean success = tmpFile.renameTo(targetFile);
                        if (!success) {
                            tmpFile.delete();
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                            throw new IOException(filename + " rename failed!");
                        } else {
                            // Checked again after the rename. The actual md5 and size are put in
                            // the exception message to help diagnose a mismatch.
                            if (!FileUtils.checkFileMd5(targetFile)) {
                                String md5 = FileUtils.getFileMd5(targetFile);
                                long len = targetFile.length();
                                targetFile.delete();
                                throw new IOException(filename + " md5 error after rename ,md5:" + md5 + ",size:" + len);
                            }
                        }
                    } catch (Exception e) {
                        // Inner failures are reported as exceptions and then rethrown, so the
                        // outer handler still deletes the file and posts onFail.
                        BuglyManager.reportJavaException(e);
                        throw e;
                    }
                }
                totals += downloaded;
            }catch(Exception e){
                FileUtils.delete(filename);
                Log.e(TAG, "Unable to download " + filename, e);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail("Unable to download " + filename);
                        }
                    }
                });
                return;
            }
        }
        LogUtils.log("totaldownloaded = " + totals);

        // Names are cached on the UI thread before onSuccess, so the callback and any later
        // existence check see the files as present.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                //列表下载成功需要设置这些文件是OK
                for(ResourceLocationConfig.FileConfigEntry cached : notExistingFiles){
                    m_cacheFiles.add(cached.getName());
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Works out which files the modules are missing. If none are missing, callback.onSuccess runs
     * right away on the caller's thread. If isSilence is set, they download in the background
     * without UI. Otherwise a confirmation dialog is posted to the UI thread. Both download paths
     * need startup() to have run.
     */
    public void downloadModules(final String[] modules, final ResourceDownloadDialog.ResourceDownloadResultCallback callback, final boolean isSilence) throws Exception {
        final List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = getNoExistingFilesByModules(modules);
        LogUtils.log("notExistingFilesNum:" + notExistingFiles.size());
        if (notExistingFiles.size() > 0) {
            if(isSilence){
                ensureModulesFromZipAndNetwork(notExistingFiles, callback);
            }else {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ResourceDownloadDialog dialog = new ResourceDownloadDialog(context, notExistingFiles, config.getBaseUrl(), false, isSilence);
                        dialog.setCallback(callback);

                        long totals = 0;
                        for (ResourceLocationConfig.FileConfigEntry e : notExistingFiles) {
                            totals += e.getSize();
                        }
                        // The size shown uses the same KB conversion as the other dialogs, total
                        // bytes divided by 1024.
                        dialog.show(context.getString(R.string.resloc_download_query2, totals / 1024f), totals);
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Wraps the single module in an array and uses the same queueing as downloadModulesNative.
     */
    public boolean downloadModuleNative(String module, long callbackPtr, long statePtr, boolean isSilence) {
        return downloadModulesNative(new String[]{module}, callbackPtr, statePtr, isSilence);
    }

    /**
     * Downloads nothing. It only tells native code, through the callback, whether every file of
     * the modules is already present. An unknown module reports false. The return value is false
     * only when an exception occurs.
     */
    public boolean unzipModulesNative(String[] modules, long callbackPtr, long statePtr) {
        try {
            List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = null;
            if(isModulesInResLocFile(modules)){
                notExistingFiles = getNoExistingFilesByModules(modules);
                if(notExistingFiles.size() > 0){
                    nativeDownloadCallback(callbackPtr, statePtr, false);
                }else{
                    nativeDownloadCallback(callbackPtr, statePtr, true);
                }
            }else{
                nativeDownloadCallback(callbackPtr, statePtr, false);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to downloadModulesNative for modules " + join(modules, "/"), e);
            return false;
        }
    }

    /**
     * Frees the finished request's slot and starts at most one waiting request. It is synchronized
     * together with downloadModulesNative, which it calls, so the running and waiting lists change
     * under one lock.
     */
    public synchronized void checkNextModules(DownloadModuleNativeInfo info){
        _downloadList.remove(info);

        if(_waitList.size() > 0){
            DownloadModuleNativeInfo next = _waitList.remove(0);
            downloadModulesNative(next.modules, next.callbackPtr, next.statePtr, next.isSilence);
        }
    }
    /**
     * A queued native download request. The two pointers are passed back unchanged to
     * nativeDownloadCallback.
     */
    public static class DownloadModuleNativeInfo {
        public String[] modules;
        public long callbackPtr;
        public long statePtr;
        public boolean isSilence = false;
    }

    /**
     * Starts a download for known modules, or queues it when 15 are already running. A queued
     * request returns true now and starts later from checkNextModules. If nothing is missing,
     * onSuccess fires inside this call and frees the slot again before the method returns. The
     * same thread already holds the lock, so this cannot deadlock.
     */
    public synchronized boolean downloadModulesNative(final String[] modules, final long callbackPtr, final long statePtr, boolean isSilence) {
        try {
            if(isModulesInResLocFile(modules)) {
                final DownloadModuleNativeInfo info = new DownloadModuleNativeInfo();
                info.modules = modules;
                info.callbackPtr = callbackPtr;
                info.statePtr = statePtr;
                info.isSilence = isSilence;
                if (_downloadList.size() >= 15) {//native下载最大下载数为15个
                    _waitList.add(info);
                    return true;
                } else {
                    _downloadList.add(info);
                }
                // Each outcome frees the slot first and then reports to native code on the GL
                // thread. The report is skipped when ApplicationActivity.mActivity is null.
                downloadModules(modules, new ResourceDownloadDialog.ResourceDownloadResultCallback() {
                    @Override
                    public void onCancel() {
                        //下载取消之后，可能还有需要下载的列表
                        getInstance().checkNextModules(info);
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        getInstance().checkNextModules(info);
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(String reason) {
                        getInstance().checkNextModules(info);
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, false);
                                }
                            });
                        }
                    }

                    @Override
                    public boolean onSuccessBeforeWriteLinkCfg(ResourceLocationConfig newConfigF, ConfigSettings currentSettings) {
                        return true;
                    }
                }, isSilence);
            }else{
                // Modules missing from the location config are reported to native code as a
                // failure right away, and the method still returns true.
                nativeDownloadCallback(callbackPtr, statePtr, false);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to downloadModulesNative for modules " + join(modules, "/"), e);
            return false;
        }
    }

    /**
     * True only when every module is known to the config and none of its files is missing. Unknown
     * modules and exceptions both give false.
     */
    public boolean isModulesExistNative(String[] modules){

        try {
            List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = null;
            if(isModulesInResLocFile(modules)){
                notExistingFiles = getNoExistingFilesByModules(modules);
                if(notExistingFiles.size() > 0){
                    return false;
                }else{
                    return true;
                }
            }else{
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to isModulesExistNative for modules " + join(modules, "/"), e);
        }
        return false;
    }


    /**
     * Takes the 32 characters just before the last three. For ".../libname.<32 hex>.so" this is
     * the md5 segment, which getPackageSoFilePath guarantees by matching with isMD5File.
     */
    private String getPackageSoMd5() {
        String soPath = getPackageSoFilePath();
        Log.d(TAG, "getPackageSoMd5: " + soPath);
        return soPath.substring(soPath.length() - 32 - 3, soPath.length() - 3);
    }

    /**
     * Reads a comma-separated asset and checks which of its first three parts contains the md5:
     * part 0 gives "32", part 1 "32v7a", part 2 "64". An IOException or no match gives "-1".
     */
    private String getSoAbi(String md5) {
        InputStream in;
        try {
            in = context.getAssets().open("soMd5/soMd5.conf");
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            String soMd5s = new String(bytes);
            String[] abiMd5s = soMd5s.split(",");
            if (abiMd5s[0].contains(md5)) {
                return "32";
            } else if (abiMd5s[1].contains(md5)) {
                return "32v7a";
            } else if (abiMd5s[2].contains(md5)) {
                return "64";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "-1";
    }


    /**
     * Gives "" when no instance exists or the saved patch version is "none". Otherwise it returns
     * the saved value.
     */
    public static String getPatchVersion() {
        if (instance != null) {
            if (instance.currentSettings.patchVer.equals("none")) {
                return "";
            } else {
                return instance.currentSettings.patchVer;
            }
        } else {
            return "";
        }
    }

    /**
     * Deletes the md5-named library file in the files directory that loadNativeLibraries would
     * load for this md5. A missing file is ignored.
     */
    public void deleteOldSo(String md5) {
        Log.d(TAG, "delete old so:" + md5);
        String soFilePath = context.getFilesDir() + File.separator + "libhappyfish." + md5 + ".so";
        try {
            File so = new File(soFilePath);
            if (so.exists()) {
                so.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error delete so :" + soFilePath);
        }
    }

    /**
     * Builds the library for the target md5 by applying the first "patch" module file to the
     * library packaged in the APK. It returns early if that file already exists or if the packaged
     * library already has this md5. A wrong result is deleted, reported as an event and thrown.
     * Success sends a "mergeSoSuccess" event.
     */
    public void mergeSo(String md5, ResourceLocationConfig newConfig, ConfigSettings currentSettings) throws Exception {
        Log.d(TAG, "mergeSo md5: " + md5);

        String soFilePath = context.getFilesDir() + File.separator + "libhappyfish." + md5 + ".so";

        if (FileUtils.fileExists(soFilePath)) {
            Log.d(TAG, "mergeSo, so exist md5: " + md5);
            return;
        }

        String soMd5 = getPackageSoMd5();
        if (soMd5.equals(md5)) {
            Log.d(TAG, "mergeSo, so is in apk, so md5: " + md5);
            return;
        }

        Log.d(TAG, "mergeSo, generate so, md5: " + md5);

        //开始合并

        List<ResourceLocationConfig.FileConfigEntry> patchs = newConfig.getModuleFiles("patch");
        // A merge is required at this point, so a config with no "patch" files is an error, not a
        // skip.
        if (patchs.isEmpty()) {
            throw new Exception("mergeSo, need generate so, but not have patch");
        }

        Log.d(TAG, "mergeSo, generate so start");

        ResourceLocationConfig.FileConfigEntry patch = patchs.get(0);

        //生成so
        {
            // HPatch's native code lives in hpatchz, which must be loaded before HPatch.patch is
            // called.
            System.loadLibrary("hpatchz");
            String oldSoPath = getPackageSoFilePath();
            HPatch.patch(oldSoPath, patch.getPath(), soFilePath, 2097152L);
        }
        //检验md5
        File soFile = new File(soFilePath);
        String md5TargetFile = FileUtils.getFileMd5(soFile);
        // Only an output whose md5 equals the requested one is kept. That is what lets
        // loadNativeLibraries trust the file by name alone.
        if (md5.equals(md5TargetFile)) {

            Map<String, String> tk = new HashMap<String, String>();
            tk.put("t0", getPackageSoFilePath());
            tk.put("t1", md5);
            tk.put("t2", patch.getRelativePath());
            DCProcessor.sendDCForJava("Update", "mergeSoSuccess", tk);

            Log.d(TAG, "mergeSo, generate so finish");

        } else {
            Log.e(TAG, "mergeSo, md5 check error ,error md5:" + md5TargetFile + ",needMd5:" + md5);

            Map<String, String> tk = new HashMap<String, String>();
            tk.put("t0", getPackageSoMd5());
            tk.put("t1", md5);
            tk.put("t2", patch.getRelativePath());
            tk.put("t3", soFile.length() + "");
            tk.put("t4", md5TargetFile);
            DCProcessor.sendDCForJava("Update", "mergeSoFailed", tk);

            soFile.delete();
            throw new Exception("mergeSo, md5 check error");
        }
    }


    /**
     * Makes sure every basic file of the active config is in the APK, the OBB or on disk. On a
     * miss it deletes resConfig, so the next launch extracts again. It then sends a
     * "BaseResMissing" event, shows an error dialog whose confirm quits the app, and returns false
     * at once without waiting for the user.
     */
    public boolean checkBaseResFull() {
        long s = System.currentTimeMillis();
        Log.d(TAG, "checkBaseResFull run");
        if (isBaseResFull) {
            Log.d(TAG, "checkBaseResFull isBaseResFull is true ,return");
            return isBaseResFull;
        }
        String errorMsg = null;
        try {
            // createDir is false so this check does not create empty folders as a side effect.
            List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = getNotExistBasicFiles(config, false);
            if (notExistingFiles.size() > 0) {
                Log.e(TAG, "checkBaseResFull notExistingFiles count:" + notExistingFiles.size());
                removeResConfigFolder();

                Map<String, String> tk = new HashMap<String, String>();
                tk.put("t0", notExistingFiles.size() + "");
                tk.put("t1", notExistingFiles.get(0).getRelativePath() + "");
                // Samples paths for the event. With 5 missing files, t1 is #0, t2 #1, t3 #4 (last)
                // and t4 #3. With 4 missing, t4 is left out; with 2, only t1 and t2 are set.
                if (notExistingFiles.size() >= 2) {
                    tk.put("t2", notExistingFiles.get(1).getRelativePath() + "");
                }
                if (notExistingFiles.size() >= 3) {
                    tk.put("t3", notExistingFiles.get(notExistingFiles.size() - 1).getRelativePath() + "");
                }
                if (notExistingFiles.size() > 4) {
                    tk.put("t4", notExistingFiles.get(notExistingFiles.size() - 2).getRelativePath() + "");
                }
                DCProcessor.sendDCForJava("Update", "BaseResMissing", tk);
                errorMsg = "missing count:" + notExistingFiles.size() + ",s0:"
                        + notExistingFiles.get(0).getRelativePath() + ",smax:"
                        + notExistingFiles.get(notExistingFiles.size() - 1).getRelativePath();
            } else {
                isBaseResFull = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            Map<String, String> tk = new HashMap<String, String>();
            tk.put("t0", e.getMessage() + "");
            DCProcessor.sendDCForJava("Update", "BaseResMissingException", tk);
            errorMsg = e.getMessage();
        }
        if (!isBaseResFull) {
            final String fErrorMsg = errorMsg;
            HeViewUtil.showConfirmDialog("", MainActivityHolder.ACTIVITY.getString(R.string.base_res_missing_error) + "\n(" + fErrorMsg + ")", new Callbacks.CallbackSimple() {
                @Override
                public void onEnd() {
                    MainApplicationWrapper.quit();
                }
            });
        }
        Log.d(TAG, "checkBaseResFull end");
        long e = System.currentTimeMillis();
        PerformanceLogger.logPerf("checkBaseResFull cost=" + (e - s) + "ms isBaseResFull=" + isBaseResFull + " thread=" + Thread.currentThread().getName());
        return isBaseResFull;
    }

    /**
     * Walks the directory tree and md5-checks each file. ".tmp" files are deleted, and every file
     * whose md5 does not match is logged and deleted. It returns null for a missing path, a
     * non-directory or an empty directory. checkCount is a one-element array, so recursive calls
     * share one running total.
     */
    private List<String> checkResMd5InDir(String path, int[] checkCount) {
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            return null;
        }
        if (!dirFile.isDirectory()) {
            return null;
        }
        File[] fileList = dirFile.listFiles();
        if (fileList == null || fileList.length == 0) {
            return null;
        }
        List<String> errorList = new ArrayList<>();
        for (File file : fileList) {
            if (file.isFile()) {
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                } else {
                    // A null result is skipped: there is nothing to compare for that file.
                    FileUtils.Md5CheckResult r = FileUtils.checkFileMd5B(file);
                    if (r != null) {
                        if (!r.isEqual) {
                            String info = String.format("%s,%s,%s,%d", file.getAbsolutePath(), r.fileNameMd5, r.fileMd5, file.length());
                            Log.e(TAG, info);
                            errorList.add(info);
                            file.delete();
                        }
                    }
                }
                // Every plain file adds to the count, including deleted ".tmp" files and files
                // with no md5 result.
                checkCount[0]++;
            } else if (file.isDirectory()) {
                List<String> subErrorList = checkResMd5InDir(file.getAbsolutePath(), checkCount);
                if (subErrorList != null) {
                    errorList.addAll(subErrorList);
                }
            } else {
                Log.w(TAG, "unknown file type :" + file.getAbsolutePath());
            }
        }

        return errorList;
    }

    /**
     * Checks the assets and lua trees, plus the OBB when enabled. If any check fails it sends an
     * "assets_check" event and an error report, and returns a localized message that embeds the
     * first error. Bad files have already been deleted by the scan.
     */
    public String checkAllResCorrect() {
        String[] dirs = new String[]{baseFolder + "/assets", baseFolder + "/../lua"};
        List<String> errorList = new ArrayList<>();
        int[] checkCount = new int[]{0};
        for (String folder : dirs) {
            List<String> subErrorList = checkResMd5InDir(folder, checkCount);
            if (subErrorList != null) {
                errorList.addAll(subErrorList);
            }
        }
        if(MetaInfo.isObbEnable()){
            String obbError = ObbUpdateHelper.getInstance().checkObbCorrectAndReturnErrorMsg();
            if(obbError != null){
                errorList.add(obbError);
            }
        }

        String infoString = null;
        if (errorList.size() > 0) {
            Map<String, String> tk = new HashMap<String, String>();
            tk.put("t0", "" + checkCount[0]);
            tk.put("t1", "" + errorList.size());
            int keyIndex = 2;
            // Keys t2 to t11 hold at most the first ten errors. t0 is the number of files checked
            // and t1 the error count.
            for (int i = 0; i < Math.min(errorList.size(), 10); i++) {
                String error = errorList.get(i);
                tk.put("t" + keyIndex, error);
                keyIndex++;
            }
            DCProcessor.sendDCForJava("Update", "assets_check", tk);
            infoString = String.format("assets_check, checkCount:%d,errorCount:%d \n s1:%s", checkCount[0], errorList.size(), errorList.get(0));
            BuglyManager.reportCustomError(infoString);
            infoString = context.getString(R.string.res_check_2) + "(" + infoString + ")";
        } else {
            infoString = context.getString(R.string.res_check_end);
            String countString = String.format("assets_check, checkCount:%d", checkCount[0]);
            Log.d(TAG, countString);
        }
        Log.d(TAG, infoString);
        return infoString;

    }


    /**
     * Loads hpatchz, then picks one main library. With soMd5 "none" it loads the APK copy.
     * Otherwise it loads the downloaded file named by the md5, or the APK copy if that has the
     * same md5. If neither is available, it reports the problem, deletes resConfig and falls back
     * to the APK copy. The instance must already exist so currentSettings is set.
     */
    public void loadNativeLibraries() {
        long s0 = System.currentTimeMillis();
        //load library
        System.loadLibrary("hpatchz");

        long s1 = System.currentTimeMillis();

        String soPath = "";
        String branch = "apkSo";
        if (currentSettings.soMd5.equals("none")) {
            soPath = getPackageSoFilePath();
            Log.d(TAG, "loadNativeLibraries: soMd5 is none, load apk so =" + soPath);
            System.load(soPath);
            branch = "apkSo(soMd5=none)";
        } else {
            soPath = context.getFilesDir() + File.separator + "libhappyfish." + currentSettings.soMd5 + ".so";
            if (FileUtils.fileExists(soPath)) {
                Log.d(TAG, "loadNativeLibraries: load dynamic so =" + soPath);
                BuglyManager.putUserData("patchVersion", getPatchVersion());
                System.load(soPath);
                branch = "dynamicSo";
            } else {

                String packageSoMd5 = getPackageSoMd5();
                // The requested md5 may be the packaged library itself, in which case mergeSo
                // never wrote a separate file.
                if (packageSoMd5.equals(currentSettings.soMd5)) {
                    //apk中的so与需要的so一致
                    BuglyManager.putUserData("patchVersion", getPatchVersion());
                    soPath = getPackageSoFilePath();
                    Log.d(TAG, "loadNativeLibraries: soMd5 is same as packageSoMd5 , load apk so =" + soPath);
                    System.load(soPath);
                    branch = "apkSo(md5Same)";
                } else {
                    Log.e(TAG, "loadNativeLibraries: load dynamic so not find:" + soPath);
                    BuglyManager.reportCustomError("dynamic so not find:" + soPath);

                    Log.e(TAG, "loadNativeLibraries: remove res config folder");
                    // Deleting resConfig also drops the link file. The next launch then
                    // re-extracts with soMd5 back at "none", which ends the mismatch.
                    removeResConfigFolder();

                    soPath = getPackageSoFilePath();
                    Log.e(TAG, "loadNativeLibraries: soMd5 is none, load apk so =" + soPath);
                    System.load(soPath);
                    branch = "apkSo(fallback)";
                }
            }
        }
        long s2 = System.currentTimeMillis();
        PerformanceLogger.logPerf("loadNativeLibraries total=" + (s2 - s0) + "ms hpatchz=" + (s1 - s0) + "ms mainSo=" + (s2 - s1)
                + " branch=" + branch + " thread=" + Thread.currentThread().getName());
    }


    /**
     * Finds the native library directory from the folder that the class loader reports for
     * hpatchz. It returns "" for a null context and null when no path is found;
     * getPackageSoFilePath treats both as empty.
     */
    private String findNativeLibraryPath(Context context) {
        if (context == null) {
            Log.e(TAG, "findNativeLibraryPath context is null");
            return "";
        }
        String libPath = "";
        // The cast assumes the app uses a PathClassLoader. Any other loader throws
        // ClassCastException here.
        PathClassLoader classloader = (PathClassLoader) context.getClassLoader();
        String soPath = "";
        try {
            soPath = classloader.findLibrary("hpatchz");
        } catch (Exception e) {
            Log.e(TAG, "findNativeLibraryPath error, libraryName:hpatchz");
            throw e;
        }
        Log.d(TAG, "findNativeLibraryPath: hpatchz ,soPath: " + soPath);
        if (!TextUtils.isEmpty(soPath)) {
            libPath = soPath.substring(0, soPath.lastIndexOf("/"));
            Log.d(TAG, "findNativeLibraryPath: hpatchz ,libPath: " + libPath);
        } else {
            libPath = null;
        }
        return libPath;
    }

    /**
     * Fallback: the "lib" folder next to the files directory.
     */
    private String findNativeLibraryPath2(Context context) {
        File parent = context.getFilesDir().getParentFile();
        String parentPath = parent.getAbsolutePath();
        String libPath = parentPath + "/lib";
        Log.d(TAG, "findNativeLibraryPath2: libDir: " + libPath);
        return libPath;
    }

    /**
     * Returns the first file in the library directory whose name contains libhappyfish and passes
     * isMD5File. An empty directory path sends a "LibPathError" event and switches to the fallback
     * directory. If no file matches, every file name is logged and an exception is thrown.
     */
    private String getPackageSoFilePath() {
        String apkLibFolderPath = findNativeLibraryPath(this.context);
        Log.d(TAG, "getPackageSoFilePath: apkLibFolderPath1=" + apkLibFolderPath);

        if (TextUtils.isEmpty(apkLibFolderPath)) {
            Map<String, String> tk = new HashMap<String, String>();
            tk.put("t0", "path=" + apkLibFolderPath);
            DCProcessor.sendDCForJava("Update", "LibPathError", tk);
            apkLibFolderPath = findNativeLibraryPath2(this.context);
        }

        Log.d(TAG, "getPackageSoFilePath: apkLibFolderPath2=" + apkLibFolderPath);

        StringBuilder sb = new StringBuilder();
        File libDirF = new File(apkLibFolderPath);
        File[] fileList = libDirF.listFiles();
        if (fileList == null) {
            throw new RuntimeException("lib fileList is null");
        }
        for (File file : fileList) {
            String fileName = file.getName();
            sb.append(fileName + "," + file.isFile() + "\n");
            // listFiles gives no order, so if several files match, whichever is listed first is
            // returned.
            if (file.isFile() && fileName.contains("libhappyfish") && isMD5File(fileName)) {
                Log.d(TAG, "getPackageSoFilePath: soFileName=" + file.getAbsolutePath());
                return file.getAbsolutePath();
            }
        }
        Log.e(TAG, "all so:");
        Log.e(TAG, sb.toString());
        throw new RuntimeException("can't find libhappyfish ,libPath:" + apkLibFolderPath);
    }

    /**
     * Copies an asset to a path in 1 KB chunks, creating the file first. It returns false on any
     * IOException.
     */
    public static boolean copyFileFromAssets(Context context, String sourceFile, String targetFile) {
        try {
            InputStream inAssets = context.getAssets().open(sourceFile);

            File outFile = new File(targetFile);
            outFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inAssets.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.close();
            inAssets.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The default creates parent folders for missing files, so a downloader can write them
     * straight away.
     */
    private List<ResourceLocationConfig.FileConfigEntry> getNotExistBasicFiles(ResourceLocationConfig newConfigF) throws Exception {
        return getNotExistBasicFiles(newConfigF, true);
    }

    /**
     * Sorts each basic file in three steps: present in the APK or OBB, present on disk, or
     * missing. Only missing files are returned, optionally with their parent folders created.
     * Counts and timings for each case are logged.
     */
    private List<ResourceLocationConfig.FileConfigEntry> getNotExistBasicFiles(ResourceLocationConfig newConfigF, boolean createDir) throws Exception {

        long t0 = System.currentTimeMillis();
        long heap0 = PerformanceLogger.heapUsed();
        List<ResourceLocationConfig.FileConfigEntry> notExistingFiles = new ArrayList<ResourceLocationConfig.FileConfigEntry>(100);

        List<ResourceLocationConfig.FileConfigEntry> basicFiles = newConfigF.getBasicModuleFiles();
        long t1 = System.currentTimeMillis();
        Log.d(TAG, "getNotExistBasicFiles, basicFiles count:" + basicFiles.size());
        int hitInApkObb = 0;
        int hitOnDisk = 0;
        for (ResourceLocationConfig.FileConfigEntry e : basicFiles) {
            String relativePath = e.getRelativePath();
            if (FileUtils.fileExistsInApkOrObb(context, relativePath)) {
                hitInApkObb++;
                continue;
            }
            String fileName = e.getPath();
            File localFile = new File(fileName);
            if (localFile.exists()) {
                hitOnDisk++;
                continue;
            }
            notExistingFiles.add(e);
            if (createDir) {
                FileUtils.ensureFolder(localFile.getParentFile());
            }
        }
        long t2 = System.currentTimeMillis();
        StringBuilder msg = new StringBuilder("getNotExistBasicFiles total=");
        msg.append(t2 - t0).append("ms");
        msg.append(" getBasicModuleFiles=").append(t1 - t0).append("ms");
        msg.append(" scanLoop=").append(t2 - t1).append("ms");
        msg.append(" basicCount=").append(basicFiles.size());
        msg.append(" hitInApkObb=").append(hitInApkObb);
        msg.append(" hitOnDisk=").append(hitOnDisk);
        msg.append(" missing=").append(notExistingFiles.size());
        msg.append(" createFileDir=").append(createDir);
        msg.append(" heapUsedDelta=").append(PerformanceLogger.heapDelta(heap0));
        msg.append(" thread=").append(Thread.currentThread().getName());
        PerformanceLogger.logPerf(msg.toString());

        return notExistingFiles;
    }


    /**
     * Static access for callers without an instance reference. It goes through getInstance(),
     * which may construct the locator.
     */
    public static String s_getDynamicUpdateRequestUrl() {
        return ResourceLocator.getInstance().getDynamicUpdateRequestUrl();
    }

    /**
     * publish may be called from any thread. It moves update onto the handler's thread, and with a
     * null handler updates are silently dropped.
     */
    public abstract static class UpdateProgressCallback {
        private Handler handler;

        public UpdateProgressCallback(Handler handler) {
            this.handler = handler;
        }

        public void publish(final int cur, final int max) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update(cur, max);
                    }
                });
            }
        }

        abstract public void update(int cur, int max);
    }

    static class KeyValuePair {
        String key;
        String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * The fields of the link file. The field order is shared by getString and parse.
     */
    public static class ConfigSettings {
        private String resolutionLocationConfigFileName;
        private String commonResolutionLocationConfigFileName;
        private String assetsFolder;
        private int version;
        private long createTime;
        private String soMd5 = "none";
        private String patchVer = "none";

        /**
         * Splits on commas. For example "r.conf,/files,12,1700,dyn.conf,none,none" fills all seven
         * fields. A four-field line sets the common config to "none", and so do the library md5
         * and patch version when fewer than seven fields exist. Fewer than four fields or bad
         * numbers throw.
         */
        public static ConfigSettings parse(File file) throws IOException {
            String content = FileUtils.readFileToString(file);
            String[] arr = content.split(",");
            ConfigSettings result = new ConfigSettings();
            result.resolutionLocationConfigFileName = arr[0];
            result.assetsFolder = arr[1];
            result.version = Integer.parseInt(arr[2]);
            result.createTime = Long.parseLong(arr[3]);
            int lenght = arr.length;

            if (lenght >= 5) {
                result.commonResolutionLocationConfigFileName = arr[4];
            } else {
                result.commonResolutionLocationConfigFileName = "none";
            }
            // The library md5 and patch version are read only as a pair. A six-field line
            // therefore keeps both at "none".
            if (lenght >= 7){
                result.soMd5 = arr[5];
                result.patchVer = arr[6];
            } else {
                result.soMd5 = "none";
                result.patchVer = "none";
            }

            return result;
        }

        public String getNoChangeConfigFileName() {
            return this.resolutionLocationConfigFileName + ".noChange";
        }

        /**
         * Always writes all seven fields in parse's order. Any field added here must also be added
         * to parse at the same position.
         */
        public String getString() {
            return this.resolutionLocationConfigFileName +
                    "," + this.assetsFolder +
                    "," + this.version +
                    "," + this.createTime +
                    "," + this.commonResolutionLocationConfigFileName +
                    "," + this.soMd5 +
                    "," + this.patchVer;
        }


        public void saveTo(File file) throws IOException {
            FileUtils.writeStringToFile(file, getString());
        }
    }

    /**
     * Builds the update URL from a format string in StartupConfig. It fills in level, library md5
     * and ABI of the packaged library, resource version, APK version, channel and package name.
     * The arguments must stay in the order the format string expects.
     */
    private String getDynamicUpdateRequestUrl() {
        SharedPreferences sharedPref = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
        int maxLevel = sharedPref.getInt("resConfigMaxLv", 0);
        // When the download level limit is off, a fixed level replaces the stored one.
        if (!StartupConfig.isDownloadLVLimit()) {
            maxLevel = 130;
        }
        String soMd5 = getPackageSoMd5();
        String abi = getSoAbi(soMd5);


        String webVersionString = "none";
        int resVersionNumber = config.getResVer();

        int apkVersionCode = MetaInfo.getApkVersionCode();
        String apkVersionName = MetaInfo.getApkVersionName();

        // The device id is sent, Base64-encoded, only when the level limit is on; otherwise "-1"
        // is sent.
        String clientInfo = StartupConfig.isDownloadLVLimit() ? Base64.encodeToString(MetaInfo.getAndroidId().getBytes(), Base64.NO_WRAP) : "-1";
        String lvString = String.valueOf(maxLevel);
        String platformChannel = StartupConfig.getPlatformChannel();
        boolean isDebug = StartupConfig.isResourceLocationDebug();
        String packageName = MetaInfo.getPackageName();

        String resUrl = String.format(StartupConfig.getResourceLocationConfigUpdateUrlFormat(),
                MetaInfo.getResUpdatePkgName(),
                MetaInfo.getResolution(), MetaInfo.getResUpdateApkVersionCode(), webVersionString,
                apkVersionCode, apkVersionName, clientInfo,
                lvString, soMd5,
                platformChannel, abi, isDebug, resVersionNumber, packageName,
                getOaidPemMd5());

        Log.d(TAG, "resUrl: " + resUrl);
        return resUrl;
    }

    private String getOaidPemMd5() {
        return "";
    }

    /**
     * Runs on a background thread from checkDynamicUpdate. It fetches the update JSON and stores
     * CDN hosts, levels and library fields. When the server names a new config it downloads that
     * config and verifies it by md5. It sets isHaveDynamicUpdate and then calls the
     * FirstRequestDataHolder hook. Errors are caught inside and only clear the update flag.
     */
    private void requestDynamicConfig() {
        if (isCheckingDynamicUpdate) {
            Log.e(TAG, "requestDynamicConfig is running!");
            return;
        }
        isCheckingDynamicUpdate = true;
        boolean hasUpdate = true;

        SharedPreferences sharedPref = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
        int oldMaxLevel = sharedPref.getInt("resConfigMaxLv", 0);
        // The stored level is applied before the request, so isResNewUser below uses at least the
        // last known level.
        setDeviceMaxLevel(oldMaxLevel);


        String resUrl = getDynamicUpdateRequestUrl();
        Log.d(TAG, "resUrl: " + resUrl);


        Map<String, String> tk = new HashMap<String, String>();
        tk.put("t0", resUrl);
        DCProcessor.sendDCForJava("Update", "requestDynamicConfig_resUrl", tk);

        try {
            String resConfigJson;
            try {
                long t0 = System.nanoTime();
                // The fetched text is trimmed before JSON parsing; any network error is rethrown
                // to the outer handler.
                resConfigJson = HttpUtils.stringFromUrl(resUrl, 10).trim();
                long t1 = System.nanoTime();
                long costms = (t1 - t0) / 1000000;
                Log.d(TAG, "resConfigJson:" + resConfigJson + ",costMs:" + costms + "ms");

                Map<String, String> tkdone = new HashMap<String, String>();
                tkdone.put("t0", resUrl);
                tkdone.put("t1", costms + "");
                DCProcessor.sendDCForJava("Update", "requestDynamicConfig_resUrl_done", tkdone);
            } catch (Exception e) {
                Log.e(TAG, "Unable to download url from " + resUrl, e);
                throw e;
            }

            // If JSON parsing fails this stays "-1". basename keeps it as "-1", which the check
            // below treats as a bad response.
            String resConfigUrl = "-1";
            try {
                JSONObject json = new JSONObject(resConfigJson);
                if(json.has("cdnHost")){
                    JSONArray temp = json.getJSONArray("cdnHost");
                    for(int i = 0; i < temp.length(); i ++){
                        cdnHost.add(temp.getString(i));
                    }
                }
                Log.d(TAG, "cdnHost: " + cdnHost.toString());

                // For example "url":"a/b/c.conf" becomes the CDN host plus
                // "/resources/a/b/c.conf", and the config name becomes "c.conf".
                resConfigUrl = StartupConfig.getResCDNHost() + "/resources/" + json.getString("url");
                resConfigSience = json.getBoolean("silence");
                // "url", "silence" and "maxLv" are required. If any is missing, parsing stops
                // there with a JSONException.
                int maxLevel = json.getInt("maxLv");
                if (json.has("newUserLv")) {
                    int resNewUserMaxLevel = json.getInt("newUserLv");
                    setResNewUserMaxLevel(resNewUserMaxLevel);
                }
                if (json.has("isMergeSoRes")) {
                    isHaveSoUpdate = json.getBoolean("isMergeSoRes");
                }
                if (json.has("soMD5")) {
                    //这两个字段都需要判断，所以写在一起了
                    response_patchVersion = json.getString("soPatchVersion");
                    // A response with "soMD5" must also carry "soPatchVersion", because the
                    // version is read first in this block.
                    response_soMd5 = json.getString("soMD5");
                    isHaveSoUpdate = true;
                } else {
                    response_patchVersion = "none";
                    response_soMd5 = "none";
                }

                // The new level is saved only when it differs from the stored one, then applied to
                // the instance.
                if (oldMaxLevel != maxLevel) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("resConfigMaxLv", maxLevel);
                    editor.commit();
                    setDeviceMaxLevel(maxLevel);
                }

                FirstRequestDataHolder.onGetDynamicUpdateResponse(json);

            } catch (JSONException e) {
                e.printStackTrace();

                Log.e(TAG, "Unable to parse json from url:" + resUrl + ",response:" + resConfigJson, e);


                Map<String, String> tk3 = new HashMap<String, String>();
                tk3.put("t0", e.getMessage());
                DCProcessor.sendDCForJava("Update", "requestDynamicConfig_resConfigJsonError", tk3);
            }

            resConfigName = basename(resConfigUrl);
            Log.d(TAG, "resConfigUrl: " + resConfigUrl);
            Log.d(TAG, "resConfigName: " + resConfigName);


            // No update is taken for new users or when the named config is already the merged one.
            // "none" downloads nothing but may still mark a library change. Any other name is
            // downloaded.
            if (!resConfigName.equals("-1")) {
                if (isResNewUser()) {
                    Log.d(TAG, "isResNewUser skip dynamic update");
                    hasUpdate = false;
                } else if (resConfigName.equals(this.currentSettings.commonResolutionLocationConfigFileName)) {
                    hasUpdate = false;
                } else {
                    if (resConfigName.equals("none")) {
                        // The server names no config while a downloaded library is active.
                        // Flagging a library update lets downloadResource switch back to the
                        // response's library state.
                        if (!currentSettings.soMd5.equals("none")) {
                            isHaveSoUpdate = true;
                        }
                    } else {
                        String tmpPath = this.resConfigFolder + "/" + resConfigName;
                        try {
                            // A zip of the config is tried first. Its failure is only logged,
                            // because the plain download below is the fallback.
                            String tmpPathZip = this.resConfigFolder + "/" + resConfigName + ".zip";
                            HttpUtils.downloadFromUrl(resConfigUrl + ".zip", tmpPathZip, true);
                            FileUtils.unzipFileToDir(new File(tmpPathZip), new File(this.resConfigFolder));
                        } catch (Exception e) {
                            BuglyManager.Logger.e(TAG, "Unable to download or unzip from " + resConfigUrl, e);
                        }

                        File tmpFile = new File(tmpPath);
                        // The plain file is fetched when the zip gave nothing valid. A file still
                        // failing md5 is deleted and thrown, so it is never merged.
                        if (!tmpFile.exists() || !FileUtils.checkFileMd5(tmpFile)) {
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                            try {
                                HttpUtils.downloadFromUrl(resConfigUrl, tmpPath, true);
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to download resource location config from " + resConfigUrl, e);
                                throw e;
                            }
                            if (!FileUtils.checkFileMd5(tmpFile)) {
                                tmpFile.delete();
                                throw new RuntimeException("Resources location config from " + resConfigUrl + " md5 error");
                            }
                        }
                    }

                    // A config that is downloaded and verified, or a "none" name, counts as an
                    // update.
                    hasUpdate = true;
                }
            } else {
                hasUpdate = false;
                Log.e(TAG, "error read json :" + resConfigJson);
                BuglyManager.reportCustomError("error read json :" + resConfigJson);
            }
        } catch (Exception e) {
            hasUpdate = false;
            Log.e(TAG, "requestDynamicConfig error ,resUrl:" + resUrl, e);

            Map<String, String> tk2 = new HashMap<String, String>();
            tk2.put("t0", e.getMessage());
            DCProcessor.sendDCForJava("Update", "requestDynamicConfig_httpError", tk2);

        }

        // The update flag is set before the config-check switch is applied, so a disabled check
        // always wins.
        isHaveDynamicUpdate = hasUpdate;


        if (!StartupConfig.isResourceLocationConfigCheckEnabled()) {
            Log.d(TAG, "requestDynamicConfig ,StartupConfig.isResourceLocationConfigCheckEnabled() == false ,change isHaveDynamicUpdate to false");
            isHaveDynamicUpdate = false;
        }
        isCheckingDynamicUpdate = false;
        FirstRequestDataHolder.doSomethingAfterGetParam();
    }


    /**
     * Runs requestDynamicConfig on a daemon thread. The finally block makes sure cb.onEnd always
     * runs on the UI thread, after isHaveRequestDynamicUpdate is set.
     */
    public void checkDynamicUpdate(Callbacks.CallbackSimple cb) {
        long t0 = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean requestFailed = false;
                long requestMs = -1;
                try {
                    Log.d(TAG, "requestDynamicConfig start");
                    long s = System.currentTimeMillis();
                    requestDynamicConfig();
                    long e = System.currentTimeMillis();
                    requestMs = e - s;
                    Log.d(TAG, "requestDynamicConfig end");
                } catch (Exception e) {
                    requestFailed = true;
                    e.printStackTrace();
                } finally {
                    final long fRequestMs = requestMs;
                    final boolean fRequestFailed = requestFailed;
                    MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "isHaveRequestDynamicUpdate to true");
                            isHaveRequestDynamicUpdate = true;
                            long t1 = System.currentTimeMillis();
                            PerformanceLogger.logPerf("checkDynamicUpdate total=" + (t1 - t0) + "ms requestDynamicConfig=" + fRequestMs + "ms failed=" + fRequestFailed + " hasDynamicUpdate=" + isHaveDynamicUpdate + " thread=" + Thread.currentThread().getName());
                            cb.onEnd();
                        }
                    });
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * True only once a request has finished and found no update. Before any request it is false.
     */
    public boolean isNotHaveDynamicUpdate() {
        return (isHaveRequestDynamicUpdate && !isHaveDynamicUpdate);
    }

    /**
     * On Wi-Fi, or when a library update is pending, it proceeds at once on the calling thread.
     * Otherwise a non-cancelable dialog on the UI thread shows the download size in KB and reports
     * the user's choice to callback.
     */
    private void queryWifiDownload(final List<ResourceLocationConfig.FileConfigEntry> files, final Callbacks.CallbackBool callback) {
        if (NetworkUtils.isWifi() || isHaveSoUpdate) {
            callback.onEnd(true);
        } else {
            final Activity activity = MainActivityHolder.ACTIVITY;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.HEAlertDialogTransparentWindow).create();
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    final Window window = dialog.getWindow();

                    if (window != null) {
                        window.setContentView(R.layout.ap_common_dialog);
                        window.setGravity(Gravity.CENTER);

                        TextView textView = (TextView) window.findViewById(R.id.lblContent);
                        Button btnOk = (Button) window.findViewById(R.id.btnOk);
                        Button btnCancel = (Button) window.findViewById(R.id.btnCancel);
                        long totals = 0;
                        for (ResourceLocationConfig.FileConfigEntry e : files) {
                            LogUtils.log("queryWifiDownload download file = " + e.getName() + " size = " + e.getSize());
                            totals += e.getSize();
                        }
                        textView.setText(context.getString(R.string.resloc_download_query, totals / 1024f));

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                callback.onEnd(false);
                            }
                        });
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                callback.onEnd(true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Non-silent and with no extra modules, so only the config's basic files are checked.
     */
    public void checkAndDownloadResource(final ResourceDownloadDialog.ResourceDownloadResultCallback finalCallback) {
        Log.d(TAG, "checkResUpdate start");
        downloadResource(finalCallback, null, false);
    }


    /**
     * Parses the unmodified ".noChange" copy and merges the dynamic config onto it when one is
     * named. It finds missing basic and extra-module files, downloads them after the Wi-Fi check,
     * and then commits through onDownloadSucc. Parse or merge errors go to onFail. Starting from
     * the ".noChange" copy means each merge starts from the APK state instead of building on older
     * merges.
     */
    private void downloadResource(final ResourceDownloadDialog.ResourceDownloadResultCallback finalCallback, String[] modules, final boolean isSilence) {
        LogUtils.log("ResourceLocator check begin! channel:" + StartupConfig.getPlatformChannel());
        String filePath = resConfigFolder + "/" + currentSettings.getNoChangeConfigFileName();
        long ta1 = System.currentTimeMillis();
        final ResourceLocationConfig newConfigF;
        final List<ResourceLocationConfig.FileConfigEntry> notExistingFiles;
        long parseNoChangeMs;
        long parseDynamicMs = 0;
        long correctMs = 0;
        long mergeMs = 0;
        boolean hasDynamic = false;
        long getNotExistMs;
        long additionalMs = 0;
        try {
            long t0 = System.currentTimeMillis();
            newConfigF = ResourceLocationConfig.parse(filePath);
            long t1 = System.currentTimeMillis();
            parseNoChangeMs = t1 - t0;
            // null and "none" both mean no dynamic config: the APK state is used alone.
            if (this.resConfigName != null && !this.resConfigName.equals("none")) {
                String path = this.resConfigFolder + "/" + this.resConfigName;
                try {
                    long t2 = System.currentTimeMillis();
                    ResourceLocationConfig mergeConfig = ResourceLocationConfig.parse(path);
                    long t3 = System.currentTimeMillis();
                    // The dynamic config is corrected before being merged into newConfigF, the
                    // copy being built.
                    mergeConfig.correctResLocConfig();
                    long t4 = System.currentTimeMillis();
                    ResourceLocationConfig.mergeWith(newConfigF, mergeConfig);
                    long t5 = System.currentTimeMillis();
                    parseDynamicMs = t3 - t2;
                    correctMs = t4 - t3;
                    mergeMs = t5 - t4;
                    hasDynamic = true;
                } catch (Exception e) {
                    Log.e(TAG, "ERROR when merge config:" + filePath + " < " + path, e);
                    if (finalCallback != null) {
                        finalCallback.onFail("ERROR when merge config:" + filePath + " < " + path);
                    }
                    return;
                }
            }
            long t6 = System.currentTimeMillis();
            notExistingFiles = getNotExistBasicFiles(newConfigF);
            getNotExistMs = System.currentTimeMillis() - t6;
            // Extra module files are added without duplicates, using the same equality check as
            // getNoExistingFilesByModulesByConfig.
            if(modules != null) {
                long t7 = System.currentTimeMillis();
                List<ResourceLocationConfig.FileConfigEntry> extraFiles = getNoExistingFilesByModulesByConfig(modules, newConfigF);
                //用于需要增加模块的下载
                if(extraFiles != null) {
                    for (ResourceLocationConfig.FileConfigEntry extraFile : extraFiles) {
                        if (extraFile != null && !notExistingFiles.contains(extraFile)) {
                            notExistingFiles.add(extraFile);
                        }
                    }
                }
                additionalMs = System.currentTimeMillis() - t7;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse resources location config from " + filePath, e);
            if (finalCallback != null) {
                finalCallback.onFail("Unable to parse resources location config from " + filePath);
            }
            return;
        }
        StringBuilder task2Msg = new StringBuilder("downloadResource.scanPhase total=");
        task2Msg.append(System.currentTimeMillis() - ta1).append("ms");
        task2Msg.append(" parseNoChange=").append(parseNoChangeMs).append("ms");
        task2Msg.append(" parseDynamic=").append(parseDynamicMs).append(hasDynamic ? "[hasDyn]" : "[noDyn]").append("ms");
        task2Msg.append(" correctResLocConfig=").append(correctMs).append("ms");
        task2Msg.append(" mergeWith=").append(mergeMs).append("ms");
        task2Msg.append(" getNotExistBasicFiles=").append(getNotExistMs).append("ms");
        task2Msg.append(" additionalModules=").append(additionalMs).append("ms");
        task2Msg.append(" missingCount=").append(notExistingFiles == null ? -1 : notExistingFiles.size());
        task2Msg.append(" isSilence=").append(isSilence);
        task2Msg.append(" thread=").append(Thread.currentThread().getName());
        PerformanceLogger.logPerf(task2Msg.toString());
        // Captured now, so a later request that changes resConfigName does not change which name
        // this run saves.
        final String resConfigNameF = this.resConfigName;

        // Commit order: save the merged config over the resolution file, let the callback veto,
        // and delete the old downloaded library if the md5 changed. Then take the response's
        // library fields, write the link file, and only then swap the Java config. If saving
        // fails, resConfig is deleted so the next launch starts over.
        final Callbacks.CallbackSimple onDownloadSucc = new Callbacks.CallbackSimple() {
            @Override
            public void onEnd() {
                String filePath = resConfigFolder + "/" + currentSettings.resolutionLocationConfigFileName;
                try {
                    newConfigF.saveToFile(filePath);
                } catch (Exception e) {
                    Log.e(TAG, "save newConfigF error:" + filePath, e);
                    e.printStackTrace();
                    ResourceLocator.removeResConfigFolder();//删除配置，重新请求
                    if (finalCallback != null) {
                        finalCallback.onFail("save newConfigF fail");
                    }
                    return;
                }
                boolean canContinue = true;
                if (finalCallback != null) {
                    canContinue = finalCallback.onSuccessBeforeWriteLinkCfg(newConfigF, currentSettings);
                }
                if (!canContinue) {
                    if (finalCallback != null) {
                        finalCallback.onFail("canContinue is false");
                    }
                    return;
                }

                // The old library is deleted only when it is a downloaded one and differs from the
                // md5 now being saved.
                if (!currentSettings.soMd5.equals("none") && !currentSettings.soMd5.equals(response_soMd5)) {
                    deleteOldSo(currentSettings.soMd5);
                }
                currentSettings.soMd5 = response_soMd5;
                currentSettings.patchVer = response_patchVersion;

                // config is swapped only after the link file is written, so the saved state and
                // the active config change together.
                if (updateConfigSettings(resConfigNameF)) {
                    updateJavaConfig(newConfigF);
                } else {
                    if (finalCallback != null) {
                        finalCallback.onFail("Unable to write to resourceLocationConfig");
                    }
                    return;
                }
                if (finalCallback != null) {
                    finalCallback.onSuccess();
                }
            }
        };
        if (notExistingFiles.size() > 0) {
            final List<ResourceLocationConfig.FileConfigEntry> downloadFiles = notExistingFiles;

            queryWifiDownload(downloadFiles, new Callbacks.CallbackBool() {
                @Override
                public void onEnd(boolean args) {
                    if (!args) {
                        Log.d(TAG, "queryWifiDownload cancel");
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalCallback != null) {
                                    finalCallback.onCancel();
                                }
                            }
                        });
                    } else {
                        // On the silent path finalCallback goes straight to
                        // ensureModulesFromZipAndNetwork, and onDownloadSucc does not run on this
                        // path.
                        if(isSilence){
                            //静默下载
                            ensureModulesFromZipAndNetwork(downloadFiles, finalCallback);
                        }else{
                            processResourcesDownloader(downloadFiles, new ResourceDownloader.ResourceDownloaderResultCallback() {
                                @Override
                                public void onSuccess() {
                                    onDownloadSucc.onEnd();
                                }

                                @Override
                                public void onFail(String errorMsg) {
                                    if (finalCallback != null) {
                                        finalCallback.onFail(errorMsg);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Nothing to download, so the commit runs at once on the calling thread.
            onDownloadSucc.onEnd();
        }
        LogUtils.log("ResourceLocator check end!");
    }

    /**
     * These static level helpers all go through getInstance(), which constructs the locator if
     * needed.
     */
    public static int getDeviceMaxLevel() {
        return getInstance().deviceMaxLevel;
    }

    public static void setDeviceMaxLevel(int deviceMaxLevel) {
        getInstance().deviceMaxLevel = deviceMaxLevel;
    }

    /**
     * Only raises the device level when the new value is above the new-user threshold. For
     * example, with threshold 15, 10 is ignored and 20 is stored.
     */
    public static void trySetDeviceMaxLevel(int maxLevel) {
        if (maxLevel > getResNewUserMaxLevel()) {
            setDeviceMaxLevel(maxLevel);
        }
    }

    public static int getResNewUserMaxLevel() {
        return getInstance().resNewUserMaxLevel;
    }

    public static void setResNewUserMaxLevel(int resNewUserMaxLevel) {
        getInstance().resNewUserMaxLevel = resNewUserMaxLevel;
    }

    /**
     * With the defaults 0 and 15 this is true. It turns false once the device level reaches the
     * threshold.
     */
    public static boolean isResNewUser() {
        return getInstance().deviceMaxLevel < getInstance().resNewUserMaxLevel;
    }


    /**
     * Logs the saved library md5 and the packaged one. With no instance it only logs that fact.
     */
    public static void dumpSpInfo() {
        if (instance != null) {
            Log.d(TAG, "dumpSpInfo getDynamicSoMd5:" + instance.currentSettings.soMd5);
            Log.d(TAG, "dumpSpInfo getPackageSoMd5:" + instance.getPackageSoMd5());
        } else {
            Log.d(TAG, "dumpSpInfo instance is null");
        }
    }

    /**
     * -3 means no instance yet and -2 means no parsed config. Otherwise it returns the config's
     * resource version.
     */
    public static int s_getResVer() {
        ResourceLocator resLoc = instance;
        if (resLoc == null) {
            return -3;
        }
        ResourceLocationConfig conf = resLoc.config;
        if (conf == null) {
            return -2;
        }
        return conf.getResVer();
    }

    /**
     * Returns the resConfig path followed by the plain file names, joined with "|", for example
     * "/files/resConfig|resloc.config|r.conf".
     */
    public static String getResConfigDirFiles() {
        List<String> resList = new ArrayList<>();
        String path = MetaInfo.getFilesDir() + "/resConfig";
        Log.d(TAG, "getResConfigDirFiles:" + path);
        resList.add(path);

        File dir = new File(path);
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                resList.add(file.getName());
            }
        }
        String[] folders = new String[resList.size()];
        resList.toArray(folders);

        return join(folders, "|");
    }

    /**
     * Same string that is written to the link file, built from the in-memory settings.
     */
    public String getCurConfigLinkContent() {
        return currentSettings.getString();
    }

    /**
     * Implemented in native code; gets the link content and the Java config object from
     * notifyNativeConfigChanged.
     */
    private native void reloadNativeConfig(String configLinkContent, ResourceLocationConfig config);

    /**
     * Implemented in native code; the two pointers are the ones native code passed into the
     * *Native request methods, returned unchanged.
     */
    private native void nativeDownloadCallback(long callbackPtr, long statePtr, boolean isSucc);

    /**
     * Implemented in native code and not called from this class.
     */
    public native void nativeTestDownloadModule(String module);

}
