/*
 * Applies the shake rules in order to one game run, with an accelerometer added before start. With
 * no last known location anywhere, a shake reports 999, 999 and the getters answer 1.0. Two quick
 * simulated shakes and a later sensor event show the spacing and threshold rules.
 * setIsOpenShake(2) while paused keeps the listener off after resume. Emptying
 * requestedPermissions makes setShakeEnabled show the permission toast, and restoring them plus a
 * pause and resume turns shake on. Later steps depend on state earlier steps leave, so the order
 * cannot change freely.
 */
package com.misarel.happyfish.shake;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, shake rules: with no fix anywhere a shake reports 999 (and the queries 1.0); shakes
 * under the threshold or within 400 ms of the last one are dropped; the game's setIsOpenShake(2)
 * while paused keeps shake off on resume; turned on without the location permission, shake shows the
 * toast and stays off, and once the player gives the permission, pause and resume turn it on.
 */
public class ShakeRulesTest extends AppTest {
    @Test
    public void shakeRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity game = startGame(null);
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);

        // Of the three shakes that follow, only one may reach locationInfo. The second simulated
        // shake comes within 400 ms of the first. The later sensor event, though past the 400 ms
        // gap, stays under the threshold.
        ShakeAPI.setShakeEnabled(true);
        idle();
        ShakeAPI.simulateShake();
        ShakeAPI.simulateShake();
        Thread.sleep(450);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{13, -13, 9.8f}).build());
        waitFor("locationInfo", () -> !nativeCalls("locationInfo").isEmpty());
        idle();
        // 999 is what the game hears with no fix at all, while the synchronous getters answer 1.0
        // instead.
        assertEquals(Arrays.asList("[native] ShakeAPI.locationInfo(999, 999)"), nativeCalls("locationInfo"));
        assertEquals(1.0, ShakeAPI.nativeGetLongtitude(), 0);
        assertEquals(1.0, ShakeAPI.nativeGetLatitude(), 0);

        controller.pause();
        // Called between pause and resume, setIsOpenShake(2) must keep the listener off even
        // though resume would otherwise register it again.
        ShakeAPI.setIsOpenShake(2);
        controller.resume();
        ApplicationActivity.setIsRunning(true);
        // The sleep and idle give any delayed registration time to happen, so an empty listener
        // list means shake really stayed off.
        Thread.sleep(300);
        idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // Emptying the package's requestedPermissions makes the location permission look absent;
        // the original array is put back further down.
        PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
        String[] held = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        ShakeAPI.setShakeEnabled(true);
        idle();
        // The toast must match the game's message character for character.
        assertEquals("请前往设置->应用->权限管理，允许游戏访问位置权限再使用此功能", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        info.requestedPermissions = held;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        // A GPS fix is set before the pause and resume so that the next shake reports it.
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller.pause();
        controller.resume();
        ApplicationActivity.setIsRunning(true);
        waitFor("shake on after the permission", () -> !shadowOf(sensors).getListeners().isEmpty());
        Thread.sleep(450);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{20, 0, 9.8f}).build());
        waitFor("locationInfo", () -> nativeCalls("locationInfo").size() == 2);
        // The longitude 114.0579 arrives as 114.058 while the latitude 22.5431 keeps all its
        // digits, so the assertion expects the shortened form.
        assertEquals("[native] ShakeAPI.locationInfo(22.5431, 114.058)", nativeCalls("locationInfo").get(1));
    }
}
