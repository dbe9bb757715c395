/*
 * Follows one local notification from scheduling to display and statistics. The window's hours
 * come from a system property that the native getConfigString reads back. localHour sets the time
 * zone so that the test runs before that window. When the alarm fires with the game view present,
 * nothing is shown. With ApplicationActivity.mActivity cleared, sending the alarm's PendingIntent
 * again posts the notification with its channel, title, text, icon and launch intent. Switching to
 * the game view again flushes the queued statistics to DC.
 */
package com.misarel.happyfish;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.misarel.happyfish.notification.LocalNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, local notifications: the game's addNotification sets an alarm in the hours that native
 * getConfigString gives. Fired while the game is in front, nothing is shown; fired in a later
 * process (no game view built), AlarmReceiver and Notifier post it; the queued statistics reach
 * the DC server at the next game start.
 */
public class LocalNotificationTest extends InGameHost {
    /**
     * The system property that the native getConfigString answers from, in "HH:MM-HH:MM" form;
     * NotificationSwitchTest uses it too.
     */
    static final String WINDOW = "native.LocalNotificationManager.getConfigString";
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * The property and the default time zone are JVM-wide, so both are restored after each test.
     */
    @After
    public void restore() {
        System.clearProperty(WINDOW);
        TimeZone.setDefault(zone);
    }

    @Test
    public void notificationIsScheduledInTheWindowAndPostedWhenItFires() throws Exception {
        // At local 05:00 the alarm falls before the window, so it is moved to the window's start.
        localHour(5);
        System.setProperty(WINDOW, "10:00-12:00");
        MainActivity activity = startGame();
        LocalNotificationManager.addNotification(60, 5, "Eggs hatched", "42");
        idle();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // the window's start plus seq 5's priority (2) in seconds
        assertEquals("10:00:02", String.format("%tT", alarm.triggerAtTime));

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        alarms.fireAlarm(alarm);
        idle();
        assertEquals(0, shadowOf(notifications).size());

        // With mActivity cleared, the receiver acts as in a new process and shows the
        // notification.
        ApplicationActivity.mActivity = null; // a later process, where no game view has been built
        // Sending the PendingIntent delivers the broadcast that AlarmReceiver handles.
        alarm.operation.send();
        idle();
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals("fishbowl", shown.getChannelId());
        assertEquals("HappyFish", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eggs hatched", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.SwitchToView(ApplicationActivity.class); // the next game start
        waitFor("the statistics posted", () -> postedContains("/dc/collect", "\"sub_category\":\"push\""));
    }

    /** Sets the default time zone so that the local time now is in this hour. */
    static void localHour(int hour) {
        // Offset = floorMod(hour - utc + 12, 24) - 12, kept within -12..+11; e.g. UTC 20, hour 5:
        // floorMod(-3, 24) = 21, minus 12 gives GMT+09:00, and 20 + 9 = 29 wraps to 5.
        int utc = Instant.now().atZone(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)));
    }
}
