/*
 * Starts the game and resolves the service it asked for to RemoteNotificationService. It then runs
 * that service against three server answers written into the served notification/remote file.
 * Neither c368none nor an unmarked text may post anything, though each must be polled. The marked
 * text must post notification 1000 with the text after c368. Each service instance is destroyed in
 * turn. At the end, no thread of a class nested in the service may remain.
 */
package com.misarel.happyfish;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.misarel.happyfish.notification.RemoteNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, server notifications: with its switch on, the game start asks for RemoteNotificationService,
 * which polls the server and posts what follows the "c368" mark; the empty answer and an answer
 * without the mark post nothing; a destroyed service polls no more.
 */
public class RemoteNotificationTest extends InGameHost {
    @Test
    public void serverNotificationIsPolledAndPosted() throws Exception {
        File answer = new File(www, "notification/remote");
        // The folder must exist before the answers below are written into it.
        answer.getParentFile().mkdirs();
        MainActivity game = startGame();
        // Reads the one service start the game requested; resolving it proves the manifest maps it
        // to RemoteNotificationService.
        Intent asked = shadowOf(game).getNextStartedService();
        ResolveInfo service = game.getPackageManager().resolveService(asked, 0);
        assertEquals(RemoteNotificationService.class.getName(), service.serviceInfo.name);
        ShadowNotificationManager shown = shadowOf(game.getSystemService(NotificationManager.class));

        for (String nothing : new String[]{"c368none", "Your fish are hungry"}) {
            Files.write(answer.toPath(), nothing.getBytes());
            // Counting requests before creating the service lets the wait below see this
            // instance's poll rather than an earlier one.
            int polls = server.requests.size();
            ServiceController<RemoteNotificationService> polling = Robolectric.buildService(RemoteNotificationService.class, asked).create();
            waitFor("the poll", () -> server.requests.size() > polls);
            // Half a second of real time and an idle give the poll's result time to reach the main
            // thread, so a zero count means nothing was posted, not just nothing yet.
            Thread.sleep(500);
            idle();
            assertEquals(0, shown.size());
            // Destroyed before the next round so that only one instance polls at a time.
            polling.destroy();
        }
        Files.write(answer.toPath(), "c368Your fish are hungry".getBytes());
        ServiceController<RemoteNotificationService> polling = Robolectric.buildService(RemoteNotificationService.class, asked).create();
        waitFor("the notification", () -> shown.getNotification(1000) != null);
        assertEquals("Your fish are hungry", shown.getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
        // The poll's query names a mac of twelve zeros and a uuid.
        assertEquals(true, server.requests.toString().contains("GET /notification/remote?mac=000000000000&uuid="));
        polling.destroy();
        // The poll threads belong to classes nested in RemoteNotificationService; none left shows
        // that destroy ended the polling.
        waitFor("the polls to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getEnclosingClass() == RemoteNotificationService.class));
    }
}
