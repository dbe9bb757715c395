/*
 * Shows a one-time user agreement and privacy policy prompt and reports acceptance to native code.
 * doUserAgreement checks a stored acceptance flag in the "SP" preferences. If the flag is set, it
 * notifies native code at once; otherwise it loads the dialog strings into the shared dialogInfo
 * and has showDialog build the dialog on the UI thread. The two link buttons open a URL in a
 * viewer and set mNeedRetryUserAgreement, so onActivityResume shows the prompt again when the user
 * comes back. The accept button stores the flag and calls callNativeUserAgreementOk, which queues
 * the native callback on the GL thread.
 */
package com.misarel.happyfish.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.misarel.android.MainActivityHolder;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.MainApplicationWrapper;

public class AgreementDialogHelper {

    private static String TAG = "AgreementDialogHelper";

    /**
     * Set to true once a link button has taken the user away from the prompt. onActivityResume
     * reads it to show the dialog again, and accepting or a fresh doUserAgreement call clears it.
     */
    private static boolean mNeedRetryUserAgreement = false;

    static class DialogInfo {
        String title = "";
        String policyStr = "";
        String agreementStr = "";
        String okStr = "";
        String contentStr = "";
    }

    /**
     * A single shared instance: doUserAgreement fills it on the calling thread, and the runnable
     * posted by showDialog reads it later on the UI thread.
     */
    private static DialogInfo dialogInfo = new DialogInfo();
    public static void onActivityResume(Activity activity) {
        if (mNeedRetryUserAgreement) {
            doUserAgreement();
        }
    }

    public static void doUserAgreement() {
        Log.d(TAG, "doUserAgreement start");
        final Context context = MainApplicationWrapper.application;
        SharedPreferences settings = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
        // A stored acceptance skips the dialog entirely, but native code is still notified, so it
        // hears of acceptance on this path too.
        if (settings.getBoolean("AcceptUserAgreement", false)) {
            Log.d(TAG, "doUserAgreement end 0");
            callNativeUserAgreementOk();
            return;
        }
        // Cleared before the dialog is shown, so later resumes do not show it again unless a link
        // button sets the flag anew.
        mNeedRetryUserAgreement = false;
        dialogInfo.title = context.getString(R.string.SysUAPPTitle);
        dialogInfo.policyStr = context.getString(R.string.SysPrivacyPolicy);
        dialogInfo.agreementStr = context.getString(R.string.SysUserAgreement);
        dialogInfo.okStr = context.getString(R.string.SysUAPPButton);
        dialogInfo.contentStr = context.getString(R.string.SysUAPPContent);
        showDialog(MainActivityHolder.ACTIVITY);
        Log.d(TAG, "doUserAgreement end 1");
        return;
    }

    private static void showDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doUserAgreement handle 1");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(dialogInfo.title);
                builder.setMessage(dialogInfo.contentStr);
                builder.setNegativeButton(dialogInfo.policyStr,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //隐私政策
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(StartupConfig.getAccountPolicyUrl());
                        intent.setData(content_url);
                        activity.startActivity(intent);
                        // Pressing an AlertDialog button closes the dialog. Setting the flag lets
                        // onActivityResume bring the prompt back after the user returns from the
                        // policy page.
                        mNeedRetryUserAgreement = true;
                    }
                });
                builder.setNeutralButton(dialogInfo.agreementStr,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //用户协议
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(StartupConfig.getAccountAgreementUrl());
                        intent.setData(content_url);
                        activity.startActivity(intent);
                        // Same retry rule as the policy button: the agreement page closes the
                        // dialog, so the flag makes the next resume reopen it.
                        mNeedRetryUserAgreement = true;
                    }
                });
                builder.setPositiveButton(dialogInfo.okStr,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //保存标记
                        SharedPreferences settings = activity.getSharedPreferences("SP", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("AcceptUserAgreement", true);
                        // commit writes synchronously, so the flag is stored before native code is
                        // notified, and the next doUserAgreement call takes the early return.
                        editor.commit();
                        callNativeUserAgreementOk();
                        mNeedRetryUserAgreement = false;
                    }
                });
                AlertDialog dialog = builder.create();
                // With both cancel routes off, neither the back key nor an outside touch can close
                // the prompt; only one of the three buttons does.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
                Log.d(TAG, "doUserAgreement handle 3");
                // Reorders the button bar after show, once the buttons exist. The child at index 1
                // is moved to the end, then the positive button is moved after it. With children
                // [A, B, C, D] and D positive, this gives [A, C, D, B], then [A, C, B, D], so the
                // positive button ends up last with B just before it.
                Button btn3 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn3 != null) {
                    ViewGroup parent = ((ViewGroup) btn3.getParent());
                    if (parent != null) {
                        View btn2 = parent.getChildAt(1);
                        if (btn2 != null) {
                            parent.removeView(btn2);
                            parent.addView(btn2);
                            parent.removeView(btn3);
                            parent.addView(btn3);
                        }
                    }
                }
                Log.d(TAG, "doUserAgreement handle 4");
            }
        });
    }
    public static void callNativeUserAgreementOk() {
        // Runs the native callback on the GL thread rather than on the UI thread where the button
        // click arrives.
        ApplicationActivity.mActivity.queueEventOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnUserAgreementOk();
            }
        }, 200);
    }

    private static native void nativeOnUserAgreementOk();
}
