/*
 * Drives CrashManager.feedbackCrashes three times against files in MetaInfo.getCrashLogDir: two
 * dumps confirmed and sent, one upload answered with 503, and one prompt declined. Each round
 * answers the same prompt through answer, and the server's recorded posts and the files left on
 * disk show the outcome.
 */
package com.misarel.happyfish;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.misarel.happyfish.Debug.AppLifeTimeMgr;
import com.misarel.happyfish.jira.CrashManager;
import com.misarel.poseidon.MetaInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, native crash dumps: feedbackCrashes finds the *dmp files of the crash folder and asks;
 * "yes" uploads each to HeDcLogUploadURL and deletes it once the server took it, a failed upload
 * keeps the file, "no" deletes the dumps unsent.
 */
public class CrashDumpTest extends AppTest {

    /**
     * Writes a small file whose body names it, so each upload can be matched to its file by its
     * body.
     */
    private static File dump(String name) throws Exception {
        File file = new File(MetaInfo.getCrashLogDir(), name);
        Files.write(file.toPath(), ("minidump " + name).getBytes());
        return file;
    }

    /**
     * Checks that the latest dialog is the crash prompt before clicking, so no other dialog is
     * answered by mistake; idle then runs the click's follow-up on the main looper.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("游戏上次异常退出，是否发送错误报告？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void dumpsAreUploadedOrDiscarded() throws Exception {
        startGame(null);
        // Makes 77 the current user id, which then appears as uid=77 in every upload query.
        AppLifeTimeMgr.getInstance().onCurUserIdChange(77);
        File first = dump("a.dmp");
        File second = dump("b.dmp");
        File other = dump("notes.txt");

        CrashManager.feedbackCrashes();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("both dumps uploaded", () -> !first.exists() && !second.exists());
        List<String> uploads = new ArrayList<>();
        for (StandInServer.Post post : server.posts) {
            if (post.path.startsWith("/dclog/upload?")) {
                // udid is stripped because its value depends on the device; sorting afterwards
                // makes the order in which the two uploads arrived irrelevant.
                uploads.add(post.path.replaceAll("&udid=[^&]*", "") + " " + new String(post.body));
            }
        }
        Collections.sort(uploads);
        String query = "/dclog/upload?bundle_name=com.misarel.happyfishandroidcns&version=1.0&lang=zh&uid=77&file=";
        // Each file parameter is the dump's name prefixed with "crash.", and notes.txt stays
        // because only *dmp names are picked.
        assertEquals(Arrays.asList(query + "crash.a.dmp minidump a.dmp", query + "crash.b.dmp minidump b.dmp"), uploads);
        assertTrue(other.exists());

        // With unavailable set, the server answers 503, so the failure is logged and c.dmp stays
        // on disk.
        server.unavailable = true;
        File kept = dump("c.dmp");
        CrashManager.feedbackCrashes();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the upload refused", () -> ShadowLog.getLogsForTag("happyfish").stream()
                .anyMatch(log -> log.msg.equals("Upload failed for: c.dmp, code: 503")));
        assertTrue(kept.exists());
        server.unavailable = false;

        CrashManager.feedbackCrashes();
        idle();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(kept.exists());
        // Two /dclog/ posts in all, a.dmp and b.dmp: the declined round deleted c.dmp without
        // sending it.
        assertEquals(2, server.posts.stream().filter(post -> post.path.startsWith("/dclog/")).count());
    }
}
