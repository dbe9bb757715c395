/*
 * Runs a certification flow between native code and an external app reached through the alipays
 * URL scheme. init must supply the activity first, and until then the public entry points return
 * early or return false. openZhimaVerifyInApp reads a jump URL from native code on the UI thread
 * and opens it wrapped in an alipays startapp link. handleZhimaCertificationCall takes the return
 * intent and forwards its params and sign query values to native code on the GL thread.
 * hasAlipayApplication lets callers check beforehand that some activity can handle the scheme.
 */
package com.misarel.happyfish.Zhima;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.utils.JniUtils;

import java.net.URLEncoder;
import java.util.List;

public class ZhimaCertificationController {
    private static ZhimaCertificationController _instance;
    private Activity mActivity;
    private static final String TAG = "ZhimaCertificationController";

    public static ZhimaCertificationController getInstance() {
        if (_instance == null) {
            _instance = new ZhimaCertificationController();
        }
        return _instance;
    }

    private ZhimaCertificationController() {

    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public static void openZhimaVerifyInApp() {
        if (getInstance().mActivity == null)
            return;
        // The jump URL is read and the external app is launched inside this runnable, so both
        // happen on the UI thread.
        ApplicationActivity.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jumpUrlString = JniUtils.getString(0);
                getInstance().doVerifyInApp(jumpUrlString);
            }
        });
    }

    public static boolean hasAlipayApplication() {
        if (getInstance().mActivity == null)
            return false;
        boolean hasAlipayApplication = false;
        final PackageManager packageManager = getInstance().mActivity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("alipays://");
        intent.setData(uri);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (list != null && list.size() > 0) {
            hasAlipayApplication = true;
        }
        return hasAlipayApplication;
    }

    public void handleZhimaCertificationCall(Intent intent) {
        if (intent == null)
            return;
        if (intent.getData() == null)
            return;
        if (mActivity == null)
            return;

        final Uri uri = intent.getData();
        String host = uri.getHost();
        // Only return links whose host is zhima.app are forwarded, and others are ignored. The
        // cast requires that the activity passed to init is a MainActivity.
        if (host.equals("zhima.app")) {
            ((MainActivity) mActivity).queueEventOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Query values are read from the captured Uri when the runnable runs, and a
                    // missing parameter reaches native code as null.
                    nativeZhimaCallback(uri.getQueryParameter("params"), uri.getQueryParameter("sign"));
                }
            }, 200);
        }
    }

    private void doVerifyInApp(String jumpUrlString) {
        // The jump URL is URL-encoded so it stays a single url query value. For example, a jump
        // URL containing & or ? becomes %26 or %3F instead of splitting the outer link.
        String openUrl = "alipays://platformapi/startapp?appId=" + 20000067 + "&url=" + URLEncoder.encode(jumpUrlString);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(openUrl));
        mActivity.startActivity(intent);
        return;
    }

    private native void nativeZhimaCallback(String params, String sign);
}
