/*
 * Collects facts about the app, device and network into static fields and hands them out through
 * static getters. init runs first: it fills the package, version, locale, resolution and expansion
 * flag, and it creates the install key and uuid in the "meta_info" preferences on first launch.
 * Getters that read cached fields return "", 0 or false until then. Getters that ask the system go
 * through getContext, which falls back to MainApplicationWrapper.context when init has not run.
 * The android id is read lazily and cached. resetMetaInfo clears that cache and measures the
 * resolution again. The network helpers classify the active connection, and a nonzero fake type
 * from StartupConfig can override it.
 */
package com.misarel.poseidon;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.misarel.android.AndroidIdUtils;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.permission.AccountPrivacyMgr;
import com.misarel.happyfish.update.UpdateUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device and the installed app, gathered by init(Context) in the main process,
 * plus the few flags kept in the "meta_info" shared preferences. Network type constants for
 * getNetworkInfo(): 0 none, 1 Wi-Fi, 2 mobile; a FakeNetWorkType launch setting overrides it.
 */
public class MetaInfo {
    private static final String TAG = MetaInfo.class.getSimpleName();

    private static final String PREF_NAME = "meta_info";
    private static final String KEY_INSTALL_KEY = "install_key";
    private static final String KEY_INSTALL_DC_SUCCESS = "install_dc_success";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_USE_EXTERNAL_STORAGE = "use_external_storage";
    /**
     * The permission name is appended to this prefix, so each permission gets its own flag key in
     * the same preferences file.
     */
    private static final String KEY_PERMISSION_AUTH_PREFIX = "permission_auth_shown_";
    /**
     * A separate preferences file that is only read here; missing keys come back as "".
     */
    private static final String WEIXIN_PREF_NAME = "weixin_login_access_token";

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * Null until init runs; getContext then falls back to the application wrapper's context.
     */
    private static Context sContext;
    private static String sPackageName = "";
    private static int sApkVersionCode = 0;
    private static String sApkVersionName = "";
    private static String sLanguage = "";
    private static String sCountry = "";
    private static int sResolutionWidth = 0;
    private static int sResolutionHeight = 0;
    /**
     * Null means the id has not been read yet; getAndroidId fills it and resetMetaInfo clears it.
     */
    private static String sAndroidId;
    /**
     * Created once as a random UUID and saved, so it stays the same across launches until the app
     * data is cleared.
     */
    private static String sInstallKey = "";
    private static boolean sNewInstalled = false;
    private static String sUuid = "";
    /**
     * Stays "" until setGoogleId supplies a value; it is never persisted.
     */
    private static String sGoogleId = "";
    private static boolean sObbEnable = false;

    public static void init(Context context) {
        // The context is kept in a static field for the life of the process, so the application
        // context is preferred over whatever context the caller passed.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sPackageName = sContext.getPackageName();
        try {
            PackageInfo info = sContext.getPackageManager().getPackageInfo(sPackageName, 0);
            sApkVersionCode = info.versionCode;
            // versionName can be null, so "" is stored instead to keep later string building free
            // of "null".
            sApkVersionName = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version code stays 0 and the name stays "", or they keep the values
            // from an earlier init.
            Log.e(TAG, "package info not found", e);
        }
        readLocale(sContext.getResources().getConfiguration());
        readResolution();
        sObbEnable = sContext.getResources().getBoolean(com.misarel.happyfish.R.bool.useGooglePlayExpansion);

        SharedPreferences prefs = getPrefs();
        sInstallKey = prefs.getString(KEY_INSTALL_KEY, "");
        if (sInstallKey.length() == 0) {
            sInstallKey = UUID.randomUUID().toString();
            // commit writes synchronously, so the key is on disk before init returns and any later
            // reader sees the same value.
            prefs.edit().putString(KEY_INSTALL_KEY, sInstallKey).commit();
        }
        // An install counts as new until its first_open event has reached the DC server.
        sNewInstalled = !prefs.getBoolean(KEY_INSTALL_DC_SUCCESS, false);
        sUuid = prefs.getString(KEY_UUID, "");
        if (sUuid.length() == 0) {
            sUuid = UUID.randomUUID().toString();
            // Generated and stored the same way as the install key, but under its own preference
            // key.
            prefs.edit().putString(KEY_UUID, sUuid).commit();
        }
        // Cleared so the next getAndroidId call reads a fresh id instead of one cached by an
        // earlier init.
        sAndroidId = null;
        Log.d(TAG, "init package=" + sPackageName + " version=" + sApkVersionName + "(" + sApkVersionCode + ")"
                + " lang=" + sLanguage + "_" + sCountry + " resolution=" + getResolution());
    }

    /**
     * Called once the storage permission is settled: the android id is read again, now from the
     * shared device file when storage may be used.
     */
    public static void resetMetaInfo(Context context) {
        // init runs only if it has never run, so an existing install key and locale are not read
        // again here.
        if (sContext == null && context != null) {
            init(context);
        }
        AndroidIdUtils.reset();
        // The cache is emptied after AndroidIdUtils is reset, so the next getAndroidId call asks
        // AndroidIdUtils again.
        sAndroidId = null;
        readResolution();
    }

    /** Reads the language and country again from the current configuration. */
    public static void initLanguageFirst() {
        Context context = getContext();
        if (context != null) {
            readLocale(context.getResources().getConfiguration());
        }
    }

    private static void readLocale(Configuration configuration) {
        // From API 24 the configuration holds a list of locales and the first one is the user's
        // primary choice; older systems have a single locale field.
        Locale locale = Build.VERSION.SDK_INT >= 24 ? configuration.getLocales().get(0) : configuration.locale;
        if (locale == null) {
            // Falls back to the JVM default locale when the configuration yields none.
            locale = Locale.getDefault();
        }
        sLanguage = locale.getLanguage();
        sCountry = locale.getCountry();
    }

    /** The screen size with the longer side as width, as the game runs in landscape. */
    private static void readResolution() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // getRealMetrics gives the full display size, including areas taken by system bars.
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            // Without a window manager, the resource metrics are used. They can leave out the
            // system bars.
            metrics = context.getResources().getDisplayMetrics();
        }
        // Example: a portrait 1080x2340 screen is stored as width 2340 and height 1080, and the
        // same numbers result in landscape.
        sResolutionWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        sResolutionHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static Context getContext() {
        // Lets getters that touch the system work before init, as long as the wrapper's context is
        // set.
        return sContext != null ? sContext : MainApplicationWrapper.context;
    }

    private static SharedPreferences getPrefs() {
        // Depends on getContext, so it needs either init or the wrapper's context to be available.
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs(Context context) {
        // The flag methods below take an explicit context, so they can run before init.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static boolean hasPermission(String permission) {
        Context context = getContext();
        // A missing context counts as not granted, so callers fall back to their empty result.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- app ----

    public static String getPackageName() {
        return sPackageName;
    }

    public static int getApkVersionCode() {
        return sApkVersionCode;
    }

    public static String getApkVersionName() {
        return sApkVersionName;
    }

    /** The version shown to users and servers, that is the version name. */
    public static String getApkVersion() {
        return sApkVersionName;
    }

    /** Package whose resources the resource server answers for; this app itself. */
    public static String getResUpdatePkgName() {
        return sPackageName;
    }

    public static int getResUpdateApkVersionCode() {
        return sApkVersionCode;
    }

    public static boolean isObbEnable() {
        return sObbEnable;
    }

    /** OkHttp 3.13 and later need Android 5.0 (API 21). */
    public static boolean isOkHttpEnabled() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean getHasAgreePolicy() {
        // Delegates to AccountPrivacyMgr, so the answer follows that manager's state and is not
        // cached here.
        return AccountPrivacyMgr.getInstance().isAgreePolicy();
    }

    public static String getInstallKey() {
        return sInstallKey;
    }

    public static boolean isNewInstalled() {
        return sNewInstalled;
    }

    /** Records that the first_open event reached the DC server. */
    public static void installDCSuccess() {
        // The in-memory flag changes even when no context exists to persist it; in that case the
        // next init reports a new install again.
        sNewInstalled = false;
        if (getContext() != null) {
            getPrefs().edit().putBoolean(KEY_INSTALL_DC_SUCCESS, true).commit();
        }
    }

    /** Install source as saved by the referrer receiver. */
    public static String getSubplatform() {
        return MainApplicationWrapper.getReferrerValue();
    }

    /** No tracking id is delivered to this build. */
    public static String getTraceId() {
        // Always "", whatever the state.
        return "";
    }

    // ---- folders ----

    public static String getFilesDir() {
        return getContext().getFilesDir().getAbsolutePath();
    }

    /** The app's folder on external storage, or the internal files folder when there is none. */
    public static String getExternalFilesDir() {
        File dir = getContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so the internal
        // folder is used instead.
        return dir != null ? dir.getAbsolutePath() : getFilesDir();
    }

    public static String getSdCardRoot() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getCrashLogDir() {
        File dir = new File(getFilesDir(), "crash");
        if (!dir.exists()) {
            // The folder is created on demand, so every caller gets an existing directory path
            // when creation succeeds.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    // ---- flags kept in shared preferences ----

    public static boolean hasExternalStorageFlag(Context context) {
        // Tells "never chosen" apart from "chosen false", which isUseExternalStorage cannot do
        // because it defaults to false.
        return getPrefs(context).contains(KEY_USE_EXTERNAL_STORAGE);
    }

    public static void setUseExternalStorage(Context context, boolean use) {
        getPrefs(context).edit().putBoolean(KEY_USE_EXTERNAL_STORAGE, use).commit();
    }

    public static boolean isUseExternalStorage(Context context) {
        return getPrefs(context).getBoolean(KEY_USE_EXTERNAL_STORAGE, false);
    }

    /** Whether the request for this permission has been shown once already. */
    public static boolean isShowPermissionAuth(Context context, String permission) {
        // The key is built as the prefix plus the permission name, so a permission that has never
        // been asked about reads false.
        return getPrefs(context).getBoolean(KEY_PERMISSION_AUTH_PREFIX + permission, false);
    }

    public static void setShowPermissionAuth(Context context, String permission) {
        // Only ever sets true; nothing here clears the flag again.
        getPrefs(context).edit().putBoolean(KEY_PERMISSION_AUTH_PREFIX + permission, true).commit();
    }

    // ---- WeChat login token, written by SDKWeiXinController.saveToken ----

    private static String getWeiXinPref(String key) {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // Returns "" both when no context is available and when the key is absent, so callers
        // cannot tell these cases apart.
        return context.getSharedPreferences(WEIXIN_PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getWeiXinAccessToken() {
        return getWeiXinPref("token");
    }

    /** Expiry as epoch milliseconds in a String, "" when none is stored. */
    public static String getWeiXinAccessTokenExpireTime() {
        return getWeiXinPref("token_time");
    }

    public static String getWeiXinOpenId() {
        return getWeiXinPref("openId");
    }

    // ---- device ----

    public static String getLanguage() {
        return sLanguage;
    }

    public static String getCountry() {
        return sCountry;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        Context context = getContext();
        // Uses the device name set in system settings when there is one, else the model.
        String name = context == null ? null : Settings.Global.getString(context.getContentResolver(), "device_name");
        return name != null ? name : Build.MODEL;
    }

    public static String getMachineType() {
        return Build.DEVICE;
    }

    public static String getCpuAbi() {
        // The first supported ABI is the device's preferred one; "" only when the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getResolution() {
        // Width is always the longer side, for example "2340x1080", and "0x0" before any
        // measurement.
        return sResolutionWidth + "x" + sResolutionHeight;
    }

    public static int getResolutionHeight() {
        return sResolutionHeight;
    }

    public static String getMacAddress() {
        return UpdateUtils.getMacAddress(getContext());
    }

    public static String getAndroidId() {
        // A null id is not cached, so each call tries again until AndroidIdUtils returns one; ""
        // is returned meanwhile.
        if (sAndroidId == null) {
            Context context = getContext();
            String id = context == null ? null : AndroidIdUtils.getAndroidId(context);
            if (id == null) {
                return "";
            }
            sAndroidId = id;
        }
        return sAndroidId;
    }

    public static String getUuid() {
        return sUuid;
    }

    public static String getGoogleId() {
        return sGoogleId;
    }

    public static void setGoogleId(String googleId) {
        // Null is stored as "", so getGoogleId never returns null.
        sGoogleId = googleId == null ? "" : googleId;
    }

    /** Needs READ_PHONE_STATE, and newer systems refuse it to apps; "" then. */
    public static String getImei() {
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw even when the permission check passes, so any exception is
            // turned into "" below.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceSerialNumber() {
        try {
            // From API 26 the serial needs READ_PHONE_STATE and is read through getSerial; older
            // systems expose it in the Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= 26) {
                return hasPermission(Manifest.permission.READ_PHONE_STATE) ? Build.getSerial() : Build.UNKNOWN;
            }
            return Build.SERIAL;
        } catch (Exception e) {
            // Build.UNKNOWN is also returned when the read throws, for example when the system
            // refuses the call.
            return Build.UNKNOWN;
        }
    }

    /** True when an su binary is present. */
    public static boolean isJailbreak() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};
        // Returns at the first path that exists; only file existence is checked, not whether the
        // file can be run.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    // ---- network ----

    public static int getNetworkInfo() {
        // Any nonzero fake value is returned unchanged, without checking it against the NETWORK_
        // constants.
        int fake = StartupConfig.getFakeNetWorkType();
        if (fake != 0) {
            return fake;
        }
        NetworkInfo info = getActiveNetwork();
        // A network that is present but not yet connected, for example one still being set up,
        // counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Every connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" or "none". */
    public static String getPhoneNetworkType() {
        int type = getNetworkInfo();
        if (type == NETWORK_NONE) {
            return "none";
        }
        if (type == NETWORK_WIFI) {
            return "wifi";
        }
        // The subtype comes from the real active network even when a fake type was returned. A
        // Wi-Fi or absent network has no mobile subtype and ends in the default "mobile".
        NetworkInfo info = getActiveNetwork();
        int subtype = info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, a cellular connection carried over Wi-Fi, is reported as "4g" along with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system has no connectivity service or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getNetOperatorName() {
        Context context = getContext();
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The name is "" when no telephony service or context exists.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /** First IPv4 address of an interface that is up and not loopback, "" when offline. */
    public static String getIpAddress() {
        try {
            // Interfaces are scanned in the order the system lists them, so a device with several
            // active links returns the first matching one.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is logged, and "" is returned.
            Log.e(TAG, "getIpAddress", e);
        }
        return "";
    }
}
