/*
 * Walks through the debug tools in one test after a launch whose extras carry
 * HE_Test_GameFeatureLaunchStr. It talks to the FTP server on port 2100 with raw control commands,
 * then stops it twice and checks that nothing answers. Next it waits for a DebugController call to
 * reach the native side, copies a dialog's text to the clipboard and runs the proxy check against
 * a registered test launcher. Last, rebootApp calls System.exit, which AppTest turns into
 * ExitException.
 */
package com.misarel.happyfish;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.misarel.happyfish.Debug.DebugController;
import com.misarel.happyfish.Debug.FtpServerController;
import com.misarel.happyfish.jira.MainApplicationWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7, debug tools: the launch setting HE_Test_GameFeatureLaunchStr, once the stage server signs,
 * makes the splash start the FTP server (Apache FtpServer with HeFileSystemFactory) over the app's
 * data; s_stopFtp stops it. DebugController hands data to the native side on the GL thread, shows a
 * message that can be copied and waits for a test proxy. rebootApp sets the restart alarm and ends
 * the process.
 */
public class DebugToolsTest extends AppTest {

    /** Sends each command on one FTP control connection to this machine; the replies in order. */
    private static List<String> ftp(String... commands) throws Exception {
        // The server's greeting is read first, so replies has one more entry than commands and
        // replies.get(i) answers commands[i-1]. Each command ends in CRLF as the FTP control
        // channel expects and is flushed before readLine waits for the answer.
        List<String> replies = new ArrayList<>();
        try (Socket socket = new Socket("127.0.0.1", 2100)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            replies.add(in.readLine());
            for (String command : commands) {
                out.write(command + "\r\n");
                out.flush();
                replies.add(in.readLine());
            }
        }
        return replies;
    }

    @Test
    public void debugToolsWork() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("HE_Test_GameFeatureLaunchStr", "fish_debug");
        // Set before startGame because the tool check is posted during the launch, as the
        // assertion below shows with uid test.user.
        server.stageSigns = true;
        MainActivity activity = startGame(extras);
        assertTrue(server.posts.stream().anyMatch(post -> post.path.startsWith("/stage/toolCheck.jsp?uid=test.user&time=")));
        Application app = RuntimeEnvironment.getApplication();

        Files.write(new File(app.getFilesDir(), "probe.txt").toPath(), "hello".getBytes());
        // The FTP path /<package>/files maps to the app's files folder: "213 5" is the size of the
        // five bytes of "hello", and MKD creates "made" on disk.
        String data = "/" + app.getPackageName() + "/files";
        List<String> replies = ftp("USER fish", "PASS FTP_PASSWORD_PLACEHOLDER", "SIZE " + data + "/probe.txt", "MKD " + data + "/made", "QUIT");
        // get(2) answers PASS; 230 means the login succeeded.
        assertTrue(replies.toString(), replies.get(2).startsWith("230 "));
        assertEquals("213 5", replies.get(3));
        assertTrue(replies.get(4).startsWith("257 "));
        assertTrue(new File(app.getFilesDir(), "made").isDirectory());
        assertEquals("关闭成功", FtpServerController.s_stopFtp());
        // A second stop returns the not-started message instead of failing, and afterwards a
        // connection to the port is refused.
        assertEquals("ftp未启动", FtpServerController.s_stopFtp());
        try {
            ftp();
            fail("FTP still answers");
        } catch (ConnectException expected) {
        }

        DebugController.getInstance().postToLocalDC("{\"a\":1}", "88");
        // Queued 200 ms ahead on the GL thread: let the clock run.
        waitFor("the debug call", () -> {
            // Each poll moves the main looper clock 100 ms ahead, so the 200 ms delay is passed
            // after two polls; waitFor's own idle runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return nativeCalls("nativeDebugCall").contains("[native] DebugController.nativeDebugCall({\"a\":1}, 88)");
        });

        DebugController.jniShowMsgCopyDialog("Title", "Message");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The negative button copies here: it puts the title and message, joined by a newline, on
        // the clipboard and shows a toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Title\nMessage", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());

        // Registers an app answering MAIN/LAUNCHER in the testlauncher package; for proxy type
        // vpn, checkAndSetProxy starts it with action start_vpn.
        ComponentName launcher = new ComponentName("com.misarel.happyfish.testlauncher", "com.misarel.happyfish.testlauncher.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Bundle proxy = new Bundle();
        proxy.putBoolean("HE_Test_ProxyEnabled", true);
        proxy.putString("HE_Test_ProxyType", "vpn");
        boolean[] proxySet = new boolean[1];
        DebugController.checkAndSetProxy(activity, proxy, () -> proxySet[0] = true);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals("start_vpn", started.getStringExtra("action"));
        // The callback has not run yet; only the positive click on the dialog that follows runs
        // it.
        assertFalse(proxySet[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(proxySet[0]);

        // rebootApp never returns normally because AppTest vetoes System.exit; the alarm set
        // before the exit stays scheduled, so its PendingIntent and RTC type can be checked.
        try {
            MainApplicationWrapper.rebootApp();
            fail("rebootApp returned");
        } catch (ExitException expected) {
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.getRestartIntent(), alarm.operation);
        assertEquals(AlarmManager.RTC, alarm.getType());
    }
}
