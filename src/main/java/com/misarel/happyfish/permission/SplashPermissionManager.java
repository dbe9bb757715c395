/*
 * Runs the startup runtime-permission check, storage first and then phone state, and finally
 * signals the caller. startCheckPermission stores the caller's callback and enters
 * doCheckAuthPermission. Each stage either skips ahead when its permission is held or MetaInfo
 * marks it as already asked, or it shows an optional explanation dialog and then calls
 * requestPermissions. The flow resumes only when onRequestPermissionsResult is called with this
 * class's request code, which moves from storage to phone state and then to the end. State lives
 * in one lazily created instance.
 */
package com.misarel.happyfish.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

import java.util.List;

public class SplashPermissionManager {
    private static final String TAG = SplashPermissionManager.class.getSimpleName();

    // 第一次请求授权需要的权限类型
    public static final int AUTH_STORAGE_PERMISSION = 0;
    /**
     * Stage ids used by getPermissionsByAuthType and the explanation dialog. Value 2 covers both
     * groups and is never passed to doCheckAuthPermission by this class.
     */
    private static final int AUTH_PHONE_STATE_PERMISSION = 1;
    private static final int AUTH_ALL_NEED_PERMISSION = 2;

    // 请求授权的RequestCode，不允许重复
    private static final int MY_PERMISSION_REQUEST_CODE = 10001;
    /**
     * The only request code passed to requestPermissions and the only one
     * onRequestPermissionsResult acts on.
     */
    private static final int MY_AUTH_PERMISSION_REQUEST_CODE = 10002;

    /**
     * Stage whose request is awaiting its result; it stays -1 until the first stage runs.
     */
    private int mAuthPermissionType =-1;
    private Callbacks.CallbackSimple checkCb;
    /**
     * Captured from MainActivityHolder when the single instance is created, so later changes to
     * that holder are not seen here.
     */
    private Activity mActivity = MainActivityHolder.ACTIVITY;

    SplashPermissionManager() {
        checkCb = null;
    }

    private static SplashPermissionManager instance;

    /**
     * Lazily builds the one instance on the first call.
     */
    public static SplashPermissionManager getInstance() {
        if (instance == null) {
            instance = new SplashPermissionManager();
        }
        return instance;
    }

    public void quit() {
        System.exit(0);
    }

    // 按顺序的请求权限
    private static String[] getPermissionsByAuthType(int type) {
        // 储存权限
        String[] storagePermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        // 电话状态权限
        String[] phoneStatePermissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
        };
        // Type 0 gives the two storage permissions and type 1 gives phone state. Any other value,
        // such as 2, gives all three in that order.
        if (type == AUTH_STORAGE_PERMISSION) return storagePermissions;
        else if (type == AUTH_PHONE_STATE_PERMISSION) return phoneStatePermissions;
        else {
            String[] all = new String[storagePermissions.length + phoneStatePermissions.length];
            System.arraycopy(storagePermissions, 0, all, 0, storagePermissions.length);
            System.arraycopy(phoneStatePermissions, 0, all, storagePermissions.length, phoneStatePermissions.length);
            return all;
        }
    }

    private void showAuthDialogCustom(int type, final Callbacks.CallbackSimple clickCb){
        // The dialog cannot be cancelled by back or outside touch. Both buttons share one
        // listener, so closing and confirming both go on to request the permission.
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.HEAlertDialogTransparentWindow).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();

        View.OnClickListener clickCloseBT = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                clickCb.onEnd();
            }
        };
        if(window != null) {
            window.setContentView(R.layout.account_permission);
            window.setGravity(Gravity.CENTER);
            TextView lblContent = window.findViewById(R.id.lblPermissionContent);
            String permissionStr = "";
            if(type == AUTH_STORAGE_PERMISSION) {
                permissionStr = mActivity.getString(R.string.permission_login_memory);
            } else if(type == AUTH_PHONE_STATE_PERMISSION) {
                permissionStr = mActivity.getString(R.string.permission_login_identifier);
            } else if(type == AUTH_ALL_NEED_PERMISSION) {
                // Type 2 shows both explanation strings on separate lines; an unknown type leaves
                // the text empty.
                permissionStr = mActivity.getString(R.string.permission_login_memory) + "\n" + mActivity.getString(R.string.permission_login_identifier);
            }
            lblContent.setText(permissionStr);
            Button btnClose = window.findViewById(R.id.btnPermissionClose);
            Button btnConfirm = window.findViewById(R.id.btnPermissionConfirm);
            btnClose.setOnClickListener(clickCloseBT);
            btnConfirm.setOnClickListener(clickCloseBT);
        }
    }

    // 开始检查全部权限
    public void startCheckPermission(Callbacks.CallbackSimple checkCb) {
        // Before Android 6.0 permissions are granted at install time, so only the external storage
        // flag is set and the callback runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 老版本没有运行时权限申请
            if (!MetaInfo.hasExternalStorageFlag(mActivity)) {
                MetaInfo.setUseExternalStorage(mActivity, true);
            }
            checkCb.onEnd();
        } else {
            // A second call while a check is pending finishes the earlier caller first, then
            // continues the stages with the new callback.
            if(this.checkCb != null) {
                Log.e(TAG, "startCheckPermission two times!");
                this.checkCb.onEnd();
            }

            this.checkCb = checkCb;

            // 从存储权限开始
            doCheckAuthPermission(AUTH_STORAGE_PERMISSION);
        }
    }

    /**
     * Delivers the result once: the field is cleared after the call, so a later result cannot
     * trigger it again.
     */
    private void onCheckPermissionEnd(){
        if(checkCb != null) {
            checkCb.onEnd();
            checkCb = null;
        }
    }

    // 走到此流程中，说明SDK版本不低于M
    protected void doCheckAuthPermission(final int type){
        Log.d(TAG, "doCheckAuthPermission authType=" + type +"isShowPermissionDesc="+StartupConfig.isShowPermissionDesc());
        // Reports a load step to DCProcessor each time a stage is entered.
        DCProcessor.postAppLoadStepToDC(30);
        mAuthPermissionType = type;
        if(type == AUTH_STORAGE_PERMISSION) {
            boolean hasAuth = hasStoragePermission();
            // A stage is skipped if its permission is held or MetaInfo already marks it as asked,
            // so a refused permission is not requested again.
            boolean shown = MetaInfo.isShowPermissionAuth(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(hasAuth || shown){
                // 已经有权限了，或者之前已经显示过权限弹框了
                doCheckAuthPermission(AUTH_PHONE_STATE_PERMISSION);
            }else {
                Callbacks.CallbackSimple tempCallback = new Callbacks.CallbackSimple(){
                    public void onEnd() {
                        // The asked mark is stored before the request, so the permission counts as
                        // asked even if the user never answers.
                        MetaInfo.setShowPermissionAuth(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        doRequirePermission(getPermissionsByAuthType(type));
                    }
                };
                // The explanation dialog is optional; without it the request is made at once.
                if(StartupConfig.isShowPermissionDesc()) {
                    showAuthDialogCustom(type, tempCallback);
                }else {
                    tempCallback.onEnd();
                }
            }
        }else if(type == AUTH_PHONE_STATE_PERMISSION){
            boolean hasAuth = hasPhoneStatePermission();
            boolean shown = MetaInfo.isShowPermissionAuth(mActivity, Manifest.permission.READ_PHONE_STATE);
            // Phone state is the last stage, so skipping it ends the whole check.
            if(hasAuth || shown){
                // 已经有权限，或者之前已经显示过权限弹框
                // 已经进行过全部的权限检查了
                onCheckPermissionEnd();
            }else {
                Callbacks.CallbackSimple tempCallback = new Callbacks.CallbackSimple(){
                    public void onEnd() {
                        MetaInfo.setShowPermissionAuth(mActivity, Manifest.permission.READ_PHONE_STATE);
                        doRequirePermission(getPermissionsByAuthType(type));
                    }
                };
                if(StartupConfig.isShowPermissionDesc()) {
                    showAuthDialogCustom(type, tempCallback);
                }else {
                    tempCallback.onEnd();
                }
            }
        }else {
            // Any other type only logs and leaves the caller's callback pending.
            Log.d(TAG, "unsupport 2 authType:" + type);
        }
    }

    /**
     * Lists each given permission on its own line. The positive button opens this app's settings
     * page and the negative one exits the process.
     */
    private void showDialogToSeting(List<String> permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.Android_Permission6_Title));
        String append = "";
        for (int i = 0; i < permissions.size(); i++) {
            append += permissions.get(i) + "\n";
        }
        builder.setMessage(append);
        builder.setPositiveButton(mActivity.getString(R.string.Android_Permission6_BT1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toSelfSetting(mActivity);
            }
        });
        builder.setNegativeButton(mActivity.getString(R.string.Android_Permission6_BT2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quit();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    public static void toSelfSetting(Context context) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package URI naming this app, so the settings screen opens on its details.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        Log.d(TAG, "onRequestPermissionsResult start");
        switch (requestCode) {
            case MY_AUTH_PERMISSION_REQUEST_CODE:
                Log.e(TAG, "onRequestPermissionsResult permissions size" + grantResults.length);
                // The grant results are not inspected. After any answer the flow moves from
                // storage to phone state, or from phone state to the end.
                if(mAuthPermissionType == AUTH_STORAGE_PERMISSION){
                    doCheckAuthPermission(AUTH_PHONE_STATE_PERMISSION);
                }else if(mAuthPermissionType == AUTH_PHONE_STATE_PERMISSION){
                    onCheckPermissionEnd();
                }else{
                    Log.d(TAG, "unsupported 4 auth type :" + mAuthPermissionType);
                }
                break;
            default:
                Log.d(TAG, "onRequestPermissionsResult ,Unexpected value: " + requestCode);
                break;
        }
    }

    private void doRequirePermission(String[] permissions) {
        ActivityCompat.requestPermissions(mActivity, permissions, MY_AUTH_PERMISSION_REQUEST_CODE);
    }

    public boolean hasStoragePermission() {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        boolean isGranted = true;
        for (String permission : permissions) {
            // Both storage permissions must be granted; after the first refusal the && skips the
            // remaining checks.
            isGranted = isGranted && isPermissionGranted(permission, mActivity);
        }
        return isGranted;
    }

    public boolean hasPhoneStatePermission() {
        return isPermissionGranted(Manifest.permission.READ_PHONE_STATE, mActivity);
    }

    public static boolean isPermissionGranted(String permission, Activity activity) {
        // A null activity counts as not granted. Below Android 6.0 every permission counts as
        // granted.
        if (activity == null) return false;
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
//6.0以上api实现
            if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // Apps targeting 6.0 or later use the runtime grant. Older targets go through
                // PermissionChecker, which also takes app-op state into account.
                isGranted = ContextCompat.checkSelfPermission(activity, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                isGranted = PermissionChecker.checkSelfPermission(activity, permission) ==
                        PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return isGranted;
    }

    private String getPermissionSystemName(String permission) {
        PackageManager pm = mActivity.getPackageManager();
        String result = null;
        try {
            // Loads the user-facing label for the permission. Any lookup failure, such as an
            // unknown name, is printed and yields null.
            result = pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
