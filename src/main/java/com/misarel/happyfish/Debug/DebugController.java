/*
 * Debug helpers that link native code and the Android UI. Debug strings are forwarded to a native
 * handler on the GL thread, and a title and message can be shown in a dialog with a
 * copy-to-clipboard button. A stage environment is detected by comparing a server reply with a
 * locally computed MD5, and a test proxy can be set up from manifest metadata. Most entry points
 * are static, reach the current activity through ApplicationActivity.mActivity, and return early
 * when it is null. Asynchronous steps report their results through callbacks.
 */
package com.misarel.happyfish.Debug;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.misarel.android.Callbacks;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.utils.MD5Helper;
import com.misarel.poseidon.HttpUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class DebugController {
    private static DebugController _instance;
    private static final String TAG = DebugController.class.getSimpleName();
    public static DebugController getInstance() {
        if (_instance == null) {
            _instance = new DebugController();
        }
        return _instance;
    }


    private DebugController() {
    }

    /**
     * Implemented in native code and called only from the runnable queued by postToLocalDC, so it
     * runs on the GL thread.
     */
    private native void nativeDebugCall(String data, String uid);

    public void postToLocalDC(final String data)
    {
        // Uses "0" as the uid when the caller has none.
        postToLocalDC(data, "0");
    }

    public void postToLocalDC(final String data, final String uid)
    {
        MainActivity activity = ApplicationActivity.mActivity;
        // With no current activity the data is dropped without any log.
        if(activity == null)return;
        activity.queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeDebugCall(data, uid);
            }
        },200);//200 ms delay
    }

    /**
     * Can be called from any thread, so building the dialog is posted to the UI thread; without an
     * activity the text only goes to logcat.
     */
    public static void jniShowMsgCopyDialog(final String title, final String message) {
        final Activity activity = ApplicationActivity.mActivity;
        if (activity == null) {
            Log.d(TAG, "jniShowMsgCopyDialog title:" + title + ",message:" + message);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugController.getInstance().showMsgCopyDialog(title, message);
            }
        });

    }

    private void showMsgCopyDialog(final String title, final String message) {
        final Activity activity = ApplicationActivity.mActivity;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("close", new DialogInterface.OnClickListener() { // 设置确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mShowing = true lets the dialog be dismissed again
                        try {
                            // Looks up mShowing on the dialog's superclass by reflection; if that
                            // lookup or the set fails, the exception is only printed and the
                            // dialog keeps its default dismiss behaviour.
                            Field field = dialog.getClass().getSuperclass().getDeclaredField(
                                    "mShowing" );
                            field.setAccessible( true );
                            field.set(dialog, true );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("复制到剪贴板", new DialogInterface.OnClickListener() { // 设置取消按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mShowing = false keeps the dialog open after copying
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Example: title "Err" and message "x=1" put the text "Err" and "x=1" on
                        // two lines of the clipboard.
                        String text = String.format("%s\n%s", title, message);
                        DebugController.setClipboardString(text, activity);
                    }
                }).create().show();
    }

    public static void setClipboardString(String text, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "OcrText" is only the clip's label; the toast tells the user the copy happened.
        ClipData clip = ClipData.newPlainText("OcrText", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, "复制成功!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs available memory in KB, low-memory state and the threshold; availMem >> 10 divides
     * bytes by 1024, so 2097152 bytes prints as 2048k.
     */
    class TimerTestTask extends TimerTask {

        @Override
        public void run() {
            ActivityManager am = (ActivityManager) MainApplicationWrapper.application.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            LogUtils.log("系统剩余内存:" + (info.availMem >> 10) + "k");
            LogUtils.log("系统是否处于低内存运行：" + (info.lowMemory));
            LogUtils.log("当系统剩余内存低于" + (info.threshold) + "时就看成低内存运行");
        }

    }

    /**
     * Runs the check on a new non-daemon thread, so the callback fires on that background thread
     * and not on the UI thread.
     */
    public static void detectStageEnv(final Callbacks.CallbackBool cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                String openId = "test.user";
                String timeNow = "" + System.currentTimeMillis();
                String key = "SIGN_KEY_PLACEHOLDER";
                String auth = "AUTH_PLACEHOLDER";
                // Concatenation order is openId, timestamp, key, auth; the check passes only when
                // the server's response equals the digest of exactly this string.
                String signString = openId + timeNow + key + auth;
                String response = "error";
                try {
                    Map<String, String> formMap = new HashMap<>();

                    StringBuilder postDataUrl = new StringBuilder();
                    postDataUrl.append(StartupConfig.getStageCheckUrl());
                    // uid and time are appended straight after the configured URL with no
                    // separator of their own, so that URL supplies the query start; the form map
                    // stays empty.
                    postDataUrl.append("uid=");
                    postDataUrl.append(openId);
                    postDataUrl.append("&time=");
                    postDataUrl.append(timeNow);

                    response = HttpUtils.stringFromPost(postDataUrl.toString(), formMap);
                    Log.d(TAG, "detectStage result:" + response);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally
                {
                    // Sits in finally so the callback fires on every path; after a network error
                    // the response is still "error", so the result is false unless it matches the
                    // digest.
                    String sign = MD5Helper.MD5NoThrow(signString);
                    Log.d(TAG, "sign:" + sign);

                    ret = sign.equals(response);

                    if(cb != null){
                        cb.onEnd(ret);
                    }
                }

            }
        });

        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Calls cb.onEnd once on each path: at once when metadata is absent, the proxy flag is off or
     * the type isn't vpn, and otherwise when the user presses the dialog's confirm button.
     */
    public static void checkAndSetProxy(final Activity activity, final Bundle metaData, final Callbacks.CallbackSimple cb) {
        if(metaData == null){
            cb.onEnd();
            return;
        }

        boolean testProxyEnable = metaData.getBoolean("HE_Test_ProxyEnabled");
        if (!testProxyEnable) {
            cb.onEnd();
            return;
        }

        // 初始化代理
        HttpUtils.checkSetProxy();

        String testProxyType = metaData.getString("HE_Test_ProxyType", "");

        if (!testProxyType.equals("vpn")) {
            cb.onEnd();
            return;
        }

        //弹出窗口等待用户设置proxy
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("设置代理");
        builder.setMessage("请设置代理后点击确定");

        // 设置确定按钮
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.onEnd();
            }
        });


        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't dismiss it, so the flow continues through the confirm
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The dialog is shown first, then the separate launcher package is started with action
        // start_vpn if it is installed; if it isn't, the user sets the proxy by hand before
        // confirming.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.misarel.happyfish.testlauncher");
        if (launchIntent != null) {
            launchIntent.putExtra("action", "start_vpn");  // 指定VPN操作
            activity.startActivity(launchIntent);
        }
    }
}
