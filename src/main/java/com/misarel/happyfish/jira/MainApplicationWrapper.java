/*
 * Holds the app-wide startup logic and the static state other classes read: the Application, its
 * Context and a start Intent. MainApplication drives it through two calls. attachBaseContext loads
 * startup and resource-location config. onCreate runs only in the main process, the one named
 * after the package, where it initializes metadata, HTTP and lifecycle tracking and posts install
 * and load-step events. initAfterAgreePolicy is a separate entry point that reflectively starts
 * each SDK enabled in StartupConfig, then the payment proxy. Static helpers store a referrer
 * string, wipe local data, and exit or schedule a restart.
 */
package com.misarel.happyfish.jira;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.IPayManagerProxy;
import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.config.ResLocCommonConfig;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.HttpUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.PerformanceLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

public class MainApplicationWrapper {
    private static final String TAG = MainApplicationWrapper.class.getSimpleName();
    /**
     * Assigned in attachBaseContext and again in onCreate, and null before that. It is static so
     * static helpers such as getReferrerValue and rebootApp can reach it.
     */
    public static Context context;
    /**
     * Set by the constructor. initAfterAgreePolicy and clearUserData read it, so a wrapper must be
     * constructed first.
     */
    public static Application application;
    private static final String PREF_KEY = "com.misarel.happyfish.ReferrerReciever";
    private static final String REFERRER_KEY = "refferrer";
    /**
     * Plain static holder. getStartIntent returns null until setStartIntent is called.
     */
    private static Intent startIntent;

    public static Intent getStartIntent() {
        Log.d(TAG, TAG + " getStartIntent:" + (startIntent == null ? "null" : startIntent.toString()));
        return startIntent;
    }

    public static void setStartIntent(Intent aStartIntent) {
        startIntent = aStartIntent;
        Log.d(TAG, TAG + " setStartIntent:" + (startIntent == null ? "null" : startIntent.toString()));
    }

    public MainApplicationWrapper(Application app) {
        application = app;
    }

    public void attachBaseContext(Context base) {
        Log.d(TAG, ">>>>>MainApplicationWrapper attachBaseContext() start");
        long t0 = System.currentTimeMillis();
        // Config is initialized first from the base context, so its flags and URLs are ready for
        // later callers such as initAfterAgreePolicy and SendCrashAsyncTask.
        StartupConfig.init(base);
        ResLocCommonConfig.init(base);
        long t1 = System.currentTimeMillis();
        Log.d(TAG, TAG + " StartupConfig init 1...");
        // This works here because MainApplication has already run super.attachBaseContext, which
        // gives the Application its base.
        context = application.getApplicationContext();
        Log.d(TAG, ">>>>>MainApplicationWrapper attachBaseContext() context:" + (context == null ? "null" : context.toString()));
        Log.d(TAG, String.format("cpu:%s, SDK_INT:%d", android.os.Build.CPU_ABI, android.os.Build.VERSION.SDK_INT));
        Log.d(TAG, ">>>>>MainApplicationWrapper attachBaseContext() end");
        long t2 = System.currentTimeMillis();
        // t1 - t0 covers only the two config inits, while t2 - t0 also includes the logging.
        PerformanceLogger.logPerf("attachBaseContext total=" + (t2 - t0) + "ms"
                + " startupConfigInit=" + (t1 - t0)
                + " thread=" + Thread.currentThread().getName());
        PerformanceLogger.logMemMilestone("attachBaseContextEnd");
    }

    public void onCreate() {
        long t0 = System.currentTimeMillis();
        // Android can start several processes for one app, and each one runs this onCreate. The
        // process name decides whether main-process setup happens.
        String currentProcessName = MainApplicationWrapper.getCurrentProcessNameByFile(application);
        long t1 = System.currentTimeMillis();
        String packageName = application.getPackageName();
        // A null name or any name other than the package name skips setup and is only logged.
        if (currentProcessName != null && currentProcessName.equals(packageName)) {
            // package process create
            Log.d(TAG, "package process create");
            Log.d(TAG, ">>>>>MainApplicationWrapper onCreate() ");
            context = application.getApplicationContext();
            Log.d(TAG, ">>>>>MainApplicationWrapper onCreate() context:" + (context == null ? "null" : context.toString()));
            Log.d(TAG, TAG + " MetaInfo init...1");
            long t2 = System.currentTimeMillis();
            MetaInfo.init(context);
            long t3 = System.currentTimeMillis();
            Log.d(TAG, TAG + " MetaInfo init...2");
            HttpUtils.init();
            long t4 = System.currentTimeMillis();
            // first_open is posted only when MetaInfo reports a fresh install. Load steps 1 and 10
            // bracket the lifecycle tracking call.
            if (MetaInfo.isNewInstalled()) {
                DCProcessor.postInstallToDC("first_open", "");
            }
            DCProcessor.postAppLoadStepToDC(1);
            long t41 = System.currentTimeMillis();
            AppLifeTimeMgr.getInstance().onAppLaunch();
            long t5 = System.currentTimeMillis();
            // t6 is read right after t5, so the t6 - t5 figure in the log below measures no work.
            long t6 = System.currentTimeMillis();
            DCProcessor.postAppLoadStepToDC(10);

            long t7 = System.currentTimeMillis();
            PerformanceLogger.logPerf("MainApplicationWrapper.onCreate total=" + (t7 - t0) + "ms"
                    + " getProcessName=" + (t1 - t0)
                    + "ms metaInfoInit=" + (t3 - t2)
                    + "ms httpUtilsInit=" + (t4 - t3)
                    + "ms toStep1=" + (t41 - t4)
                    + "ms appLaunch=" + (t5 - t41)
                    + "ms appsflyer=" + (t6 - t5)
                    + " thread=" + Thread.currentThread().getName());
            PerformanceLogger.logMemMilestone("applicationOnCreateEnd");
        } else {
            // new process create
            Log.d(TAG, "new process create" + ", processName=" + (currentProcessName == null ? null : currentProcessName));
        }
    }

    /**
     * Each block runs only when its StartupConfig flag is set, and it loads its class by name. If
     * the class or method is absent, the exception is caught, its trace printed, and the next
     * block still runs.
     */
    public static void initAfterAgreePolicy() {
        if (StartupConfig.isSDKTikTokEnabled()) {
            try {
                Class sdkClass = Class.forName("com.misarel.happyfish.sdktiktok.SDKTikTokController");
                // The static getInstance supplies the object on which initSdk(Application) is then
                // invoked.
                Method getInstance = sdkClass.getMethod("getInstance");
                Object sdkObj = getInstance.invoke(null);
                Method initSdkM = sdkClass.getMethod("initSdk", Application.class);
                initSdkM.invoke(sdkObj, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKHonorEnabled()) {
            try {
                Class sdkClass = Class.forName("com.misarel.happyfish.sdkhonor.SDKHonorController");
                Method getInstance = sdkClass.getMethod("getInstance");
                Object sdkObj = getInstance.invoke(null);
                Method initSdkM = sdkClass.getMethod("initSdk", Application.class);
                initSdkM.invoke(sdkObj, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKBilibiliEnabled()) {
            try {
                Class sdkClass = Class.forName("com.misarel.happyfish.sdkbilibili.SDKBilibiliController");
                Method getInstance = sdkClass.getMethod("getInstance");
                Object sdkObj = getInstance.invoke(null);
                Method initSdkM = sdkClass.getMethod("initSdk", Application.class);
                initSdkM.invoke(sdkObj, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDK360Enabled()) {
            try {
                // This block calls a static initInApplication directly instead of going through a
                // getInstance object.
                Class mxClass = Class.forName("com.qihoo.gamecenter.sdk.matrix.Matrix");
                Method initInAppclicationM = mxClass.getMethod("initInApplication", Application.class);
                initInAppclicationM.invoke(null, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKTencentEnabled()) {
            try {
                Class ysdk = Class.forName("com.tencent.ysdk.api.YSDKApi");
                // The lookup uses Boolean.class, so it matches only a method declared with the
                // boxed Boolean parameter. The true argument is autoboxed by invoke.
                Method mtd = ysdk.getMethod("setSensitivePermissionSwitchStatus", Boolean.class);
                mtd.invoke(null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (StartupConfig.isSDKBBKEnabled()) {
            try {
                Class sdkClass = Class.forName("com.misarel.happyfish.sdkvivo.SDKVivoController");
                Method getInstance = sdkClass.getMethod("getInstance");
                Object sdkObj = getInstance.invoke(null);
                Method initSdkM = sdkClass.getMethod("initSdk", Application.class);
                initSdkM.invoke(sdkObj, application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after all SDK blocks and outside any try, so an exception here reaches the caller.
        IPayManagerProxy.getInstance().initWhenApp(application);
    }

    /**
     * Does nothing while context is null. commit writes synchronously.
     */
    public static void saveReferrerValue(String referrerValue) {
        if (context != null) {
            context.getSharedPreferences(PREF_KEY,
                    Context.MODE_PRIVATE).edit().putString(REFERRER_KEY, referrerValue).commit();
        }
    }

    /**
     * Returns "" before context is set, otherwise the stored referrer, or a fixed default when
     * none is stored.
     */
    public static String getReferrerValue() {
        String referrerValue = "";
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY,
                    Context.MODE_PRIVATE);
            referrerValue = prefs.getString(REFERRER_KEY, "googleplay");
        }
        return referrerValue;
    }

    /**
     * Reads the name from /proc/<pid>/cmdline. trim strips the trailing NUL padding because it
     * drops characters at or below space at both ends. On any failure, including readLine
     * returning null, it returns the package name, which makes onCreate treat the process as the
     * main one.
     */
    private static String getCurrentProcessNameByFile(Context context) {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String processName = reader.readLine().trim();
            reader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return context.getApplicationContext().getPackageName();
        }
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    public void onTerminate() {
    }

    /*清除数据，用于仿真机器*/
    public static void clearUserData() {
        // Goes up one level from the files directory to the "data" directory beside it, and
        // deletes that.
        String userDataPath = application.getFilesDir() + "/../data";
        FileUtils.deleteFile(new File(userDataPath));
        // Resets the IsLastSimAccount flag after the wipe.
        AppLifeTimeMgr.getInstance().setIsLastSimAccount(false);
    }

    public static void quit() {
        // A new Throwable captures the current call stack. Each frame's class, file, line and
        // method are printed to standard output before the exit.
        StackTraceElement[] callstack = new Throwable().getStackTrace();
        if (callstack != null)
            for (int i = 0; i < callstack.length; ++i) {
                System.out.print(callstack[i].getClassName() + "\t");
                System.out.print(callstack[i].getFileName() + "\t");
                System.out.print(callstack[i].getLineNumber() + "\t");
                System.out.println(callstack[i].getMethodName());
                System.out.println("-----------------------------------");
            }
        int myPid = android.os.Process.myPid();
        Log.i(TAG, "exit ..., pid: " + myPid);
        // Ends the whole process with status 0, so no code after a call to quit runs.
        System.exit(0);
    }

    public static void rebootApp() {
        // Needs context to be set. RTC uses wall-clock time and does not wake the device. The
        // restart intent fires about 1000 ms later, after quit has ended this process.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, MainActivity.getRestartIntent()); // 1秒钟后重启应用
        quit();
    }
}
