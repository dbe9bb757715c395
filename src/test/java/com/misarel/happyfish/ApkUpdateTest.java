/*
 * Runs the update flow end to end against served files. The update helper reads a prepared URL
 * list, shows its prompt, and on acceptance starts the download service. The test picks that
 * service intent out of all started services, registers package info for the target file with a
 * chosen signature, and runs the service itself. A recording notification shadow keeps every
 * posted notification, so the final progress state can be inspected after the service has removed
 * it. A second test starts the service on a missing file to check that it stops itself and accepts
 * a new start.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.StrictMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.misarel.happyfish.apkUpdate.ApkDownloadService;
import com.misarel.happyfish.apkUpdate.ApkUpdateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4, app update: the game's startUpdate asks; "download" starts ApkDownloadService, which
 * downloads the APK with a progress notification and asks the installer to install it when it is
 * signed as the installed app; an APK signed otherwise is deleted and not offered.
 */
@Config(shadows = ApkUpdateTest.PostedNotifications.class)
public class ApkUpdateTest extends AppTest {

    /** Keeps every notification posted, as the status bar shows them one after another. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * Static and shared by every test in the class; update clears it before each run.
         */
        static final List<Notification> posted = new ArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            posted.add(notification);
            // Calling the parent keeps the shadow's own notification tracking working.
            super.notify(tag, id, notification);
        }
    }

    /** The game's update call; answers "download" and runs the service the app started. */
    private File update(Signature signer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first keeps addresses from earlier runs out of the list.
        ApkUpdateHelper.clearUrlList();
        ApkUpdateHelper.addUrl("http://127.0.0.1:18080/apk/happyfish-2.0.apk");
        ApkUpdateHelper.setVersionName("2.0");
        ApkUpdateHelper.startUpdate();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本 2.0 已发布，是否下载更新？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Other services may have been started in the meantime, so entries are skipped until one
        // names ApkDownloadService.
        while (service.getComponent() == null || !service.getComponent().getClassName().equals(ApkDownloadService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        File apk = new File(service.getStringExtra(ApkDownloadService.FILE_KEY));
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signer};
        // The archive info registered for the download path carries the given signer, so each call
        // decides whether the file matches the installed app.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        PostedNotifications.posted.clear();
        Robolectric.buildService(ApkDownloadService.class, service).create().startCommand(0, 1);
        // The download counts as handled when the service has cleared its current URL, has posted
        // at least one notification, and shows none any more.
        waitFor("the download handled", () -> ApkDownloadService.mCurrentDownloadUrl == null && !PostedNotifications.posted.isEmpty()
                && shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        return apk;
    }

    /**
     * With file URI exposure made fatal, the install intent must pass a content URI, or the run
     * crashes.
     */
    @Test
    public void signedUpdateIsOfferedToTheInstaller() throws Exception {
        // What the platform enforces on an app that targets API 24 or later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        new File(www, "apk").mkdirs();
        // The served APK is 100000 bytes long, a size checked again through the install URI.
        Files.write(new File(www, "apk/happyfish-2.0.apk").toPath(), new byte[100000]);
        startGame(null);
        Application app = RuntimeEnvironment.getApplication();
        Signature installed = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];

        File apk = update(installed);
        Notification last = PostedNotifications.posted.get(PostedNotifications.posted.size() - 1);
        // The RemoteViews are inflated into real views so that the percentage and title text can
        // be read.
        View content = last.contentView.apply(app, new FrameLayout(app));
        assertEquals("100", ((TextView) content.findViewById(R.id.notificationPercent)).getText().toString());
        assertEquals("正在下载新版本", ((TextView) content.findViewById(R.id.notificationTitle)).getText().toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(last.getChannelId()));
        assertEquals(MainActivity.class.getName(), shadowOf(last.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(last.contentIntent).isImmutable());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.exists());
        // The install data is opened through the content resolver, so the URI must be readable and
        // must lead to the whole file.
        assertEquals(100000, app.getContentResolver().openInputStream(install.getData()).available());

        // With a different signer, the download is deleted and no installer activity follows.
        File other = update(new Signature("0a0b0c0d"));
        assertFalse(other.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadStopsTheServiceAndLetsTheNextRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, ApkDownloadService.class).putExtra(ApkDownloadService.URL_KEY, "http://127.0.0.1:18080/apk/none.apk")
                .putExtra(ApkDownloadService.FILE_KEY, new File(app.getCacheDir(), "none.apk").getPath());
        // Started with flags 0 and start id 1, on a file the server does not have.
        ServiceController<ApkDownloadService> service = Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1);
        waitFor("the service stopped", () -> shadowOf(service.get()).isStoppedBySelf());
        // A second start with id 2 must trigger a new request, so a failed run must not leave the
        // service blocked.
        service.startCommand(0, 2);
        // The request log holds this GET twice, so its last index lies past its first.
        waitFor("the download asked again", () -> server.requests.lastIndexOf("GET /apk/none.apk") > server.requests.indexOf("GET /apk/none.apk"));
    }
}
