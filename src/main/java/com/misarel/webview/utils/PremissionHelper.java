package com.misarel.webview.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PremissionHelper {

    public static final int REQ_PREMISSION_CODE = 102;

    public interface OnPermissionHandleOverListener {
        void onHandleOver(boolean anyDenied, Map<String, Integer> deniedPermissions);
    }

    //只检查权限，不会申请
    public static boolean justCheckPermission(Context context, String premission) {
        boolean result = true;
        if (context != null && premission != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                    result = ContextCompat.checkSelfPermission(context, premission)
                            == PackageManager.PERMISSION_GRANTED;
                } else {//targetSdkVersion < 23
                    // For targets below 23, PermissionChecker also accounts for permissions the
                    // user revoked through app ops.
                    result = PermissionChecker.checkSelfPermission(context, premission)
                            == PackageManager.PERMISSION_GRANTED;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 检查权限
     * 在权限全部ok的时候会返回 1
     * Missing permissions are requested and 0 is returned: the outcome comes through
     * onRequestPremissionResult, where one denied for good comes back denied at once.
     */
    public static int checkPremission(Activity activity, String[] premissions) {
        int result = 1;
        if (premissions != null && premissions.length > 0) {
            List<String> misspremissions = new ArrayList<>();
            for (String premission : premissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //版本大于等于M
                    if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) { //并且target的版本大于等于M
                        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                                premission) != PackageManager.PERMISSION_GRANTED) { //如果没有允许
                            // Asked again after a denial too. Collected so that every missing
                            // permission is requested in one dialog with REQ_PREMISSION_CODE.
                            misspremissions.add(premission);  //是要申请权限 到时候去申请
                        }
                    } else //如果target的版本小于M
                    { //target的版本小于M 需要用 兼容包 进行判断
                        if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(),
                                premission) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(activity.getApplicationContext(), Constants.PREMISSION_MISS_TIPS,
                                    Toast.LENGTH_LONG).show();
                            result = 2;
                            return result;
                        }
                    }
                }
            }
            if (misspremissions.size() > 0) {
                ActivityCompat.requestPermissions(activity, misspremissions.
                        toArray(new String[misspremissions.size()]), REQ_PREMISSION_CODE);
                // 0 here means the outcome arrives later through onRequestPremissionResult.
                result = 0;
            }
        }
        return result;
    }


    /**
     * Other request codes are ignored and the listener is not called. anyDenied is true if any permission
     * was denied, and the map holds each denied permission with its grant code.
     */
    public static void onRequestPremissionResult(int reqcode, String[] premissions, int[] grantresult, OnPermissionHandleOverListener onHandleOverListener) {
        boolean anyDenied = false; //申请权限的结果 有失败的返回true
        Map<String, Integer> miss_premissions = new HashMap<>(); //错误申请的权限
        if (reqcode == REQ_PREMISSION_CODE) {
            // Guards against arrays of different lengths. Empty arrays, as on a cancelled dialog,
            // give anyDenied = false and an empty map.
            int length = Math.min(premissions.length, grantresult.length);
            for (int i = 0; i < length; i++) {
                if (grantresult[i] != PackageManager.PERMISSION_GRANTED) { //有失败的就记录下来 最后统一返回
                    miss_premissions.put(premissions[i], grantresult[i]);
                    anyDenied = true;
                }
            }

            if (onHandleOverListener != null) {
                onHandleOverListener.onHandleOver(anyDenied, miss_premissions);
            }
        }

    }
}
