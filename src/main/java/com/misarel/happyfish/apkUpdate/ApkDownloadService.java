/*
 * Downloads an update APK in a started service and installs it only when its signature matches
 * this app. onStart reads a URL and a target file from the intent and, unless a download is
 * already registered, runs downloadApk on a background thread. That method claims a random
 * notification id in notificationIdSet, posts progress notifications while HttpUtils downloads,
 * checks the signature, then hands the file to the package installer or deletes it. The static
 * mCurrentDownload fields hold the URL and file of the running download, and the service stops
 * itself once the id set is empty.
 */
package com.misarel.happyfish.apkUpdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.misarel.happyfish.MainActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.notification.Notifier;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.HttpUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ApkDownloadService extends Service{

    public static final String URL_KEY = "url";

    public static final String FILE_KEY = "file";

    public static String mCurrentDownloadUrl = null;

    public static String mCurrentDownloadFile = null;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent,startId);

        // 当前没有下载
        if(notificationIdSet.size() > 0) return;

        // Reaching here means no download id is registered; the intent must carry extras, since
        // getExtras() is dereferenced directly.
        if(intent != null){
            String url = intent.getExtras().getString(URL_KEY);
            String file = intent.getExtras().getString(FILE_KEY);

            if ((mCurrentDownloadUrl == url) && (mCurrentDownloadFile == file))
            {
                // 当前下载任务正在进行
                return;
            }

            else {
                download(url, file);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.log("i'm created!");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notifier.checkCreateChannel(this);
    }

    /**
     * Runs the download on its own daemon thread so onStart returns at once.
     */
    public void download(final String url, final String file){
        Thread thread = new Thread(new Runnable() {
			public void run() {
                downloadApk(url, file);
			}
		});
		thread.setDaemon(true);
		thread.start();
    }

    @Override
    public void onDestroy() {
        LogUtils.log("i'm destroyed!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private NotificationManager notificationManager = null;
    /**
     * Ids of notifications for downloads in progress; a non-empty set blocks new starts in
     * onStart, and emptying it lets downloadApk stop the service. Synchronized because the
     * download thread and the main thread both touch it.
     */
    private Set<Integer> notificationIdSet = Collections.synchronizedSet(new HashSet<Integer>());

    @SuppressWarnings("deprecation")
    private void updateNotification(int id, int percent) {
        String tickerText = getString(R.string.android_updates_start_download);
        // A new notification is built on every progress change; the custom RemoteViews carries the
        // title, the percent text and a 0 to 100 bar, and posting under the same id replaces the
        // previous one.
        Notification notification = new NotificationCompat.Builder(this, Notifier.getDefaultNotificationChannel())
                .setSmallIcon(R.drawable.icon).setTicker(tickerText).setWhen(System.currentTimeMillis()).build();

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_view_sample);
        contentView.setTextViewText(R.id.notificationTitle, getString(R.string.android_updates_download));
        contentView.setTextViewText(R.id.notificationPercent, String.valueOf(percent));
        contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
 
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView = contentView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();
        notification.tickerText = tickerText;
        
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings MainActivity forward; FLAG_IMMUTABLE is needed because
        // recent Android versions reject PendingIntents without a mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = contentIntent;
 
        notificationManager.notify(id, notification);
    }

    private void removeNotification(int id){
        notificationIdSet.remove(id);
        notificationManager.cancel(id);
    }

    private void installApk(String apkPath){
        Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider declared as packageName + ".provider"; the read
		// grant lets the installer open the content URI.
		intent.setDataAndType(
				FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(apkPath)),
				"application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Returns true only when the archive parses, carries at least one signature and its signature
     * array equals the installed app's, element by element in order.
     */
    private boolean hasMatchingSignature(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int getNewNotificationId(){
        // Math.random() * 1000 truncates to 0..999, so ids fall in 77..1076; a taken id triggers
        // another draw, and the chosen id is registered before returning.
        int newid = (int)(Math.random() * 1000) + 77;
        if(notificationIdSet.contains(newid)){
            return getNewNotificationId();
        }
        else{
            notificationIdSet.add(newid);
            return newid;
        }
    }

    private void downloadApk(String url, String file) {
        final int notificationId = getNewNotificationId();
        try {

            ApkDownloadService.mCurrentDownloadUrl = url;
            ApkDownloadService.mCurrentDownloadFile = file;

            // One-element array so the anonymous listener can update it; starting at -1 makes the
            // first callback, even at 0%, post a notification, after which only a change in the
            // whole percent reposts.
            final int lastProgress[] = {-1};
            HttpUtils.downloadFromUrl(url, file, new HttpUtils.ProgressListener() {

				public void update(long bytesRead, long total) {
                    // Computed in long so 100 * bytesRead cannot overflow for large files. E.g.
                    // bytesRead = 512, total = 2048 gives 25.
                    int percent = (int) (100 * bytesRead / total);
					if ( percent != lastProgress[0] ){
                        lastProgress[0] = percent;
                        updateNotification(notificationId, percent);
					}
				}
			});

            ApkDownloadService.mCurrentDownloadUrl = null;
            ApkDownloadService.mCurrentDownloadFile = null;

            // Installs only if the file is signed with the same signatures as this app; otherwise
            // the downloaded file is deleted.
            if (hasMatchingSignature(file)) {
                installApk(file);
            } else {
                LogUtils.log("downloaded apk signature does not match: " + file);
                new File(file).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();

            ApkDownloadService.mCurrentDownloadUrl = null;
            ApkDownloadService.mCurrentDownloadFile = null;
        } finally {
            // Runs after success and after exceptions alike, so the id leaves the set; the service
            // stops only when no other download id remains.
            removeNotification(notificationId);

            if(notificationIdSet.size() == 0){
                this.stopSelf();
            }
        }
    }

}
