package com.misarel.happyfish.shake;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.misarel.happyfish.AppTest;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShakeAPITest extends AppTest {
    private MainActivity gameView() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        ApplicationActivity.mActivity = a;
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("curView");
            f.setAccessible(true);
            f.set(a, new org.cocos2dx.lib.Cocos2dxActivity(a));
        } catch (Exception e) { throw new RuntimeException(e); }
        System.load(new java.io.File("target/native/libhappyfish.982aea773d8c5efab0f8326c87359e07.so").getAbsolutePath());
        return a;
    }

    private static SensorEvent shake(SensorManager sensors, float x) {
        return SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, 0, 9.8f}).build();
    }

    @Test
    public void shakeSendsLocationToGame() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity game = gameView();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        ShakeAPI.setShakeEnabled(true);
        idle();
        SensorManager gameSensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        System.out.println("listeners " + shadowOf(gameSensors).hasListener(null));
        shadowOf(gameSensors).sendSensorEventToListeners(shake(gameSensors, 3));
        shadowOf(gameSensors).sendSensorEventToListeners(shake(gameSensors, 20));
        waitFor("locationInfo", () -> !nativeCalls("locationInfo").isEmpty());
        System.out.println(nativeCalls("locationInfo"));
        assertEquals(121.5, ShakeAPI.nativeGetLongtitude(), 0);
        assertEquals(31.25, ShakeAPI.nativeGetLatitude(), 0);
        ShakeAPI.vibrate(300);
        idle();
        Vibrator v = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(v).getMilliseconds());
    }

    @Test
    public void rules() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity game = gameView();
        ShakeAPI.setShakeEnabled(true);
        idle();
        SensorManager gameSensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " listeners " + shadowOf(gameSensors).getListeners());
        ShakeAPI.setShakeEnabled(false);
        idle();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShakeAPI.setShakeEnabled(true);
        idle();
        System.out.println(" listeners " + shadowOf(gameSensors).getListeners());
        ShakeAPI.simulateShake();
        ShakeAPI.simulateShake();
        System.out.println("LON " + ShakeAPI.nativeGetLongtitude() + " " + ShakeAPI.nativeGetLatitude());
        waitFor("locationInfo", () -> !nativeCalls("locationInfo").isEmpty());
        Thread.sleep(500);
        System.out.println(nativeCalls("locationInfo"));
    }
}
