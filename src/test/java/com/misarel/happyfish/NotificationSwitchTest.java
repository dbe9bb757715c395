/*
 * Checks the scheduling rules on the alarms that AlarmManager holds, each known by its
 * PendingIntent request code. The window is fixed at 10:00-12:00 and the local hour is moved by
 * LocalNotificationTest.localHour. A seq switched off, or a seq inside a switched-off type, sets
 * no alarm. Inside the window the alarm keeps its 60-second delay, and after it the alarm moves to
 * the next day's start. testSendNotification adds code 11. removeNotification cancels one alarm
 * and removeAllNotification cancels all.
 */
package com.misarel.happyfish;

import android.app.AlarmManager;

import com.misarel.happyfish.notification.LocalNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1's rules for scheduling: a switched-off seq or type sets no alarm; inside the window the
 * alarm keeps its delay, after it the alarm moves to the next day's start; testSendNotification
 * uses request code 11; removeNotification and removeAllNotification cancel.
 */
public class NotificationSwitchTest extends InGameHost {
    /**
     * Saved so restore can put back the default zone that localHour changes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ShadowAlarmManager alarms;

    @After
    public void restore() {
        System.clearProperty(LocalNotificationTest.WINDOW);
        TimeZone.setDefault(zone);
    }

    @Test
    public void switchesWindowAndRemovalDecideTheAlarms() throws Exception {
        System.setProperty(LocalNotificationTest.WINDOW, "10:00-12:00");
        alarms = shadowOf(startGame().getSystemService(AlarmManager.class));
        LocalNotificationManager.setNotifySeqNumSwitch(5, 0);
        // Type 8 covers seqs 10 to 12, so seq 11 below is dropped by its type.
        LocalNotificationManager.setNotifyTypeSwitch(8, 0); // social: seqs 10 to 12
        LocalNotificationTest.localHour(11);
        LocalNotificationManager.addNotification(60, 5, "off by its seq", "1");
        LocalNotificationManager.addNotification(60, 11, "off by its type", "1");
        // Taken before scheduling, so the measured delay is never below the real one by the call's
        // own time.
        long now = System.currentTimeMillis();
        LocalNotificationManager.addNotification(60, 2, "in the window", "1");
        idle();
        assertEquals("[2]", codes().toString());
        long delay = alarm(2).getTimeInMillis() - now;
        // Allows up to 2 s of run time over the 60-second delay; one second of slack below covers
        // truncation.
        assertTrue(delay >= 59000 && delay < 62000);

        // 13:00 is past the window's end, so seq 3 moves to tomorrow.
        LocalNotificationTest.localHour(13);
        LocalNotificationManager.addNotification(60, 3, "after the window", "1");
        LocalNotificationManager.testSendNotification();
        idle();
        assertEquals("[2, 3, 11]", codes().toString());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow at the window's start plus seq 3's one-second offset.
        assertEquals(String.format("%tF 10:00:01", tomorrow), String.format("%1$tF %1$tT", alarm(3)));

        LocalNotificationManager.removeNotification(3);
        idle();
        assertEquals("[2, 11]", codes().toString());
        LocalNotificationManager.removeAllNotification();
        idle();
        assertEquals("[]", codes().toString());
    }

    private Calendar alarm(int code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == code) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                return at;
            }
        }
        // Null when no alarm has this code.
        return null;
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        // Sorted in natural order so the printed list does not depend on the shadow's order.
        codes.sort(null);
        return codes;
    }
}
