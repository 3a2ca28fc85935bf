package com.miui.powerkeeper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class FakeGpsJobTest extends ManagerJobsBase {
    /** With the fakegps function on, a still GPS fix and still motion sensors mark the phone stationary. */
    @Test
    public void fakeGpsMarksThePhoneStationary() throws Exception {
        android.hardware.SensorManager sensors = mApp.getSystemService(android.hardware.SensorManager.class);
        android.hardware.Sensor accelerometer =
                org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(
                android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION));
        shadowOf(sensors).addSensor(accelerometer);
        SharedPrefUtil.getInstance(mApp).setBooleanValue("fakegps", true); // the cloud function's saved state
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(mApp.getSystemService(android.location.LocationManager.class))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);

        PowerKeeperManager manager = startApp();
        com.miui.powerkeeper.locationpolicy.FakeGpsController gps =
                ReflectionHelpers.getField(manager, "mFakeGpsController");
        assertNotNull(gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(android.location.LocationPolicyManager.from(mApp).mFakeGpsFeatureOn);
        shadowOf(mApp.getSystemService(android.location.LocationManager.class)).simulateGnssStatusStarted();
        shadowOf(Looper.getMainLooper()).idle();
        android.os.HandlerThread sampling = ReflectionHelpers.getField(gps, "mHandlerThread");
        // Four unchanged samples, 30 s apart, start the motion check.
        shadowOf(sampling.getLooper()).idleFor(java.time.Duration.ofSeconds(121));

        // The phone lies flat and still through both motion windows.
        for (int window = 0; window < 2; window++) {
            for (int i = 0; i < 5; i++) {
                shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                        .newBuilder().setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
        assertTrue(android.location.LocationPolicyManager.from(mApp).mPhoneStationary);
    }
}
