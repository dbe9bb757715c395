/*
 * Runs file downloads on background threads, one per pair of URL and target path, and tracks them
 * in two static maps keyed by that pair. download writes into downloadPath/saveName plus
 * ".downloading", registers the thread, then starts it. The task streams through
 * HttpHelper.downloadFromUrl. Its listener strips the suffix once bytesRead reaches contentLength
 * and reports the result to UserConvertToCNHelper.onDownloadEnd. setDownloadPath must be called
 * before download, or the built paths start with "null". stopDownload unregisters a running thread
 * and interrupts it.
 */
package com.misarel.happyfish.userConvertToCN;

import android.util.Log;

import com.misarel.poseidon.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadHelper {
    private static String TAG = "UserConvertToCNHelper_DownloadHelper";
    private static String downloadPath;
    /**
     * An entry is true while a thread is registered. When the download finishes it is set back to
     * false rather than removed.
     */
    private static Map<String,Boolean> downloadingDict = new HashMap<String,Boolean>();
    private static Map<String,Thread> downloadingThreadDict = new HashMap<String,Thread>();
    private static String downloadSuffix = ".downloading";

    public static void setDownloadPath(String startPath) {
        downloadPath = startPath;
    }

    /**
     * 下载好的文件修改名字，取消下载时的后缀
     * @param downloadingfilePath 正在下载的文件路径
     */
    private static boolean renameDownloadSuccFile(String downloadingfilePath) {
        return FileHelper.cutOffSuffix(downloadingfilePath,downloadSuffix);
    }

    public static boolean isDownloading(String url,String saveFilePath) {
        Boolean downloading = downloadingDict.get(getKeyWithDownloading(url,saveFilePath));
        if(downloading == null) {
            return false;
        }
        return downloading.booleanValue();
    }

    /**
     * A non-null thread marks the key busy, stores the thread and returns it. Passing null marks
     * the key idle and removes and returns the stored thread, or null if none was stored. Both
     * stopDownload and the task's finally make this call, so whichever comes second gets null.
     */
    public static Thread setIsDownloading(String url,String saveFilePath,Thread downloadTask) {
        boolean value = downloadTask!=null;
        Log.d(TAG,"setIsDownloading,url="+url+",saveFilePath="+saveFilePath+",value="+value);
        String key = DownloadHelper.getKeyWithDownloading(url,saveFilePath);
        downloadingDict.put(key, Boolean.valueOf(value));
        if(value) {
            downloadingThreadDict.put(key,downloadTask);
            return downloadTask;
        }
        else {
            return downloadingThreadDict.remove(key);
        }

    }

    /**
     * For URL u and path p the key is u<@>p, so the same URL saved under two names counts as two
     * separate downloads.
     */
    private static String getKeyWithDownloading(String url,String saveFilePath) {
        return url+"<@>"+saveFilePath;
    }

    /**
     * With downloadPath "/d" and saveName "game.apk" this gives "/d/game.apk.downloading".
     */
    public static String getDownloadPathByName(String saveName) {
        String fileName = saveName+downloadSuffix;
        return downloadPath + "/" + fileName;
    }

    public static void download(String downloadUrl,String saveName) {
        Log.d(TAG,String.format("try download() ,url=%s,saveName=%s",downloadUrl,saveName));
        String saveFilePath = getDownloadPathByName(saveName);
        // Only the same URL going to the same file is skipped; a different saveName starts another
        // download.
        if(isDownloading(downloadUrl,saveFilePath)) {
            Log.d(TAG,String.format("is already downloading() return ,url=%s,saveName=%s",downloadUrl,saveName));
            return;
        }

        File dstFile = new File(saveFilePath);
        File parentDstFile = new File(dstFile.getParent());
        parentDstFile.mkdirs();
        Log.d(TAG,"download() saveFilePath="+saveFilePath);

        DownLoadListener listener =  new DownLoadListener(saveFilePath);
        DownloadTask task = new DownloadTask(downloadUrl,saveFilePath,listener);
        Thread downloadThread = new Thread(task);
        // The thread is registered before it starts, so the task's finally, which clears the
        // entry, always runs after this put.
        setIsDownloading(downloadUrl,saveFilePath,downloadThread);
        downloadThread.start();
    }

    public static boolean stopDownload(String downloadUrl,String saveName) {
        Log.d(TAG,String.format("try stopDownload() ,url=%s,saveName=%s",downloadUrl,saveName));
        String saveFilePath = getDownloadPathByName(saveName);
        if(!isDownloading(downloadUrl,saveFilePath)) {
            Log.d(TAG,String.format("NOT downloading now,,url=%s,saveName=%s",downloadUrl,saveName));
            return false;
        }

        // Unregistering first means the worker's own finally later finds no thread left to remove.
        Thread downloadThread = setIsDownloading(downloadUrl,saveFilePath,null);
        if(downloadThread!=null) {
            // the download's next read throws InterruptedIOException, which ends it
            try {
                downloadThread.interrupt();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static class DownloadTask implements Runnable{
        private String url;
        private String saveFilePath;
        private DownLoadListener listener;

        public DownloadTask(String url,String saveFilePath,DownLoadListener listener) {
            this.url = url;
            this.saveFilePath = saveFilePath;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                HttpHelper.downloadFromUrl(url,saveFilePath,listener);

            } catch (Exception e) {
                Log.d(TAG,"download Error!");
                e.printStackTrace();
                // A failure is reported with the suffixed path, since no rename happened.
                listener.onExceptionInDownloading();
            }
            finally {
                // Clears the entry whether the download succeeded, threw or was interrupted, so a
                // later download of the same pair can start.
                DownloadHelper.setIsDownloading(url,saveFilePath,null);

            }
        }
    }

    private static class DownLoadListener implements HttpUtils.ProgressListener {
        private String savePath;
        public DownLoadListener(String savePath) {
            super();
            this.savePath = savePath;
        }
        public void update(long bytesRead, long contentLength) {
            // Success is decided when bytesRead reaches contentLength, e.g. 1048576 of 1048576.
            // The flag passed on is the rename result, and the path reported is still the
            // ".downloading" one, not the renamed file.
            if(bytesRead>=contentLength) {
                Log.d(TAG, "download succ! size=" + bytesRead);
                UserConvertToCNHelper.onDownloadEnd(renameDownloadSuccFile(savePath),savePath);
            }
        }

        public void onExceptionInDownloading() {
            UserConvertToCNHelper.onDownloadEnd(false,savePath);
        }
    }
}
