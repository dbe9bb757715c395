/*
 * Keeps the build's start-up settings in two shared static maps: sTypes holds each name's type and
 * sValues its current value. init fills both from resources and must run before update, which only
 * accepts names already in sTypes and converts the extra to that type. The typed getters read
 * sValues and fall back to false, 0 or a given default when a value is missing or of another type.
 * The OAID, VAID and AAID setters only keep the last value given.
 */
package com.misarel.happyfish.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.misarel.happyfish.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Start-up settings of this build. init(Context) reads them from the resources named like the
 * getters (isX() <-> R.bool.X, getX() <-> R.string.X / R.integer.X); update(Bundle) lays the
 * launch extras named HE_Test_<setting> over them (the splash asks the stage server first); an extra
 * with a bare setting name changes nothing.
 */
public class StartupConfig {
    private static final String TAG = StartupConfig.class.getSimpleName();
    /**
     * Only extras with this prefix are looked at; what follows it must be a known setting name,
     * matched with case.
     */
    private static final String TEST_EXTRA_PREFIX = "HE_Test_";

    /**
     * Each single get or put is synchronized on the map, but update applies extras one by one, so
     * a reader during update can see some overrides and not others.
     */
    private static final Map<String, Object> sValues = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Acts as the list of names update accepts and as the target type for converting each extra.
     */
    private static final Map<String, Class<?>> sTypes = Collections.synchronizedMap(new HashMap<String, Class<?>>());

    private static String sOAID;
    private static String sVAID;
    private static String sAAID;

    static {
        // Settings that only launch extras carry.
        sTypes.put("GameFeatureLaunchStr", String.class);
        // No resource backs these, so without an extra their getters give the fallback: "" for the
        // launch string, null for the root URL and 0 for the network type.
        sTypes.put("ResourceRootUrl", String.class);
        sTypes.put("FakeNetWorkType", Integer.class);
    }

    /**
     * Must run before update: resource keys only get their type here, and update drops any extra
     * whose name has none. Calling it again puts every resource setting back to its resource
     * value, undoing earlier overrides of those keys but not of the three extra-only ones.
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        // Each put stores type and value under the same key, which must match the getter's key
        // exactly, including case.
        putString(res, "accountAgreementUrl", R.string.accountAgreementUrl);
        putString(res, "accountChildUrl", R.string.accountChildUrl);
        putString(res, "accountPolicyUrl", R.string.accountPolicyUrl);
        putString(res, "accountThirdUrl", R.string.accountThirdUrl);
        putString(res, "AnnounceUrl", R.string.AnnounceUrl);
        putString(res, "AppID", R.string.AppID);
        putString(res, "AppKey", R.string.AppKey);
        // Stored boxed as Integer, the only type getInt reads; anything else there would read as
        // 0.
        putInt(res, "DCSendInterval", R.integer.DCSendInterval);
        putString(res, "DCServerHost", R.string.DCServerHost);
        putString(res, "HeDcLogUploadURL", R.string.HeDcLogUploadURL);
        // Boolean resources are stored as Boolean; getBool reads any other type or a missing key
        // as false.
        putBool(res, "isSmallApkLv2", R.bool.isSmallApkLv2);
        putString(res, "PaypalGetOrderInfoHost", R.string.PaypalGetOrderInfoHost);
        putString(res, "PlatformChannel", R.string.PlatformChannel);
        putString(res, "RemoteNotificationEmptyString", R.string.RemoteNotificationEmptyString);
        putInt(res, "RemoteNotificationIntervalMinutes", R.integer.RemoteNotificationIntervalMinutes);
        putString(res, "RemoteNotificationServer", R.string.RemoteNotificationServer);
        putString(res, "resCDNHost", R.string.resCDNHost);
        putString(res, "ResourceLocationConfigUpdateUrlFormat", R.string.ResourceLocationConfigUpdateUrlFormat);
        putString(res, "ServerHost", R.string.ServerHost);
        putBool(res, "customPermissionStyle", R.bool.customPermissionStyle);
        putBool(res, "DCEnabled", R.bool.DCEnabled);
        putBool(res, "downloadLVLimit", R.bool.downloadLVLimit);
        putBool(res, "FacebookEnabled", R.bool.FacebookEnabled);
        putBool(res, "GashEnabled", R.bool.GashEnabled);
        putBool(res, "JiraEnabled", R.bool.JiraEnabled);
        putBool(res, "KakaoEnabled", R.bool.KakaoEnabled);
        putBool(res, "LogEnabled", R.bool.LogEnabled);
        putBool(res, "MLHuaweiPayEnabled", R.bool.MLHuaweiPayEnabled);
        putBool(res, "MycardEnabled", R.bool.MycardEnabled);
        putBool(res, "ProxyEnabled", R.bool.ProxyEnabled);
        putBool(res, "QQGameEnabled", R.bool.QQGameEnabled);
        putBool(res, "RemoteNotificationEnabled", R.bool.RemoteNotificationEnabled);
        putBool(res, "reserve1", R.bool.reserve1);
        putBool(res, "ResourceLocationConfigCheckEnabled", R.bool.ResourceLocationConfigCheckEnabled);
        putBool(res, "ResourceLocationDebug", R.bool.ResourceLocationDebug);
        putBool(res, "SDK360Enabled", R.bool.SDK360Enabled);
        putBool(res, "SDK91Enabled", R.bool.SDK91Enabled);
        putBool(res, "SDKAZEnabled", R.bool.SDKAZEnabled);
        putBool(res, "SDKAliEnabled", R.bool.SDKAliEnabled);
        putBool(res, "SDKAlipayPayEnabled", R.bool.SDKAlipayPayEnabled);
        putBool(res, "SDKAppChinaEnabled", R.bool.SDKAppChinaEnabled);
        putBool(res, "SDKBBKEnabled", R.bool.SDKBBKEnabled);
        putBool(res, "SDKBaiDuEnabled", R.bool.SDKBaiDuEnabled);
        putBool(res, "SDKBeetalkEnabled", R.bool.SDKBeetalkEnabled);
        putBool(res, "SDKBeetalkSAEnabled", R.bool.SDKBeetalkSAEnabled);
        putBool(res, "SDKBilibiliEnabled", R.bool.SDKBilibiliEnabled);
        putBool(res, "SDKCMGAMEEnabled", R.bool.SDKCMGAMEEnabled);
        putBool(res, "SDKCMGAMEPayEnabled", R.bool.SDKCMGAMEPayEnabled);
        putBool(res, "SDKCMMMEnabled", R.bool.SDKCMMMEnabled);
        putBool(res, "SDKCNEnabled", R.bool.SDKCNEnabled);
        putBool(res, "SDKCoolpadEnabled", R.bool.SDKCoolpadEnabled);
        putBool(res, "SDKEGameEnabled", R.bool.SDKEGameEnabled);
        putBool(res, "SDKEOEEnabled", R.bool.SDKEOEEnabled);
        putBool(res, "SDKGFanEnabled", R.bool.SDKGFanEnabled);
        putBool(res, "SDKGioneeEnabled", R.bool.SDKGioneeEnabled);
        putBool(res, "SDKGooglePlayCNEnabled", R.bool.SDKGooglePlayCNEnabled);
        putBool(res, "SDKHLGEnabled", R.bool.SDKHLGEnabled);
        putBool(res, "SDKHonorEnabled", R.bool.SDKHonorEnabled);
        putBool(res, "SDKHuaweiEnabled", R.bool.SDKHuaweiEnabled);
        putBool(res, "SDKJinShanEnabled", R.bool.SDKJinShanEnabled);
        putBool(res, "SDKLenovoEnabled", R.bool.SDKLenovoEnabled);
        putBool(res, "SDKMOTUEnabled", R.bool.SDKMOTUEnabled);
        putBool(res, "SDKMeiZuEnabled", R.bool.SDKMeiZuEnabled);
        putBool(res, "SDKMiOverseasEnabled", R.bool.SDKMiOverseasEnabled);
        putBool(res, "SDKMiguEnabled", R.bool.SDKMiguEnabled);
        putBool(res, "SDKNDuoAEnabled", R.bool.SDKNDuoAEnabled);
        putBool(res, "SDKOppoEnabled", R.bool.SDKOppoEnabled);
        putBool(res, "SDKPPEnabled", R.bool.SDKPPEnabled);
        putBool(res, "SDKQQLoginEnabled", R.bool.SDKQQLoginEnabled);
        putBool(res, "SDKSamsungEnabled", R.bool.SDKSamsungEnabled);
        putBool(res, "SDKTapTapEnabled", R.bool.SDKTapTapEnabled);
        putBool(res, "SDKTencentEnabled", R.bool.SDKTencentEnabled);
        putBool(res, "SDKTencentJingpinEnabled", R.bool.SDKTencentJingpinEnabled);
        putBool(res, "SDKTikTokEnabled", R.bool.SDKTikTokEnabled);
        putBool(res, "SDKUCEnabled", R.bool.SDKUCEnabled);
        putBool(res, "SDKUnipayEnabled", R.bool.SDKUnipayEnabled);
        putBool(res, "SDKUnipayPayEnabled", R.bool.SDKUnipayPayEnabled);
        putBool(res, "SDKWXWBEnabled", R.bool.SDKWXWBEnabled);
        putBool(res, "SDKWanDouJiaEnabled", R.bool.SDKWanDouJiaEnabled);
        putBool(res, "SDKWeiBoEnabled", R.bool.SDKWeiBoEnabled);
        putBool(res, "SDKWeiXinEnabled", R.bool.SDKWeiXinEnabled);
        putBool(res, "SDKYYEnabled", R.bool.SDKYYEnabled);
        putBool(res, "SDKxiaomiEnabled", R.bool.SDKxiaomiEnabled);
        putBool(res, "showAccountPolicy", R.bool.showAccountPolicy);
        putBool(res, "showPermissionDesc", R.bool.showPermissionDesc);
        putBool(res, "showUserAgreement", R.bool.showUserAgreement);
        putBool(res, "StandaloneTWEnabled", R.bool.StandaloneTWEnabled);
        // Looked up by name at run time instead of through R constants. If a build lacks one,
        // getIdentifier returns 0, getString(0) throws Resources.NotFoundException out of init,
        // and the later names stay unset.
        for (String name : new String[]{"WeiXinApiHost", "StageCheckUrl", "FansClubUrl", "FansClubFacebookUrl", "FansClubFacebookPage"}) {
            putString(res, name, res.getIdentifier(name, "string", context.getPackageName()));
        }
    }

    public static void update(Bundle extras) {
        // A launch without extras leaves every setting as it is.
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (!key.startsWith(TEST_EXTRA_PREFIX)) {
                continue;
            }
            // Strips the prefix. Example: HE_Test_DCEnabled gives DCEnabled, whose registered type
            // is Boolean.
            String name = key.substring(TEST_EXTRA_PREFIX.length());
            Class<?> type = sTypes.get(name);
            // Unregistered names are ignored; if update runs before init, this drops every
            // resource key and keeps only the three registered in the static block.
            if (type == null) {
                continue;
            }
            // A failed conversion returns null and leaves the previous value in place.
            Object value = convert(extras.get(key), type);
            if (value != null) {
                sValues.put(name, value);
                Log.d(TAG, "update " + name + "=" + value);
            }
        }
    }

    public static void setOAID(String oaid) {
        sOAID = oaid;
    }

    public static void setVAID(String vaid) {
        sVAID = vaid;
    }

    public static void setAAID(String aaid) {
        sAAID = aaid;
    }

    /**
     * Every string getter except getResourceRootUrl falls back to "", so these never return null,
     * even before init.
     */
    public static String getAccountAgreementUrl() {
        return getString("accountAgreementUrl", "");
    }

    public static String getAccountChildUrl() {
        return getString("accountChildUrl", "");
    }

    public static String getAccountPolicyUrl() {
        return getString("accountPolicyUrl", "");
    }

    public static String getAccountThirdUrl() {
        return getString("accountThirdUrl", "");
    }

    public static String getAnnounceUrl() {
        return getString("AnnounceUrl", "");
    }

    public static String getAppID() {
        return getString("AppID", "");
    }

    public static String getAppKey() {
        return getString("AppKey", "");
    }

    /**
     * Integer getters return 0 when the setting is unset or holds another type.
     */
    public static int getDCSendInterval() {
        return getInt("DCSendInterval");
    }

    public static String getDCServerHost() {
        return getString("DCServerHost", "");
    }

    public static String getHeDcLogUploadURL() {
        return getString("HeDcLogUploadURL", "");
    }

    /**
     * Booleans read false when missing, so a flag stays off unless its resource or an extra turns
     * it on.
     */
    public static boolean getIsSmallApkLv2() {
        return getBool("isSmallApkLv2");
    }

    public static String getPaypalGetOrderInfoHost() {
        return getString("PaypalGetOrderInfoHost", "");
    }

    public static String getPlatformChannel() {
        return getString("PlatformChannel", "");
    }

    public static String getRemoteNotificationEmptyString() {
        return getString("RemoteNotificationEmptyString", "");
    }

    public static int getRemoteNotificationIntervalMinutes() {
        return getInt("RemoteNotificationIntervalMinutes");
    }

    public static String getRemoteNotificationServer() {
        return getString("RemoteNotificationServer", "");
    }

    public static String getResCDNHost() {
        return getString("resCDNHost", "");
    }

    public static String getResourceLocationConfigUpdateUrlFormat() {
        return getString("ResourceLocationConfigUpdateUrlFormat", "");
    }

    public static String getServerHost() {
        return getString("ServerHost", "");
    }

    /** Scheme and host of the WeChat web API (sign-in token exchange and refresh). */
    public static String getWeiXinApiHost() {
        // Filled by the name lookup in init; "" if that lookup never stored a value.
        return getString("WeiXinApiHost", "");
    }

    /** Address of the debug stage check. */
    public static String getStageCheckUrl() {
        return getString("StageCheckUrl", "");
    }

    /** Hosts and page of the fan-club portal. */
    public static String getFansClubUrl() {
        return getString("FansClubUrl", "");
    }

    public static String getFansClubFacebookUrl() {
        return getString("FansClubFacebookUrl", "");
    }

    public static String getFansClubFacebookPage() {
        return getString("FansClubFacebookPage", "");
    }

    public static boolean isCustomPermissionStyle() {
        return getBool("customPermissionStyle");
    }

    public static boolean isDCEnabled() {
        return getBool("DCEnabled");
    }

    public static boolean isDownloadLVLimit() {
        return getBool("downloadLVLimit");
    }

    public static boolean isFacebookEnabled() {
        return getBool("FacebookEnabled");
    }

    public static boolean isGashEnabled() {
        return getBool("GashEnabled");
    }

    public static boolean isJiraEnabled() {
        return getBool("JiraEnabled");
    }

    public static boolean isKakaoEnabled() {
        return getBool("KakaoEnabled");
    }

    public static boolean isLogEnabled() {
        return getBool("LogEnabled");
    }

    public static boolean isMLHuaweiPayEnabled() {
        return getBool("MLHuaweiPayEnabled");
    }

    public static boolean isMycardEnabled() {
        return getBool("MycardEnabled");
    }

    public static boolean isProxyEnabled() {
        return getBool("ProxyEnabled");
    }

    public static boolean isQQGameEnabled() {
        return getBool("QQGameEnabled");
    }

    public static boolean isRemoteNotificationEnabled() {
        return getBool("RemoteNotificationEnabled");
    }

    public static boolean isReserve1() {
        return getBool("reserve1");
    }

    public static boolean isResourceLocationConfigCheckEnabled() {
        return getBool("ResourceLocationConfigCheckEnabled");
    }

    public static boolean isResourceLocationDebug() {
        return getBool("ResourceLocationDebug");
    }

    /**
     * Each channel flag follows one pattern: the resource value, replaced by an HE_Test_ extra of
     * the same name if one arrives, and false if neither is stored.
     */
    public static boolean isSDK360Enabled() {
        return getBool("SDK360Enabled");
    }

    public static boolean isSDK91Enabled() {
        return getBool("SDK91Enabled");
    }

    public static boolean isSDKAZEnabled() {
        return getBool("SDKAZEnabled");
    }

    public static boolean isSDKAliEnabled() {
        return getBool("SDKAliEnabled");
    }

    public static boolean isSDKAlipayPayEnabled() {
        return getBool("SDKAlipayPayEnabled");
    }

    public static boolean isSDKAppChinaEnabled() {
        return getBool("SDKAppChinaEnabled");
    }

    public static boolean isSDKBBKEnabled() {
        return getBool("SDKBBKEnabled");
    }

    public static boolean isSDKBaiDuEnabled() {
        return getBool("SDKBaiDuEnabled");
    }

    public static boolean isSDKBeetalkEnabled() {
        return getBool("SDKBeetalkEnabled");
    }

    public static boolean isSDKBeetalkSAEnabled() {
        return getBool("SDKBeetalkSAEnabled");
    }

    public static boolean isSDKBilibiliEnabled() {
        return getBool("SDKBilibiliEnabled");
    }

    public static boolean isSDKCMGAMEEnabled() {
        return getBool("SDKCMGAMEEnabled");
    }

    public static boolean isSDKCMGAMEPayEnabled() {
        return getBool("SDKCMGAMEPayEnabled");
    }

    public static boolean isSDKCMMMEnabled() {
        return getBool("SDKCMMMEnabled");
    }

    public static boolean isSDKCNEnabled() {
        return getBool("SDKCNEnabled");
    }

    public static boolean isSDKCoolpadEnabled() {
        return getBool("SDKCoolpadEnabled");
    }

    public static boolean isSDKEGameEnabled() {
        return getBool("SDKEGameEnabled");
    }

    public static boolean isSDKEOEEnabled() {
        return getBool("SDKEOEEnabled");
    }

    public static boolean isSDKGFanEnabled() {
        return getBool("SDKGFanEnabled");
    }

    public static boolean isSDKGioneeEnabled() {
        return getBool("SDKGioneeEnabled");
    }

    public static boolean isSDKGooglePlayCNEnabled() {
        return getBool("SDKGooglePlayCNEnabled");
    }

    public static boolean isSDKHLGEnabled() {
        return getBool("SDKHLGEnabled");
    }

    public static boolean isSDKHonorEnabled() {
        return getBool("SDKHonorEnabled");
    }

    public static boolean isSDKHuaweiEnabled() {
        return getBool("SDKHuaweiEnabled");
    }

    public static boolean isSDKJinShanEnabled() {
        return getBool("SDKJinShanEnabled");
    }

    public static boolean isSDKLenovoEnabled() {
        return getBool("SDKLenovoEnabled");
    }

    public static boolean isSDKMOTUEnabled() {
        return getBool("SDKMOTUEnabled");
    }

    public static boolean isSDKMeiZuEnabled() {
        return getBool("SDKMeiZuEnabled");
    }

    public static boolean isSDKMiOverseasEnabled() {
        return getBool("SDKMiOverseasEnabled");
    }

    public static boolean isSDKMiguEnabled() {
        return getBool("SDKMiguEnabled");
    }

    public static boolean isSDKNDuoAEnabled() {
        return getBool("SDKNDuoAEnabled");
    }

    public static boolean isSDKOppoEnabled() {
        return getBool("SDKOppoEnabled");
    }

    public static boolean isSDKPPEnabled() {
        return getBool("SDKPPEnabled");
    }

    public static boolean isSDKQQLoginEnabled() {
        return getBool("SDKQQLoginEnabled");
    }

    public static boolean isSDKSamsungEnabled() {
        return getBool("SDKSamsungEnabled");
    }

    public static boolean isSDKTapTapEnabled() {
        return getBool("SDKTapTapEnabled");
    }

    public static boolean isSDKTencentEnabled() {
        return getBool("SDKTencentEnabled");
    }

    public static boolean isSDKTencentJingpinEnabled() {
        return getBool("SDKTencentJingpinEnabled");
    }

    public static boolean isSDKTikTokEnabled() {
        return getBool("SDKTikTokEnabled");
    }

    public static boolean isSDKUCEnabled() {
        return getBool("SDKUCEnabled");
    }

    public static boolean isSDKUnipayEnabled() {
        return getBool("SDKUnipayEnabled");
    }

    public static boolean isSDKUnipayPayEnabled() {
        return getBool("SDKUnipayPayEnabled");
    }

    public static boolean isSDKWXWBEnabled() {
        return getBool("SDKWXWBEnabled");
    }

    public static boolean isSDKWanDouJiaEnabled() {
        return getBool("SDKWanDouJiaEnabled");
    }

    public static boolean isSDKWeiBoEnabled() {
        return getBool("SDKWeiBoEnabled");
    }

    public static boolean isSDKWeiXinEnabled() {
        return getBool("SDKWeiXinEnabled");
    }

    public static boolean isSDKYYEnabled() {
        return getBool("SDKYYEnabled");
    }

    public static boolean isSDKxiaomiEnabled() {
        return getBool("SDKxiaomiEnabled");
    }

    public static boolean isShowAccountPolicy() {
        return getBool("showAccountPolicy");
    }

    public static boolean isShowPermissionDesc() {
        return getBool("showPermissionDesc");
    }

    public static boolean isShowUserAgreement() {
        return getBool("showUserAgreement");
    }

    public static boolean isStandaloneTWEnabled() {
        return getBool("StandaloneTWEnabled");
    }

    /** Network type forced by a launch extra (2 = not Wi-Fi); 0 when none is set. */
    public static int getFakeNetWorkType() {
        // Registered as Integer, so a text extra such as "2" is parsed by convert; non-numeric
        // text leaves it at 0.
        return getInt("FakeNetWorkType");
    }

    /** Game-feature launch string from the launch extras; "" when the game was started normally. */
    public static String getGameFeatureLaunchStr() {
        return getString("GameFeatureLaunchStr", "");
    }

    /** Root URL that replaces the resloc baseUrl; null unless a launch extra sets it. */
    public static String getResourceRootUrl() {
        // The one getter whose fallback is null, so callers can tell "not set" from an override
        // that is an empty string.
        return getString("ResourceRootUrl", null);
    }

    private static void putBool(Resources res, String name, int id) {
        // Registering the type makes update accept extras for this name and convert them to
        // Boolean; the resource value becomes the default they replace.
        sTypes.put(name, Boolean.class);
        sValues.put(name, res.getBoolean(id));
    }

    private static void putString(Resources res, String name, int id) {
        // Same as putBool with String; res.getString throws Resources.NotFoundException for an id
        // that does not exist.
        sTypes.put(name, String.class);
        sValues.put(name, res.getString(id));
    }

    private static void putInt(Resources res, String name, int id) {
        // Same as putBool with Integer; the value comes from an integer resource.
        sTypes.put(name, Integer.class);
        sValues.put(name, res.getInteger(id));
    }

    private static boolean getBool(String name) {
        Object value = sValues.get(name);
        // instanceof is also false for null, so a missing name reads false without a cast error.
        return value instanceof Boolean && (Boolean) value;
    }

    private static String getString(String name, String defaultValue) {
        Object value = sValues.get(name);
        // Any non-String value, including null, gives the default the caller passes.
        return value instanceof String ? (String) value : defaultValue;
    }

    private static int getInt(String name) {
        Object value = sValues.get(name);
        // A missing value or one of another type gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Brings an extra to the setting's type; extras given on a command line arrive as strings. Null if it does not fit. */
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // A value already of the target type passes through unchanged, for example a Boolean extra
        // for a Boolean setting.
        if (type.isInstance(value)) {
            return value;
        }
        // Anything else becomes trimmed text first, so " 5 " can still become 5.
        String text = String.valueOf(value).trim();
        if (type == String.class) {
            return text;
        }
        if (type == Boolean.class) {
            // Only "true" in any letter case or "1" give true; any other text, including "yes" or
            // "0", gives false rather than null, so a Boolean override is always applied.
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        try {
            // A Number that is not an Integer, such as a Long, is narrowed by intValue, which
            // wraps values outside int range. Text goes through parseInt: "2" gives 2, while "2.5"
            // or "abc" throws and the extra is dropped.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Log.w(TAG, "ignored launch extra, not a number: " + text);
            return null;
        }
    }
}
