/*
 * Runs the CN conversion helpers the game calls, against a 50000-byte APK on the test server and a
 * URL that does not exist. Both downloads must report their end to the game, one as success and
 * one as failure, with the .downloading path under getDownloadPath. Only the finished APK is
 * listed, by its plain name. Installing has to go through a content URI that yields the whole
 * file. The file can then be deleted, a home intent is started, and the notification check follows
 * the NotificationManager's enabled state.
 */
package com.misarel.happyfish;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.StrictMode;

import com.misarel.happyfish.update.UpdateUtils;
import com.misarel.happyfish.userConvertToCN.UserConvertToCNHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, moving an account to the CN build: the game view sets up UserConvertToCNHelper; the game
 * downloads the CN APK into apkDownload (told the end on the GL thread, also when it fails), lists,
 * installs and deletes it, and returns to the home screen; UpdateUtils tells whether notifications
 * are allowed.
 */
public class UserConvertTest extends AppTest {
    @Test
    public void cnApkIsDownloadedAndInstalled() throws Exception {
        // What the platform enforces on an app that targets API 24 or later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        new File(www, "apk").mkdirs();
        // The APK is all zero bytes; only its length is checked later, through the content URI.
        Files.write(new File(www, "apk/cn.apk").toPath(), new byte[50000]);
        startGame(null);
        Application app = RuntimeEnvironment.getApplication();
        // The test app reports version code 1 for itself and 0 for a package that is not
        // installed.
        assertEquals(1, UserConvertToCNHelper.getInstalledApkVersionCode(app.getPackageName()));
        assertEquals(0, UserConvertToCNHelper.getInstalledApkVersionCode("com.misarel.happyfish.cn"));

        String dir = UserConvertToCNHelper.getDownloadPath();
        UserConvertToCNHelper.download("http://127.0.0.1:18080/apk/cn.apk", "cn.apk");
        UserConvertToCNHelper.download("http://127.0.0.1:18080/apk/missing.apk", "missing.apk");
        // Waits for exactly two end calls, one per download, which can come in either order; hence
        // contains checks rather than index checks below.
        waitFor("both ends told to the game", () -> nativeCalls("nativeOnDownloadEnd").size() == 2);
        assertTrue(nativeCalls("nativeOnDownloadEnd").contains("[native] UserConvertToCNHelper.nativeOnDownloadEnd(true, " + dir + "/cn.apk.downloading)"));
        assertTrue(nativeCalls("nativeOnDownloadEnd").contains("[native] UserConvertToCNHelper.nativeOnDownloadEnd(false, " + dir + "/missing.apk.downloading)"));
        // The failed download is not listed, and the good one is listed without the .downloading
        // suffix it was reported with.
        assertEquals("cn.apk", UserConvertToCNHelper.getApksInDownloadDir());

        UserConvertToCNHelper.tryInstallApk(dir + "/cn.apk");
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(50000, app.getContentResolver().openInputStream(install.getData()).available());
        assertTrue(UserConvertToCNHelper.deleteFileInDownloadDir("cn.apk"));
        // An empty string, not null, is what the helper returns when no APK is left.
        assertEquals("", UserConvertToCNHelper.getApksInDownloadDir());

        UserConvertToCNHelper.returnAndroidHome();
        idle();
        // returnAndroidHome starts an intent with the HOME category, which is how a return to the
        // launcher is seen here.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertTrue(UpdateUtils.hasNotificationPermission(app));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(UpdateUtils.hasNotificationPermission(app));
    }
}
