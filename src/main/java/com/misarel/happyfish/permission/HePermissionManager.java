/*
 * Runs Android runtime-permission requests and reports their outcome through a Java callback and
 * two native methods. Requests start either directly with checkPermissionAndRequest or after an
 * explanatory dialog (checkPermissionAndShowSystemDlgThenRequest, or
 * showTipMessageThenRequestPermission, which also registers the callback), and each path tags its
 * system request with one of three request codes. The activity must forward
 * onRequestPermissionsResult here, where the code selects one of two reporting methods. Each one
 * ends the single static pending callback and queues the matching native method on the GL thread.
 * Under one code, a repeated "don't ask again" denial is also reported to DCProcessor and opens
 * the app's settings page.
 */
package com.misarel.happyfish.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.misarel.android.Callbacks;
import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.JniUtils;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.DCProcessor;

public class HePermissionManager {
    private final static String TAG = HePermissionManager.class.getSimpleName();

    /**
     * Used by checkPermissionAndRequest; its result goes to afterCheckPermission.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;
    /**
     * Used by both dialogs for a plain request; its result goes straight to
     * afterCheckPermissionShowSystemDlg.
     */
    private static final int MY_DLG_PERMISSION_REQUEST_CODE = 10001;
    /**
     * Used by the custom dialog's confirm button; a "don't ask again" denial under this code can
     * lead to the settings page.
     */
    private static final int NEED_SETTING_DLG_PERMISSION_REQUEST_CODE = 10002;
    /**
     * Holds at most one pending Java callback; the reporting methods clear it before invoking it,
     * so each callback fires at most once.
     */
    private static Callbacks.CallbackBool permissionCheckCb = null;

    public static void toSelfSetting() {
        // Opens this app's details page in system settings, where the user can grant permissions
        // the system prompt no longer offers.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", ApplicationActivity.mActivity.getPackageName(), null));
        ApplicationActivity.mActivity.startActivity(intent);
    }
    /**
     * Both buttons dismiss the dialog and start the system request and differ only in request
     * code: the close button's result is reported directly, while the confirm button's denial may
     * lead to settings. A null message becomes "need permission".
     */
    private static void showCustomDlg(String message, final String[] permissions) {
        if (message == null) {
            message = "need permission";
        }
        final String fMsg = message;
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity context= ApplicationActivity.mActivity;
                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.HEAlertDialogTransparentWindow).create();
                // show() runs before the window content is replaced, because AlertDialog installs
                // its own layout when first shown and would cover a layout set earlier.
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                // Back presses and outside touches are ignored, so the dialog ends only through
                // one of its two buttons.
                dialog.setCancelable(false);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setContentView(R.layout.account_permission);
                    window.setGravity(Gravity.CENTER);

                    TextView content = window.findViewById(R.id.lblPermissionContent);
                    content.setText(fMsg);

                    Button btnClose = window.findViewById(R.id.btnPermissionClose);
                    Button btnTo = window.findViewById(R.id.btnPermissionConfirm);
                    btnTo.setText(R.string.permission_button2);

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(ApplicationActivity.mActivity, permissions, MY_DLG_PERMISSION_REQUEST_CODE);
                        }
                    });

                    btnTo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(ApplicationActivity.mActivity, permissions, NEED_SETTING_DLG_PERMISSION_REQUEST_CODE);
                        }
                    });

                }
            }
        });
    }
    /**
     * Unlike the custom dialog, the negative button reports failure at once without asking the
     * system.
     */
    private static void showSystemDlg(String message, final String[] permissions) {
        if (message == null) {
            Log.w(TAG, "showSystemDlg message is null");
            message = "need permission";
        }
        final String fMsg = message;

        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationActivity.mActivity);
                builder.setTitle(null);
                builder.setMessage(fMsg);

                //同意，走原生激活
                builder.setPositiveButton(ApplicationActivity.mActivity.getString(R.string.Authority2019_BT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ApplicationActivity.mActivity, permissions, MY_DLG_PERMISSION_REQUEST_CODE);
                    }
                });

                //暂不同意，回调失败
                builder.setNegativeButton(ApplicationActivity.mActivity.getString(R.string.Android_Permission6_BT2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callNativeAfterCheckPermissionShowSystemDlg(false);
                    }
                });

                //点击对话框以外的区域是否让对话框消失
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                // As in the custom dialog, the user must pick one of the two buttons.
                dialog.setCancelable(false);

                dialog.show();
            }
        });

    }

    /**
     * Returns false when no activity is set; below Android 6.0 permissions are granted at install,
     * so the result stays true.
     */
    public static boolean isPermissionGranted(String permission) {
        LogUtils.log("isPermissionGranted " + permission);
        MainActivity activity = ApplicationActivity.mActivity;
        if (activity == null) return false;

        boolean bGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ApplicationActivity.mActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // Apps targeting 6.0 or later read the runtime grant state.
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    bGranted = false;
                }
            } else {
                // Apps targeting older levels go through PermissionChecker, which also reflects
                // the app-op state the user can toggle in settings.
                if (PermissionChecker.checkSelfPermission(activity, permission) != PermissionChecker.PERMISSION_GRANTED) {
                    bGranted = false;
                }
            }
        }

        LogUtils.log("isPermissionGranted " + permission + " result "  + bGranted);
        return bGranted;
    }

    public static boolean isSMSPermissionGranted() {
        boolean bGranted = isPermissionGranted(Manifest.permission.SEND_SMS);
        // The toast is posted to the UI thread, and false is returned without waiting for it.
        if (!bGranted) {
            MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationActivity.mActivity, "您尚未打开游接收或发送短信权限，请打开权限后再来支付哦~", Toast.LENGTH_SHORT).show();
                }
            });

        }
        Log.d(TAG, "result:" + bGranted);
        return  bGranted;
    }

    public static boolean isPermissionGrantedForJni() {
        return isPermissionGranted(JniUtils.getString(0));
    }


    /**
     * Stops at the first missing permission; an empty array yields true.
     */
    public static boolean hasPermission(String[] permissions) {
        boolean isAllPermissionGranted = true;
        for (int idx = 0; idx < permissions.length; ++idx) {
            if (isAllPermissionGranted == false) break;
            isAllPermissionGranted = isAllPermissionGranted && isPermissionGranted(permissions[idx]);
        }

        return isAllPermissionGranted;
    }
    public static void checkPermissionAndRequest(String[] permissions) {
        boolean isAllPermissionGranted = true;
        for (int idx = 0; idx < permissions.length; ++idx) {
            if (isAllPermissionGranted == false) break;
            isAllPermissionGranted = isAllPermissionGranted && isPermissionGranted(permissions[idx]);
        }

        // When nothing is missing, success is reported to the native side without any system
        // request.
        if (isAllPermissionGranted) {
            callNativeAfterCheckPermission(true);
        }else {
            // Runtime requests need Android 6.0, so on older versions success is reported after
            // logging.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.e(TAG, "checkPermissionAndRequest, Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT + " ,but isAllPermissionGranted is false");
                callNativeAfterCheckPermission(true);
                return;
            }
            // The outcome arrives in onRequestPermissionsResult under MY_PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(ApplicationActivity.mActivity, permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }

    public static void checkPermissionAndShowSystemDlgThenRequest(String message, final String[] permissions) {
        // Already granted: no dialog is shown, and success is reported on the dialog path.
        if (hasPermission(permissions)) {
            callNativeAfterCheckPermissionShowSystemDlg(true);
            return;
        }

        // StartupConfig picks the custom layout or a standard AlertDialog.
        if (StartupConfig.isCustomPermissionStyle()) {
            showCustomDlg(message, permissions);
        }else {
            showSystemDlg(message, permissions);
        }
    }
    public static void showTipMessageThenRequestPermission(String message, final String[] permissionArr, Callbacks.CallbackBool cb) {
        Log.d(TAG, "shoTipMessageThenRequestPermission permissionArr:"+permissionArr);
        // A callback that is still pending is ended with false, so its caller is not left waiting.
        if (permissionCheckCb != null) {
            Log.e(TAG, "shoTipMessageThenRequestPermission called when permissionCheckCb is not null!!");
            permissionCheckCb.onEnd(false);
            permissionCheckCb = null;
        }
        // Stored before the check, because the check reports synchronously when all permissions
        // are already granted.
        permissionCheckCb = cb;
        checkPermissionAndShowSystemDlgThenRequest(message, permissionArr);

    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CODE:
            case MY_DLG_PERMISSION_REQUEST_CODE:
            case NEED_SETTING_DLG_PERMISSION_REQUEST_CODE: {
                // Starts false so that an empty grantResults, which the system returns when the
                // request is interrupted, counts as not granted.
                boolean isAllPermissionGranted = false;
                int onlyNeedToSetting = 1;  //为0时需要跳转到应用设置页面
                String denyPermission = "";

                if (grantResults.length > 0) {
                    isAllPermissionGranted = true;
                }
                //遍历每个申请的权限，记录被拒绝且不再询问的权限
                int idx = 0;
                // The loop breaks on the entry after the first denial, so only that first denied
                // permission is tested for "don't ask again". Example: results GRANTED, DENIED,
                // DENIED examine entries 0 and 1 only, and onlyNeedToSetting drops to 0 only if
                // entry 1 needs no rationale.
                for (; idx < grantResults.length; ++idx) {
                    if (isAllPermissionGranted == false) break;
                    isAllPermissionGranted = isAllPermissionGranted && (grantResults[idx] == PackageManager.PERMISSION_GRANTED);
                    // After a denial, a false rationale answer means the system will no longer
                    // show the prompt for that permission.
                    if(grantResults[idx] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(ApplicationActivity.mActivity, permissions[idx])){
                        // 一旦有一个拒绝不再询问
                        // 无法申请权限；弹窗提示用户去应用权限管理中开启
                        denyPermission = permissions[idx];
                        Log.d(TAG, "refuse permission, should show");
                        onlyNeedToSetting = 0;
                    }
                }
                // An interrupted request is also routed toward the settings page.
                if (grantResults.length == 0) {
                    Log.d(TAG, "refuse permission, go setting");
                    onlyNeedToSetting = 0;
                }

                LogUtils.log("onRequestPermissionsResult isAllPermissionGranted " + isAllPermissionGranted + " requestCode " + requestCode);
                if (requestCode == MY_PERMISSION_REQUEST_CODE) {
                    callNativeAfterCheckPermission(isAllPermissionGranted);
                    return;
                }

                if (requestCode == MY_DLG_PERMISSION_REQUEST_CODE) {
                    callNativeAfterCheckPermissionShowSystemDlg(isAllPermissionGranted);
                    return;
                }

                if (requestCode == NEED_SETTING_DLG_PERMISSION_REQUEST_CODE) {

                    if (onlyNeedToSetting == 0) {
                        //第一次拒绝只回调，后续拒绝上报DC并跳转系统设置
                        if (!TextUtils.isEmpty(denyPermission) && AccountPrivacyMgr.getInstance().isFirstDenyPermission(denyPermission)) {
                            AccountPrivacyMgr.getInstance().denyPermission(denyPermission);
                            callNativeAfterCheckPermissionShowSystemDlg(isAllPermissionGranted);
                            return ;
                        }
                        // This path also ends both callbacks with the result before settings open.
                        AccountPrivacyMgr.getInstance().denyPermission(denyPermission);
                        // infos joins each requested permission with a trailing underscore; for
                        // example CAMERA and RECORD_AUDIO give
                        // "android.permission.CAMERA_android.permission.RECORD_AUDIO_".
                        String[] params = new String[1];
                        String[] infos = new String[1];
                        infos[0] = "";

                        params[0] = "t0";
                        for (int idx2 = 0; idx2 < permissions.length; ++idx2) {
                            infos[0] += permissions[idx2] + "_";
                        }
                        DCProcessor.postMatrixInfoToDC101("permission_open", "open_in_system", params, infos);
                        callNativeAfterCheckPermissionShowSystemDlg(isAllPermissionGranted);
                        toSelfSetting();
                        return;
                    }

                    // A denial that the system may still prompt for, or a full grant, is reported
                    // without opening settings.
                    callNativeAfterCheckPermissionShowSystemDlg(isAllPermissionGranted);
                    return;
                }

            } break;
            default:
                break;

        }
    }

    /**
     * The static is cleared before onEnd runs, so a callback that starts a new request through
     * showTipMessageThenRequestPermission is neither ended with false nor wiped afterwards. The
     * native call is then queued on the GL thread, with 200 passed as the delay argument of
     * queueEventOnGLThread.
     */
    private static void callNativeAfterCheckPermission(boolean isAllPermissionGranted) {
        Log.d(TAG, "callNativeAfterCheckPermission isSuccess:" + isAllPermissionGranted);
        if (permissionCheckCb != null) {
            Callbacks.CallbackBool tmp = permissionCheckCb;
            permissionCheckCb = null;
            tmp.onEnd(isAllPermissionGranted);
        }

        final boolean isSuccess = isAllPermissionGranted;
        Runnable call = new Runnable() {
            @Override
            public void run() {
                afterCheckPermission(isSuccess);
            }
        };
        MainActivityHolder.ACTIVITY.queueEventOnGLThread(call, 200);
    }

    /**
     * Same ordering as callNativeAfterCheckPermission, but it notifies the native method for the
     * dialog path.
     */
    private static  void callNativeAfterCheckPermissionShowSystemDlg(boolean isAllPermissionGranted) {
        Log.d(TAG, "callNativeAfterCheckPermissionShowSystemDlg isSuccess:" + isAllPermissionGranted);
        if (permissionCheckCb != null) {
            Callbacks.CallbackBool tmp = permissionCheckCb;
            permissionCheckCb = null;
            tmp.onEnd(isAllPermissionGranted);
        }

        final boolean isSuccess = isAllPermissionGranted;
        Runnable call = new Runnable() {
            @Override
            public void run() {
                afterCheckPermissionShowSystemDlg(isSuccess);
            }
        };
        MainActivityHolder.ACTIVITY.queueEventOnGLThread(call, 200);
    }


    //call JNI
    private static native void afterCheckPermission(boolean isSuccess);
    /**
     * Like afterCheckPermission, it is called only from a runnable queued on the GL thread.
     */
    private static native void afterCheckPermissionShowSystemDlg(boolean isSuccess);
}
