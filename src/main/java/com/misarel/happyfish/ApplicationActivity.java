/*
 * Hosts the Cocos2d-x game inside the Android activity passed to the constructor, and connects
 * that game to platform services. onCreate runs a startup sequence and logs the elapsed time after
 * each step. It sets up features chosen by StartupConfig, optional payment and analytics classes
 * loaded by reflection, and a hash of the signing certificate passed to native code. The lifecycle
 * callbacks forward to WXAPI, AppActivityManager, SDKController and other managers. Static entry
 * points depend on mActivity from the constructor and on mInstance and m_handler from onCreate, so
 * they must not run before those are set. Web dialogs and the accelerometer and shake resume step
 * go through m_handler.
 */
package com.misarel.happyfish;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.misarel.happyfish.Zhima.ZhimaCertificationController;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.jira.JiraManager;
import com.misarel.happyfish.net.NetworkUtils;
import com.misarel.happyfish.notification.LocalNotificationManager;
import com.misarel.happyfish.notification.PushNotificationUtils;
import com.misarel.happyfish.notification.RemoteNotificationServiceManager;
import com.misarel.happyfish.obbUpdate.ObbUpdateHelper;
import com.misarel.happyfish.permission.HeExPermissionMgr;
import com.misarel.happyfish.permission.HePermissionManager;
import com.misarel.happyfish.sdk.SDKController;
import com.misarel.happyfish.shake.ShakeAPI;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.happyfish.utils.ProgressUtil;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.NotchInfo;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Wraps a MainActivity rather than being the Android activity itself; every Context, intent and
 * UI-thread call goes through mContext or mActivity.
 */
public class ApplicationActivity extends Cocos2dxActivity  {
    public static final String TAG = "ApplicationActivity";

    /**
     * Stays null until initWebViewHandler runs in onCreate. The show*View methods dereference it,
     * and resumeGame skips its polling while it is null.
     */
    private Handler m_handler = null;
    /**
     * Set in onPause and cleared in resumeGame; onWindowFocusChanged uses it to decide whether
     * regaining focus must resume the game.
     */
    private boolean isBackground = false;
    private boolean isFirstOnResume = true;
    /**
     * Only setIsRunning writes this flag; onPause sets it false. The resume polling in resumeGame
     * waits until some caller sets it true again.
     */
    private static boolean isRunning = false;
    /**
     * Assigned in onCreate, while mActivity below is assigned in the constructor; the static
     * helpers use both, so they work only after onCreate.
     */
    private static ApplicationActivity mInstance = null;
    public static MainActivity mActivity = null;
    public MainActivity mContext = null;
    private AnnouncementDialog announcementDialog;
    private com.misarel.happyfish.faq.FaqDialog faqDialog;
    /**
     * True while the window lacks focus; onResume then leaves resumeGame to onWindowFocusChanged.
     */
    private boolean loseFocus = false;

    /**
     * The single Toast that changeToast reuses, so repeated calls replace the text instead of
     * stacking toasts.
     */
    static private Toast toast = null;
    /**
     * A sentinel returned by getUserLevel until the first GL-thread refresh has stored a real
     * level.
     */
    static private int userLevel = -100;
    /**
     * Message codes handled by the Handler built in initWebViewHandler; the show*View methods post
     * these codes.
     */
    public static final int SHOW_AD_VIEW = 1234;
    public static final int SHOW_FAQ_VIEW = 1235;
    public static final int SHOW_WEB_VIEW = 1236;

    private static native void onGLThreadSchedule(Runnable command);
    public static native void quitGame();

    /**
     * Records the host activity in both the instance and the static field, then sets up local
     * notifications so they are ready before onCreate and onResume call into them.
     */
    public ApplicationActivity(MainActivity activity) {
        super(activity);
        mContext = activity;
        mActivity = activity;

        LocalNotificationManager.getInstance().init(mContext);
    }

    public Handler getHandler() {
        return m_handler;
    }

    /**
     * Both queueEventOnGLThread overloads route through runOnGLThread, so queued events and direct
     * GL posts take the same path.
     */
    @Override
    public void queueEventOnGLThread(Runnable command)
    {
        runOnGLThread(command);
    }

    @Override
    public void queueEventOnGLThread(Runnable command, int delayMillis)
    {
        runOnGLThread(command, delayMillis);
    }

    @Override
    public void runOnGLThread(Runnable command)
    {
        super.runOnGLThread(command);
    }

    /**
     * Shared between the polling thread in resumeGame and the runnables it posts to the handler.
     * Set false when a resume starts and true once onResumeGameFinish has been triggered, which
     * ends the loop.
     */
    boolean rusumeThreadStop = false;

    /**
     * Startup order matters here. mInstance is set first so the static helpers can reach this
     * object. The handler is built before any show*View message can arrive. The OBB path is handed
     * to native code before init(). The "Start N cost" lines log the milliseconds elapsed since
     * start, to show where startup time goes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Log.d(TAG, "onCreate");

      // App-load progress markers go out to DC as 90 here, 95 at the end of onCreate and 96 on the
      // first onResume.
      DCProcessor.postAppLoadStepToDC(90);

        long start = System.currentTimeMillis();

      // When OBB expansion files are enabled, the file handle is opened and the native side gets
      // the OBB directory before init() runs.
      if(MetaInfo.isObbEnable()) {
          FileUtils.initObbFileHandle();
          Cocos2dxHelper.nativeSetObbPath(ObbUpdateHelper.getInstance().getObbFilesPath());
      }

        init();
        LogUtils.log("game start!!");
        NotchInfo.updateNotchRectToGame();
        LogUtils.log("Start 1 cost:" + (System.currentTimeMillis() - start) + "ms");
        initWebViewHandler();
        LogUtils.log("MetaInfo init language ...");
        com.misarel.poseidon.MetaInfo.initLanguageFirst();
        LogUtils.log("Start 2 cost:" + (System.currentTimeMillis() - start) + "ms");
        System.out.println("StartupConfig.isJiraEnabled()=" + StartupConfig.isJiraEnabled());
        if (StartupConfig.isJiraEnabled()) {
            System.out.println("isJiraTrue");
            JiraManager.initJiraParams();
        }
        LogUtils.log("Start 3 cost:" + (System.currentTimeMillis() - start) + "ms");
        // Sends the proxy host and port from HttpUtils to native code when the proxy is enabled in
        // StartupConfig.
        if (StartupConfig.isProxyEnabled()) {
            com.misarel.poseidon.HttpUtils.nativeSetProxy(HttpUtils.getProxyHost(), HttpUtils.getProxyPort());
        }

        if (StartupConfig.isDCEnabled()) {
            LogUtils.log("start DC!!");
            // The MAC address from MetaInfo is passed as the device identifier, with the host, app
            // id, key and send interval taken from StartupConfig.
            DCProcessor.startService(StartupConfig.getDCServerHost(), StartupConfig.getAppID(), StartupConfig.getAppKey(), MetaInfo.getMacAddress(), StartupConfig.getDCSendInterval());
        }
        LogUtils.log("Start 5 cost:" + (System.currentTimeMillis() - start) + "ms");

        if (StartupConfig.isRemoteNotificationEnabled()) {
            RemoteNotificationServiceManager.startService();
        }
        LogUtils.log("Start 6 cost:" + (System.currentTimeMillis() - start) + "ms");
        // The helper class is looked up by name, so a build without it throws
        // ClassNotFoundException, which is printed and skipped. A null receiver is used because
        // init is called as a static method.
        try {
            Class<?> classType = Class.forName("com.misarel.happyfish.apkUpdate.ApkUpdateHelper");

            Method m = classType.getMethod("init", android.content.Context.class);

            m.invoke(null, mContext);

        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.log("Start 7 cost:" + (System.currentTimeMillis() - start) + "ms");
        WXAPI.getInstance().onCreate(mContext);
        LogUtils.log("Start 8 cost:" + (System.currentTimeMillis() - start) + "ms");
        SDKController.getIntance().onCreate(mContext);
        LogUtils.log("Start 9 cost:" + (System.currentTimeMillis() - start) + "ms");
        AppActivityManager.getInstance().onCreate(mContext);

        LogUtils.log("Start 10 cost:" + (System.currentTimeMillis() - start) + "ms");
        ZhimaCertificationController.getInstance().init(mContext);

        LogUtils.log("Start 11 cost:" + (System.currentTimeMillis() - start) + "ms");
        //Pay
        OfferwallManager.getInstance().initWhenApplicationActivity(mContext);

        LogUtils.log("Start 12 cost:" + (System.currentTimeMillis() - start) + "ms");
        IPayManagerProxy.getInstance().init(mContext);

        LogUtils.log("Start 13 cost:" + (System.currentTimeMillis() - start) + "ms");

        // Must run after the native library is usable, because checkCert ends in a native call.
        checkCert();

        LogUtils.log("Start 14 cost:" + (System.currentTimeMillis() - start) + "ms");
        // about google pay should init in global
        if(!isUseCnLanguange() && !StartupConfig.isSDKMiOverseasEnabled())
        {
            LogUtils.log("FirebaseAnalyticsCtl init start");
            //firebase analytics init
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.firebase.FirebaseAnalyticsCtl");
                Method m_get_instance = classType.getMethod("getInstance");
                Object obj = m_get_instance.invoke(null);
                Method m_init = classType.getMethod("init", android.app.Activity.class);
                m_init.invoke(obj, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.log("iab v3 init start");
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.iabutils.IabJNIHelper");
                Method method = classType.getMethod("getInstance");
                Object obj = method.invoke(null);
                Method method2 = classType.getMethod("initialize", android.app.Activity.class);
                method2.invoke(obj, mContext);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.log("iabv3 init finish");
        }
        LogUtils.log("Start 15 cost:" + (System.currentTimeMillis() - start) + "ms");
        // Mi overseas payment takes the place of the Google billing block above; the two
        // conditions never hold at the same time.
        if (StartupConfig.isSDKMiOverseasEnabled())
        {
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.payment.MiOverseasPayController");
                Method method = classType.getMethod("getInstance");
                Object obj = method.invoke(null);
                Method method2 = classType.getMethod("initialize", android.app.Activity.class);
                method2.invoke(obj, mContext);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.log("mi overseas init finish");
        }
        LogUtils.log("Start 16 cost:" + (System.currentTimeMillis() - start) + "ms");
        try {
            LogUtils.log("try init UserConvertToCNHelper");
            Class<?> classType = Class.forName("com.misarel.happyfish.userConvertToCN.UserConvertToCNHelper");
            Method method = classType.getMethod("initWithActivity", android.app.Activity.class);
            // The class object is passed as the receiver, which reflection ignores for a static
            // method.
            method.invoke(classType, mContext);
            LogUtils.log("init UserConvertToCNHelper over");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.log("Start 17 cost:" + (System.currentTimeMillis() - start) + "ms");
        try {
            Class<?> classType = Class.forName("com.misarel.happyfish.analysis.AppsflyerCtl");
            Method m_get_instance = classType.getMethod("getInstance");
            Object obj = m_get_instance.invoke(null);
            Method m_init = classType.getMethod("init", android.app.Activity.class);

            m_init.invoke(obj, mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.log("Start 18 cost:" + (System.currentTimeMillis() - start) + "ms");

      DCProcessor.postAppLoadStepToDC(95);
        // Runs after the 95 marker, as the last startup step.
        PushNotificationUtils.sendDC(mContext);
    }

    static private native void nativeCheckCert(String str);

    /**
     * Takes the first signing certificate of this package, hashes its bytes with SHA-1 and passes
     * the lowercase hex digest (40 characters) to native code. If the package lookup or the digest
     * algorithm fails, the error is printed and the native check is not called.
     */
    private void checkCert()
    {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature se = pi.signatures[0];

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(se.toByteArray(), 0, se.toByteArray().length);

            nativeCheckCert(convertToHex(md.digest()));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only WXAPI and AppActivityManager see new intents; onResume reads the stored intent of the
     * host activity for Zhima, not this one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        WXAPI.getInstance().onNewIntent(intent);
        AppActivityManager.getInstance().onNewIntent(intent);
    }

    /**
     * Writes each byte as two lowercase hex digits, high half first. For the byte 0xA5 (-91), the
     * int is sign-extended to 0xFFFFFFA5; >>> 4 and the 0x0F mask give 10, so 'a'. Then b & 0x0F
     * gives 5, so '5', and the result is "a5". The do-while runs exactly twice per byte, because
     * two_halfs moves from 0 to 1 and the second test fails.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    /**
     * Every result goes to all four handlers in turn after the base class; each one must ignore
     * request codes it does not own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);

        WXAPI.getInstance().onActivityResult(requestCode, resultCode, data);
        AppActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
        SDKController.getIntance().onActivityResult(requestCode, resultCode, data);
        HeExPermissionMgr.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        WXAPI.getInstance().onPayStart(mContext);
        AppActivityManager.getInstance().onStart(mContext);
    }

    /**
     * Dialogs are closed only if showing, DC is paused, and isRunning and isBackground are set so
     * that the next resume polls for the game again. Shake detection stays off until
     * onResumeGameFinish turns it back on.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause begin");
        super.onPause();
        onAnnouncementClose(true);
        onFaqClose(true);
        if(StartupConfig.isDCEnabled()) {
            LogUtils.log("pause DC!!");
            DCProcessor.pause();
        }
        setIsRunning(false);
        isBackground = true;
        ShakeAPI.disable();
        AppActivityManager.getInstance().onPause(mContext);
        SDKController.getIntance().onPause(mContext);
        Log.d(TAG, "onPause end");
    }

    /**
     * Covers a resume that onResume skipped while focus was lost. For example, if something held
     * focus during onResume, loseFocus was true and resumeGame did not run; when focus returns,
     * isBackground is still true, so the game resumes here. If onResume already resumed,
     * isBackground is false and nothing repeats.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            if(isBackground) {
                resumeGame();
            }
            loseFocus = false;
        } else {
            loseFocus = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        LocalNotificationManager.getInstance().onResume();
        super.onResume();

        // Turns the accelerometer off until the resume polling finishes and onResumeGameFinish
        // enables it again.
        Cocos2dxHelper.checkDisableAccelerometer();

        if (!loseFocus) {
            resumeGame();
        }

        // Same condition as the billing setup in onCreate, so onResume is sent only to a helper
        // that was initialized.
        if(!isUseCnLanguange() && !StartupConfig.isSDKMiOverseasEnabled()) {
            LogUtils.log("iabv3 mhelper queryPurchasesAsync");
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.iabutils.IabJNIHelper");
                Method method = classType.getMethod("onResume");
                method.invoke(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Posts a daily-active-user event to DC on every resume, not only the first one.
        DCProcessor.postDAUToDC();
        AppActivityManager.getInstance().onResume(mContext);
        com.misarel.happyfish.views.AgreementDialogHelper.onActivityResume(mContext);
        SDKController.getIntance().onResume(mContext);
        // Passes the current intent of the host activity on every resume, so a stored Zhima
        // callback intent is checked again each time.
        ZhimaCertificationController.getInstance().handleZhimaCertificationCall(mContext.getIntent());

        // Only the first resume after creation forces a frame to draw and sends load step 96.
        if (isFirstOnResume)
        {
            isFirstOnResume = false;

            requestDrawFrame();

          DCProcessor.postAppLoadStepToDC(96);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onKeyDownStatic(keyCode,event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when AppActivityManager consumes the key; otherwise onKeyDown falls back
     * to the base handling.
     */
    public static boolean onKeyDownStatic(int keyCode, KeyEvent event) {
        LogUtils.log("ApplicationActivity.onKeyDownStatic");
        if(AppActivityManager.getInstance().onKeyDown(keyCode, event)) {
            return true;
        }
        return false;
    }

    /**
     * Resumes DC, then starts a thread that every 100 ms posts a check to the handler's thread.
     * The first check that sees isRunning true sets rusumeThreadStop and calls onResumeGameFinish;
     * that ends the loop. For example, if isRunning turns true 350 ms later, about four checks are
     * posted and the first one run after that point finishes the resume. Checks still queued after
     * it see the flag and do nothing. With no handler yet, no polling happens.
     */
    private void resumeGame() {
        if(StartupConfig.isDCEnabled()) {
            LogUtils.log("resume DC!!");
            DCProcessor.resume();
        }
        rusumeThreadStop = false;
        new Thread(new Runnable() {
            public void run() {
                Handler handler = getHandler();

                if (handler != null) {
                    while (!rusumeThreadStop) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (isRunning && !rusumeThreadStop) {
                                    rusumeThreadStop = true;
                                    onResumeGameFinish();
                                }
                            }
                        });

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            LogUtils.e("sleep failed !", e);
                        }
                    }
                }
            }
        }).start();
        isBackground = false;
    }

    /**
     * The only writer of isRunning; resumeGame cannot finish until some caller passes true here
     * after onPause has set false.
     */
    public static void setIsRunning(boolean running) {
        isRunning = running;
    }

    /**
     * Undoes the accelerometer and shake disabling done in onResume and onPause. Exceptions are
     * printed so they do not escape onto the handler thread.
     */
    private void onResumeGameFinish() {
        try {

            Cocos2dxHelper.checkEnableAccelerometer();
            ShakeAPI.enable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalNotificationManager.getInstance().onStop();
        AppActivityManager.getInstance().onStop(mContext);
    }

    /**
     * Ends the billing connection under the same conditions that opened it in onCreate: Google
     * billing when no Chinese-channel SDK is enabled, or Mi overseas otherwise.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");


        if(!isUseCnLanguange() && !StartupConfig.isSDKMiOverseasEnabled()) {
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.iabutils.IabJNIHelper");
                Method method = classType.getMethod("getInstance");
                Object obj = method.invoke(null);

                Method method2 = classType.getMethod("endConnection");
                method2.invoke(obj);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKMiOverseasEnabled())
        {
            try {
                Class<?> classType = Class.forName("com.misarel.happyfish.payment.MiOverseasPayController");
                Method method = classType.getMethod("getInstance");
                Object obj = method.invoke(null);

                Method method2 = classType.getMethod("endConnection");
                method2.invoke(obj);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        SDKController.getIntance().onDestroy(mContext);
        AppActivityManager.getInstance().onDestroy(mContext);
    }

    // announcement webview
    public static boolean isAnnouncementViewRunning() {
        return AnnouncementDialog.isRunning();
    }

    /**
     * Moves to the UI thread and posts a SHOW_AD_VIEW message with the URL as obj; handleMessage
     * turns obj back into a string with toString. Needs mActivity, mInstance and its handler to be
     * set.
     */
    public static void showAnnouncementView( final String url) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what = SHOW_AD_VIEW;
                msg.obj = url;// push url
                mInstance.getHandler().sendMessage(msg);
            }
        });
    }

    /**
     * Same path as showAnnouncementView, with SHOW_FAQ_VIEW.
     */
    public static void showFaqView( final String url) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what = SHOW_FAQ_VIEW;
                msg.obj = url;// push url
                mInstance.getHandler().sendMessage(msg);
            }
        });
    }


    /**
     * Same path, with SHOW_WEB_VIEW; it reuses the FAQ dialog with its FAQ controls hidden.
     */
    public static void showWebView( final String url) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Message msg = new Message();
                msg.what = SHOW_WEB_VIEW;
                msg.obj = url;// push url
                mInstance.getHandler().sendMessage(msg);
            }
        });
    }

    public static void closeAnnouncementView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInstance.onAnnouncementClose(false);
            }
        });
    }
    /**
     * With onlyIfShowing true (from onPause) a dialog that is not showing keeps its reference.
     * With false (from closeAnnouncementView or before a new one is shown) any existing dialog is
     * dismissed and cleared.
     */
    private void onAnnouncementClose(boolean onlyIfShowing) {
        if (announcementDialog != null && (!onlyIfShowing || announcementDialog.isShowing())) {
            announcementDialog.dismiss();
            announcementDialog = null;
        }
    }

    public static void closeFaqView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInstance.onFaqClose(false);
            }
        });
    }

    /**
     * Same rule as onAnnouncementClose, applied to the shared faqDialog field that both the FAQ
     * and web views use.
     */
    private void onFaqClose(boolean onlyIfShowing) {
        if (faqDialog != null && (!onlyIfShowing || faqDialog.isShowing())) {
            faqDialog.dismiss();
            faqDialog = null;
        }
    }

    public static void onGLUpdate(){
        AppActivityManager.getInstance().onUpdate();
    }

    private void initWebViewHandler() {
        // The no-argument Handler binds to the looper of the thread running onCreate. Every
        // show*View message is therefore handled there, after the UI-thread hop.
        m_handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // An announcement replaces any previous one, so at most one announcement
                    // dialog exists at a time.
                    case SHOW_AD_VIEW: {
                        onAnnouncementClose(false);
                        announcementDialog = new AnnouncementDialog(mContext, msg.obj.toString());
                        announcementDialog.show();
                        break;
                    } case SHOW_FAQ_VIEW: {
                        onFaqClose(false);
                        faqDialog = new com.misarel.happyfish.faq.FaqDialog(mContext, msg.obj.toString());
                        faqDialog.show();
                        break;
                    } case SHOW_WEB_VIEW: {
                        onFaqClose(false);
                        faqDialog = new com.misarel.happyfish.faq.FaqDialog(mContext, msg.obj.toString());
                        faqDialog.show();
                        faqDialog.hideFaqStuff();
                        break;
                    }
                    default:
                        Log.w(TAG, "unknown msg's what:" + msg);
                }
            }
        };
    }

    public static int getWebViewWidth(){
        return AnnouncementDialog.getWidth();
    }

    /**
     * Payment starts on the UI thread with the product id and index passed through unchanged.
     */
    public static void buyItemFormShop(final String productId, final String productIndex) {
        LogUtils.log("buyItemFormShop productId:" + productId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPayManagerProxy.getInstance().pay(productId,productIndex);
            }
        });
    }

    /**
     * Unlike buyItemFormShop, this runs on the calling thread.
     */
    public static void CallOfferWall(final String productId) {
        LogUtils.log("metaps CallOfferWall productId:" + productId);
        OfferwallManager.getInstance().callOfferwall(productId);
    }

    /**
     * The offerwall gets the user id on the calling thread, the payment proxy on the UI thread;
     * productId is not used here.
     */
    public static void initOfferWallWithUserId(final String productId, final String userId)
    {
        OfferwallManager.getInstance().initWithUserId(userId);
        LogUtils.log("initOfferWallWithUserId userId:" + userId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPayManagerProxy.getInstance().initWithUserId(userId);
            }
        });
    }

    /**
     * The rfc822 type limits the chooser to mail apps. The subject is empty, and failures such as
     * having no handler app are printed.
     */
    public static void shareByEmail(String text) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            // 主题
            email.putExtra(Intent.EXTRA_SUBJECT, "");
            email.setType("message/rfc822");
            // 邮件正文
            email.putExtra(Intent.EXTRA_TEXT, text);
            mActivity.startActivity(Intent.createChooser(email, "Send Mail"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one default-category activity can handle an empty smsto: URI; the
     * list is only counted.
     */
    public static boolean isSMSEnable() {
        LogUtils.log("isSMSEnable");
        Uri smsToUri = Uri.parse("smsto:");// 设置Uri
        // 调用短信系统的发送短信功能
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        List<ResolveInfo> acts = mActivity.getPackageManager()
                .queryIntentActivities(sendIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        if (acts.size() > 0) {
            LogUtils.log("isSMSEnable true");
            return true;
        } else {
            LogUtils.log("isSMSEnable false");
            return false;
        }
    }

    /**
     * Puts the text in the sms_body extra of an empty smsto: intent; failures are printed.
     */
    public static void shareBySMS(String text) {
        try {
            Uri smsToUri = Uri.parse("smsto:");// 设置Uri

            // 调用短信系统的发送短信功能
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);

            sendIntent.putExtra("sms_body", text);

            mActivity.startActivity(Intent.createChooser(sendIntent, "Send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Mi overseas build opens the mimarket store page; the return keeps the market intent from
     * also starting. Other builds open the market page for this package. Both go through a
     * chooser, and errors are printed.
     */
    public static void goToRate()
    {
        try {
            if(StartupConfig.isSDKMiOverseasEnabled()){
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mimarket://details?id=" + mActivity.getPackageName()));
                mActivity.startActivity(Intent.createChooser(intent, "Open"));
                return ;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mActivity.getPackageName()));
            mActivity.startActivity(Intent.createChooser(intent, "Open"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void willQuitGame(final int flag)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivityManager.getInstance().willQuitGame(flag);
            }
        });
    }

    /**
     * Creates a new short toast on each call; see changeToast for the reusing version.
     */
    public static void showToast(final String text)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT ).show();
            }
        });
    }

    /**
     * The first call creates and stores the toast; later calls change its text and show it again,
     * so rapid updates replace each other.
     */
    public static void changeToast(final String text)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ApplicationActivity.toast == null) {
                    ApplicationActivity.toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT );
                    ApplicationActivity.toast.show();
                } else {
                    ApplicationActivity.toast.setText(text);
                    ApplicationActivity.toast.setDuration(Toast.LENGTH_SHORT);
                    ApplicationActivity.toast.show();
                }
            }
        });
    }

    /**
     * Unlike goToRate, this uses no chooser and no try block; it returns silently when mActivity
     * is null.
     */
    public static void showGoogleMarket() {
        if(mActivity == null)
            return;

        Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(intent);
    }

    /**
     * True when any channel SDK flag listed is enabled. onCreate, onResume and onDestroy use it to
     * skip Firebase and Google billing.
     */
    public static boolean isUseCnLanguange()
    {
        return StartupConfig.isSDKCNEnabled() || StartupConfig.isSDK360Enabled() || StartupConfig.isSDK91Enabled() || StartupConfig.isSDKxiaomiEnabled() ||
                StartupConfig.isSDKBaiDuEnabled() || StartupConfig.isSDKUCEnabled() || StartupConfig.isSDKWanDouJiaEnabled() || StartupConfig.isSDKCMMMEnabled() || StartupConfig.isSDKCMGAMEEnabled()
                || StartupConfig.isSDKMOTUEnabled() || StartupConfig.isSDKSamsungEnabled() || StartupConfig.isSDKUnipayEnabled() || StartupConfig.isSDKOppoEnabled() || StartupConfig.isSDKGioneeEnabled()
                || StartupConfig.isSDKLenovoEnabled() || StartupConfig.isSDKEOEEnabled() || StartupConfig.isSDKAppChinaEnabled() || StartupConfig.isSDKBBKEnabled() || StartupConfig.isSDKGFanEnabled()|| StartupConfig.isSDKHLGEnabled()
                || StartupConfig.isSDKNDuoAEnabled()|| StartupConfig.isSDKJinShanEnabled()|| StartupConfig.isSDKEGameEnabled()|| StartupConfig.isSDKGooglePlayCNEnabled()|| StartupConfig.isSDKAliEnabled()|| StartupConfig.isSDKHuaweiEnabled()|| StartupConfig.isSDKAZEnabled()|| StartupConfig.isSDKCoolpadEnabled()|| StartupConfig.isSDKYYEnabled()|| StartupConfig.isSDKPPEnabled()
                || StartupConfig.isSDKTencentEnabled()|| StartupConfig.isSDKTencentJingpinEnabled() || StartupConfig.isSDKMeiZuEnabled()|| StartupConfig.isSDKTikTokEnabled() || StartupConfig.isSDKHonorEnabled() || StartupConfig.isSDKBilibiliEnabled();
    }

    //等待对话框
    private ProgressDialog mProgressDialog = null;

    /**
     * The outer check avoids posting when a dialog already exists. The inner check on the UI
     * thread stops two queued calls from creating two dialogs. The dialog cannot be cancelled, so
     * only dismissWaitingDlg removes it.
     */
    private static void showWaitingDlg() {
        if(mInstance != null && mInstance.mProgressDialog == null) {
            mInstance.mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInstance.mProgressDialog != null) return;
                    mInstance.mProgressDialog = ProgressUtil.show(mInstance.mContext, "", "");
                    if (mInstance.mProgressDialog != null) {
                        mInstance.mProgressDialog.setCancelable(false);
                    }
                }
            });
        }
    }

    private static native void refreshUserDataLevel();
    private static native int getUserDataLevel();

    /**
     * Clears the field on the UI thread; the inner null check makes a second queued dismiss do
     * nothing.
     */
    public static void dismissWaitingDlg() {
        if(mActivity != null && mInstance.mProgressDialog != null) {
            mInstance.mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInstance.mProgressDialog == null) return;
                    mInstance.mProgressDialog.dismiss();
                    mInstance.mProgressDialog = null;
                }
            });
        }
    }

    private static boolean isWifi() {
        return NetworkUtils.isWifi();
    }

    public static boolean isNetworkConnected() {
        return NetworkUtils.isConnected();
    }

    /**
     * Returns at once with the value stored by the previous refresh, because the refresh only runs
     * later on the GL thread. The first call therefore returns -100, and a later call sees the
     * level fetched by the earlier one.
     */
    public static int getUserLevel() {
        if(mInstance != null) {
            mInstance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    refreshUserDataLevel();
                    userLevel = getUserDataLevel();
                }
            });
        }
        return userLevel;
    }

    /**
     * Starts an implicit intent for the given action; a missing handler is printed, not thrown.
     */
    public static void startCustomActivity(String action) {
        Intent intent = new Intent(action);

        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true after forwarding, so the base class never handles the back key itself.
     */
    @Override
    public boolean onBackPressed() {
        AppActivityManager.getInstance().onBackPressed();
        return true;
    }

    /**
     * Every permission result goes straight to HePermissionManager.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
