/*
 * Checks the daily limit and cooldown applied when alarms fire in a new process. Notifications are
 * scheduled while the game view exists, and fireAll clears mActivity and fires them in
 * request-code order. With updateLimit(2, 0), seqs 2 and 3 show and 4 is held back. clearLimit
 * then cancels the pending alarm and restores the defaults. Of seqs 6 and 7, only 6 shows; the
 * count is three with the two earlier notifications.
 */
package com.misarel.happyfish;

import android.app.AlarmManager;
import android.app.NotificationManager;

import com.misarel.happyfish.notification.LocalNotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1's daily limit and cooldown, checked when alarms fire in a later process (no game view):
 * updateLimit(2, 0) lets two of three through; clearLimit cancels the alarms and brings back the
 * defaults (3 a day, 3 h 3 min apart), so of two more the first is shown and the second waits.
 */
public class NotificationLimitTest extends InGameHost {
    /**
     * Set from the game's AlarmManager; schedule and fireAll both use it.
     */
    private ShadowAlarmManager alarms;

    @Test
    public void dailyLimitAndCooldownHoldNotificationsBack() throws Exception {
        MainActivity game = startGame();
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        ShadowNotificationManager shown = shadowOf(game.getSystemService(NotificationManager.class));
        LocalNotificationManager.updateLimit(2, 0);
        schedule(2, 3, 4);
        fireAll();
        assertNotNull(shown.getNotification(2));
        assertNotNull(shown.getNotification(3));
        assertNull(shown.getNotification(4));

        // fireAll left mActivity null; scheduling needs the game view back.
        ApplicationActivity.mActivity = game;
        LocalNotificationManager.addNotification(60, 5, "cancelled by clearLimit", "1");
        idle();
        LocalNotificationManager.clearLimit();
        // clearLimit cancels off the calling thread, so the test waits for the alarm list to
        // empty.
        waitFor("the alarms cancelled", () -> alarms.getScheduledAlarms().isEmpty());
        schedule(6, 7);
        fireAll();
        assertNotNull(shown.getNotification(6));
        // The default cooldown of 3 h 3 min after 6 holds 7 back, since both fire at once.
        assertNull(shown.getNotification(7));
        assertEquals(3, shown.size());
    }

    private void schedule(int... seqs) {
        for (int seq : seqs) {
            LocalNotificationManager.addNotification(60, seq, "seq " + seq, "1");
        }
        idle();
    }

    /** Fires every scheduled alarm in a later process, where no game view has been built. */
    private void fireAll() {
        ApplicationActivity.mActivity = null;
        List<ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
        // Request code is the seq, so sorting makes the lower seqs use up the limit first, e.g. 2
        // and 3 before 4.
        due.sort(Comparator.comparingInt(alarm -> shadowOf(alarm.operation).getRequestCode()));
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            alarms.fireAlarm(alarm);
        }
        idle();
    }
}
