/*
 * Turns shake on in a running game that has an accelerometer and a GPS last known location, then
 * checks the whole report path. A strong sensor event sends the fix to native locationInfo, and
 * the two getters return the same fix. vibrate reaches the system vibrator. Pause removes the
 * sensor listener and resume restores it. With the network provider disabled, exactly one
 * ShakeLocationManager$2 thread must be running afterwards.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, job 1: the game turns shake on; a shake past the threshold sends the host's location to
 * native locationInfo, the synchronous queries and vibrate answer, and pause and resume keep shake on
 * (with the network provider off, one cell lookup thread polls after them).
 */
public class ShakeTest extends AppTest {
    @Test
    public void shakeSendsLocationAndSurvivesPause() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer is added before the game starts so the shake code finds a default
        // sensor.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity game = startGame(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With the network provider off, the fix comes from GPS, and a cell lookup thread polls
        // instead.
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);

        ShakeAPI.setShakeEnabled(true);
        idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{20, 0, 9.8f}).build());
        waitFor("locationInfo", () -> !nativeCalls("locationInfo").isEmpty());
        assertEquals("[native] ShakeAPI.locationInfo(31.25, 121.5)", nativeCalls("locationInfo").get(0));
        assertEquals(121.5, ShakeAPI.nativeGetLongtitude(), 0);
        assertEquals(31.25, ShakeAPI.nativeGetLatitude(), 0);
        ShakeAPI.vibrate(300);
        idle();
        assertEquals(300, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Pausing must remove the sensor listener; resume then registers it again without a new
        // setShakeEnabled call.
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        ApplicationActivity.setIsRunning(true);
        waitFor("shake on again", () -> !shadowOf(sensors).getListeners().isEmpty());
        // Counts live threads whose stack contains ShakeLocationManager$2.run; exactly one may
        // remain after the pause and resume.
        waitFor("one cell poll left", () -> Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("ShakeLocationManager$2.run")).count() == 1);
    }
}
