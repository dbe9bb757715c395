/*
 * Bridges the app's Activity, the download machinery and native code through static state: the
 * current Activity and an "apkDownload" folder under the external files dir. It reads installed
 * version codes, lists and deletes downloaded APKs, starts downloads, opens the package installer
 * through a FileProvider and sends the user to the home screen. It also forwards each download
 * result to native code on the GL thread. initWithActivity must run first, because it sets both
 * this class's path and DownloadHelper's.
 */
package com.misarel.happyfish.userConvertToCN;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.misarel.happyfish.MainActivity;
import com.misarel.poseidon.MetaInfo;

import java.io.File;

public class UserConvertToCNHelper {
    private static String TAG = "UserConvertToCNHelper";
    private static Activity m_activity = null;
    private static String downloadPath;

    public static void initWithActivity(Activity activity) {
        setActivity(activity);
        downloadPath = MetaInfo.getExternalFilesDir() + "/apkDownload";
        DownloadHelper.setDownloadPath(downloadPath);
        Log.d(TAG,"downloadPath="+downloadPath);
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }

    /**
     * Returns 0 when no activity is set, the package is not installed, or no info comes back.
     * Otherwise it returns the int versionCode field.
     */
    public static int getInstalledApkVersionCode(String packageName) {
        int versionCode = 0;
        Activity tempActivity = m_activity;
        if(tempActivity != null){
            PackageManager packageManager = tempActivity.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionCode = (packageInfo != null ? packageInfo.versionCode : 0);
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = 0;
            }
        }

        Log.d(TAG,String.format("getInstalledApkVersionCode():hasActivity=%b,pkgName=%s,versionCode=%d",(m_activity!=null),packageName,versionCode));

        return versionCode;
    }

    public static String getDownloadPath(){
        return downloadPath;
    }

    /**
     * Returns names joined with "|", e.g. "a.apk|b.apk", or "" when there are none. The folder is
     * created if it is absent.
     */
    public static String getApksInDownloadDir() {
        Log.d(TAG,"getApksInDownloadDir,downloadPath="+downloadPath);
        return FileHelper.getSuffixFilesInDir(downloadPath,".apk");
    }

    /**
     * The name is resolved inside the download folder. The result is false when the file is
     * missing or cannot be deleted.
     */
    public static boolean  deleteFileInDownloadDir(String name) {
        String filePath = downloadPath + "/" + name;
        File file = new File(filePath);
        boolean result = file.delete();
        return result;
    }

    public static void download(String downloadUrl,String saveName){
        DownloadHelper.download(downloadUrl,saveName);
    }

    /**
     * Only the file's existence is checked before launching. The content URI authority is the
     * package name plus ".provider", which must match a FileProvider in the manifest, and the read
     * grant lets the installer open it. startActivity runs on the UI thread, and its exceptions
     * are printed and swallowed.
     */
    public static void tryInstallApk(String filePath) {
        Log.d(TAG,"tryInstallApk,filePath="+filePath+",filePath="+filePath);
        final File file = new File(filePath);
        if(!file.exists()) {
            Log.d(TAG,"tryInstallApk, file is not exist, filePath="+filePath);
            return;
        }
        Log.d(TAG,"tryInstallApk,start install! ,filePath="+filePath);
        final Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", file),"application/vnd.android.package-archive");
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Launches the home screen from the UI thread, which moves this app to the background.
     */
    public static void returnAndroidHome() {
        Log.d(TAG,"returnAndroidHome");

        final Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_activity.startActivity(home);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the download worker thread. The local copy keeps the checked activity and the
     * one used identical even if setActivity runs meanwhile. With no activity the result is
     * dropped, and the cast requires the activity to be a MainActivity.
     */
    public static void onDownloadEnd(final boolean succ,final String filePath) {
        Log.d(TAG,"onDownloadEnd,succ="+succ+",filePath="+filePath);
        Activity tempActivity = m_activity;
        if(tempActivity == null) {
            return;
        }
        ((MainActivity)tempActivity).queueEventOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeOnDownloadEnd(succ,filePath);
            }
        });
    }
    private static native void nativeOnDownloadEnd(boolean succ,String filePath);

}
