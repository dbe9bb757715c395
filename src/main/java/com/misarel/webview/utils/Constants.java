/*
 * Holds the user-facing texts as public static fields that every reader shares. A static
 * initializer fills them with the default set. Each later init call overwrites all twelve fields
 * in one of three branches, so a single call never leaves a field null or mixes two languages.
 */
package com.misarel.webview.utils;

import java.util.Locale;

/**
 * The texts EntryActivity and PremissionHelper show, in the page language. init picks the set:
 * simplified Chinese (the default, and for "zh-hans"/"zh-cn"), traditional Chinese ("zh-hant",
 * "zh-tw", "zh-hk") or English for any other language.
 */
public class Constants {
    public static String WEBVIEW_TIME_TIPS;
    public static String NETWORK_NOT_AVAILABLE_TIPS;
    public static String ERROR_TIPS;
    public static String UPLOAD_FAIL_TIPS;
    public static String PREMISSION_MISS_TIPS;
    public static String ALERT_PERMISSION_REFUSED_TIPS;
    public static String ALERT_PERMISSION_TITLE;
    /** A format with one %s, the app name. */
    public static String ALERT_PERMISSION_BUTTON_CONTENT;
    public static String ALERT_PERMISSION_BUTTON_GO;
    public static String ALERT_PERMISSION_BUTTON_CANCEL;
    public static String ALERT_SAVE_IMAGE_CONTENT;
    public static String ALERT_SAVE_IMAGE_GO;

    static {
        // Runs when the class loads, so the fields hold text before any caller has chosen a
        // language.
        init(null);
    }

    public static void init(String lang) {
        // Locale.ROOT keeps lower-casing independent of the device locale, and '_' becomes '-' so
        // that both tag styles match: "zh_TW" becomes "zh-tw" and selects the traditional texts.
        String language = lang == null ? "zh-hans" : lang.toLowerCase(Locale.ROOT).replace('_', '-');
        // The "zh" prefix is checked first, so "en-hk" ends in English even though it contains
        // "hk", while "zh-hant-tw" and "ZH_HK" both land here.
        if (language.startsWith("zh") && (language.contains("hant") || language.contains("tw") || language.contains("hk"))) {
            WEBVIEW_TIME_TIPS = "網絡有點慢哦，請耐心等待~";
            NETWORK_NOT_AVAILABLE_TIPS = "無法訪問網絡！";
            ERROR_TIPS = "出錯了，請稍後再試！";
            UPLOAD_FAIL_TIPS = "上傳圖片出錯，請打開存儲權限！";
            PREMISSION_MISS_TIPS = "缺少必要的權限，請在設置中開啟！";
            ALERT_PERMISSION_REFUSED_TIPS = "未獲得存儲權限，無法選擇文件";
            ALERT_PERMISSION_TITLE = "提示";
            ALERT_PERMISSION_BUTTON_CONTENT = "%s需要存儲權限才能上傳圖片，請在設置中開啟。";
            ALERT_PERMISSION_BUTTON_GO = "去設置";
            ALERT_PERMISSION_BUTTON_CANCEL = "取消";
            ALERT_SAVE_IMAGE_CONTENT = "保存圖片到相冊？";
            ALERT_SAVE_IMAGE_GO = "保存";
        } else if (language.startsWith("zh")) {
            WEBVIEW_TIME_TIPS = "网络有点慢哦，请耐心等待~";
            NETWORK_NOT_AVAILABLE_TIPS = "无法访问网络！";
            ERROR_TIPS = "出错了，请稍后再试！";
            UPLOAD_FAIL_TIPS = "上传图片出错，请打开存储权限！";
            PREMISSION_MISS_TIPS = "缺少必要的权限，请在设置中开启！";
            ALERT_PERMISSION_REFUSED_TIPS = "未获得存储权限，无法选择文件";
            ALERT_PERMISSION_TITLE = "提示";
            ALERT_PERMISSION_BUTTON_CONTENT = "%s需要存储权限才能上传图片，请在设置中开启。";
            ALERT_PERMISSION_BUTTON_GO = "去设置";
            ALERT_PERMISSION_BUTTON_CANCEL = "取消";
            ALERT_SAVE_IMAGE_CONTENT = "保存图片到相册？";
            ALERT_SAVE_IMAGE_GO = "保存";
        } else {
            WEBVIEW_TIME_TIPS = "The network is slow, please wait a moment...";
            NETWORK_NOT_AVAILABLE_TIPS = "No network connection!";
            ERROR_TIPS = "Something went wrong, please try again later.";
            UPLOAD_FAIL_TIPS = "Upload failed. Please allow storage access.";
            PREMISSION_MISS_TIPS = "A required permission is missing. Please allow it in Settings.";
            ALERT_PERMISSION_REFUSED_TIPS = "Storage permission denied, no file can be chosen.";
            ALERT_PERMISSION_TITLE = "Notice";
            ALERT_PERMISSION_BUTTON_CONTENT = "%s needs storage access to upload pictures. Please allow it in Settings.";
            ALERT_PERMISSION_BUTTON_GO = "Settings";
            ALERT_PERMISSION_BUTTON_CANCEL = "Cancel";
            ALERT_SAVE_IMAGE_CONTENT = "Save this picture to the gallery?";
            ALERT_SAVE_IMAGE_GO = "Save";
        }
    }
}
