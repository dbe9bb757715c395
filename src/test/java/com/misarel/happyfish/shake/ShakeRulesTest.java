package com.misarel.happyfish.shake;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, shake rules: with no fix anywhere a shake reports 999 (and the queries 1.0); shakes
 * under the threshold or within 400 ms of the last one are dropped; the game's setIsOpenShake(2)
 * while paused keeps shake off on resume; turned on without the location permission, shake comes on
 * when the game turns it on again with the permission.
 */
public class ShakeRulesTest extends AppTest {
    @Test
    public void shakeRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity game = startGame(null);
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);

        ShakeAPI.setShakeEnabled(true);
        idle();
        ShakeAPI.simulateShake();
        ShakeAPI.simulateShake();
        Thread.sleep(450);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{13, -13, 9.8f}).build());
        waitFor("locationInfo", () -> !nativeCalls("locationInfo").isEmpty());
        idle();
        assertEquals(Arrays.asList("[native] ShakeAPI.locationInfo(999, 999)"), nativeCalls("locationInfo"));
        assertEquals(1.0, ShakeAPI.nativeGetLongtitude(), 0);
        assertEquals(1.0, ShakeAPI.nativeGetLatitude(), 0);

        controller.pause();
        ShakeAPI.setIsOpenShake(2);
        controller.resume();
        ApplicationActivity.setIsRunning(true);
        Thread.sleep(300);
        idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        String[] held = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        ShakeAPI.setShakeEnabled(true);
        idle();
        info.requestedPermissions = held;
        ShakeAPI.setShakeEnabled(true);
        idle();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }
}
