/*
 * Handles the install-unknown-apps permission, the only special permission it supports, by sending
 * the user to the system settings screen and answering a CommonCallback with code 1 for granted
 * and 2 otherwise. checkPermissionAndRequest stores the pending permission and callback before
 * launching that screen. The hosting activity must forward its onActivityResult here so the stored
 * callback is answered and both fields are cleared.
 */
package com.misarel.happyfish.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.misarel.android.CommonCallback;
import com.misarel.happyfish.ApplicationActivity;

//特殊权限的请求管理类 用于请求特定权限的管理
public class HeExPermissionMgr {

    private static final String TAG = HeExPermissionMgr.class.getSimpleName();

    private static HeExPermissionMgr instance;
    /**
     * The activity result must carry this code for onActivityResult to treat it as the pending
     * request.
     */
    private final int INSTALL_APP_PERMISSION_REQUEST_CODE = 10002; //和overide的onActivityResult里面对应
    /**
     * Non-null only while a settings round trip is pending, and always set and cleared together
     * with requestPermissionCb.
     */
    private String requestPermission = null;
    private CommonCallback requestPermissionCb = null;

    public HeExPermissionMgr() {

    }

    public static HeExPermissionMgr getInstance() {
        if (instance == null) {
            instance = new HeExPermissionMgr();
        }
        return instance;
    }
    private Activity getContentActivity() {
        return ApplicationActivity.mActivity;
    }

    /**
     * Any permission other than REQUEST_INSTALL_PACKAGES yields false; below Android 8.0 that
     * permission counts as granted.
     */
    public boolean isPermissionGranted(String permission) {
        boolean isGranted = false;
        if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//android8.0+
                PackageManager pm = getContentActivity().getPackageManager();
                isGranted = pm.canRequestPackageInstalls();
            }else {
                isGranted = true;
            }
        }
        Log.d(TAG, "isPermissionGranted permission:" + permission +" ,result:"+isGranted);
        return isGranted;
    }

    //特殊权限的检查与请求，目前只支持安装软件的权限
    public void checkPermissionAndRequest(String permission, CommonCallback cb) {
        Log.d(TAG, "checkPermissionAndRequest permission:" + permission);
        // A pending request is only logged; if this call goes on to request, it overwrites the
        // stored pair, so only the latest callback is answered.
        if (this.requestPermission != null) {
            Log.e(TAG, "checkPermissionAndRequest only support one task only ,current permission:"+permission +" ,previous permission:"+this.requestPermission);
        }
        boolean isGranted = isPermissionGranted(permission);
        if (isGranted) {
            // Already granted: the callback fires synchronously and nothing is stored.
            cb.onComplete(1, null);
            return;
        }
        if (permission.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            Log.d(TAG, "checkPermissionAndRequest startu request permission:" + permission);
            this.requestPermission = permission;
            this.requestPermissionCb = cb;
            Uri uri = Uri.parse("package:" + getContentActivity().getPackageName());
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri);
            getContentActivity().startActivityForResult(intent, INSTALL_APP_PERMISSION_REQUEST_CODE);
        }else {
            // Unsupported permissions fail at once with code 2 and a message, without leaving any
            // pending state.
            cb.onComplete(2, "unsupport ex premission:"+permission);
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSTALL_APP_PERMISSION_REQUEST_CODE && this.requestPermission != null) {
            Log.d(TAG, "onActivityResult permission:" + this.requestPermission);
            // The grant is re-read from the package manager rather than taken from resultCode,
            // then the pending state is cleared so a later request can start.
            boolean isGranted = isPermissionGranted(this.requestPermission);
            this.requestPermissionCb.onComplete(isGranted? 1: 2, null);
            this.requestPermission = null;
            this.requestPermissionCb = null;
        }
    }




}
