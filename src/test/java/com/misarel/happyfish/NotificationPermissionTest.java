/*
 * Checks that the notification permission state reaches native and gates scheduling. With the
 * permission on, a stop asks native checkSetPush once. Notifications are then switched off in the
 * NotificationManager shadow. The next resume must tell native onChangePermission(0), and
 * hasNotificationPermission turns false. addNotification sets no alarm, and a later stop leaves
 * the checkSetPush count at 1.
 */
package com.misarel.happyfish;

import android.app.AlarmManager;
import android.app.NotificationManager;

import com.misarel.happyfish.notification.LocalNotificationManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1's permission: with notifications allowed, stopping the game asks native checkSetPush;
 * switched off in the settings, the next resume tells native onChangePermission(0), the game's
 * hasNotificationPermission answers false, addNotification sets no alarm and a stop asks nothing.
 */
public class NotificationPermissionTest extends InGameHost {
    @Test
    public void permissionChangeReachesTheGame() throws Exception {
        MainActivity game = startGame();
        controller.pause().stop();
        assertEquals(1, nativeCalls("checkSetPush").size());

        shadowOf(game.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The change is noticed on resume, so the activity is restarted and resumed after the
        // switch is turned off.
        controller.restart().resume();
        waitFor("native told", () -> nativeCalls("onChangePermission").size() == 1);
        assertEquals("[native] LocalNotificationManager.onChangePermission(0)", nativeCalls("onChangePermission").get(0));
        assertFalse(LocalNotificationManager.hasNotificationPermission());
        LocalNotificationManager.addNotification(60, 2, "not allowed", "1");
        idle();
        assertNull(shadowOf(game.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        controller.pause().stop();
        // Still 1: with notifications off the stop asks native nothing.
        assertEquals(1, nativeCalls("checkSetPush").size());
    }
}
