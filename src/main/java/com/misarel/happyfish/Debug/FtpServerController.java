/*
 * Runs an embedded Apache FtpServer inside the app. It has a single user whose home is fishFtp
 * under the files directory, plus two virtual directories that map the app's data directory and
 * external storage. startFtp and stopFtp switch the server on and off through isFtpServerRunning.
 * The static s_startFtp and s_stopFtp wrappers turn each outcome into a status string. The path
 * map is rebuilt from the current activity on every call.
 */
package com.misarel.happyfish.Debug;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.misarel.happyfish.MainActivity;
import com.misarel.poseidon.MetaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.HeFileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;

public class FtpServerController {
    private static final String TAG = FtpServerController.class.getSimpleName();
    private static FtpServerController _instance;
    /**
     * Used both for the listener and in the address reported by s_startFtp.
     */
    private int defaultPort = 2100;
    private FtpServer server;
    private FtpServerController() {
    }

    public static FtpServerController getInstance() {
        if(_instance == null){
            _instance = new FtpServerController();
        }
        return _instance;
    }

    private java.util.Map<String, String> getVirtualPathMap()
    {
        Activity activity = MainActivity.getCurActivity();
        java.util.Map<String, String> virtualPathMap = new HashMap<>();
        // The key is "/" plus the package name, and it points at the parent of the files
        // directory, which is the app's private data root.
        virtualPathMap.put("/" + activity.getPackageName(), activity.getFilesDir().getParentFile().getAbsolutePath());
        virtualPathMap.put("/storage", Environment.getExternalStorageDirectory().getAbsolutePath());

        Log.d(TAG, "virtualPathMap:" + virtualPathMap);
        return virtualPathMap;
    }

    private boolean isFtpServerRunning = false;

    /**
     * Returns at once if the server is already running, so repeated calls keep the first server.
     */
    private void startFtp() throws FtpException {

        if(isFtpServerRunning){
            return;
        }

        // Throws an unchecked exception below API 24; s_startFtp catches it and reports the
        // message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new RuntimeException("最低支持 Android 7.0 (API 24)");
        }

        Activity activity = MainActivity.getCurActivity();
        java.util.Map<String, String> virtualPathMap = getVirtualPathMap();
        String ftpUserHomePath = activity.getFilesDir().getAbsolutePath() + "/" + "fishFtp";

        // 启动FTP服务
        FtpServerFactory serverFactory = new FtpServerFactory();

        // 添加用户认证信息
        org.apache.ftpserver.usermanager.impl.BaseUser ftpUser = new org.apache.ftpserver.usermanager.impl.BaseUser();
        ftpUser.setName("fish");
        ftpUser.setPassword("FTP_PASSWORD_PLACEHOLDER");
        ftpUser.setHomeDirectory(ftpUserHomePath);

        List<org.apache.ftpserver.ftplet.Authority> authorities = new ArrayList<org.apache.ftpserver.ftplet.Authority>();
        // WritePermission gives the user write access in addition to reading.
        authorities.add(new org.apache.ftpserver.usermanager.impl.WritePermission());
        ftpUser.setAuthorities(authorities);
        org.apache.ftpserver.ftplet.UserManager umanager = serverFactory.getUserManager();
        umanager.save(ftpUser);

        //配置服务监听端口
        ListenerFactory factory = new ListenerFactory();
        factory.setPort(defaultPort);
        serverFactory.addListener("default", factory.createListener());

        HeFileSystemFactory customFileSystemFactory = new HeFileSystemFactory();
        for (java.util.Map.Entry<String, String> entry : virtualPathMap.entrySet()) {
            // Creates an empty directory under the home for each virtual key, such as
            // fishFtp/storage, so the mapped path shows in listings; mkdirs returning false for an
            // existing directory is ignored.
            new File(ftpUserHomePath + entry.getKey()).mkdirs();
            customFileSystemFactory.addVirtualDirectory(entry.getKey(), entry.getValue());
        }
        serverFactory.setFileSystem(customFileSystemFactory);

        server = serverFactory.createServer();
        server.start();

        // Set only after server.start returns; an exception leaves it false, so a later call tries
        // again.
        isFtpServerRunning = true;
    }

    private void stopFtp() {

        if(!isFtpServerRunning)return;

        // The flag and the server are cleared together, so a second stop does nothing.
        if(server != null){
            server.stop();
            server = null;
            isFtpServerRunning = false;
        }
    }

    public static String s_startFtp()
    {

        try {
            FtpServerController.getInstance().startFtp();
        } catch (Exception e) {
            e.printStackTrace();
            return "启动失败:"+e.getMessage();
        }

        String result = "启动成功，地址映射如下：";
        // Rebuilt here rather than read from the running server; it matches while the activity's
        // package and directories stay the same.
        java.util.Map<String, String> virtualPathMap = FtpServerController.getInstance().getVirtualPathMap();

        for (java.util.Map.Entry<String, String> entry : virtualPathMap.entrySet()) {
            result += String.format("\n%s : %s", entry.getKey(),entry.getValue());
        }
        String ipAddr = MetaInfo.getIpAddress();
        result += String.format("\n使用以下地址访问：ftp://%s:%d",ipAddr,FtpServerController.getInstance().defaultPort);

        return result;
    }

    public static String s_stopFtp()
    {
        // Read before stopping, because stopFtp clears the flag.
        boolean isRunning = FtpServerController.getInstance().isFtpServerRunning;
        FtpServerController.getInstance().stopFtp();
        if(isRunning){
            return "关闭成功";
        }else
        {
            return "ftp未启动";
        }
    }
}
