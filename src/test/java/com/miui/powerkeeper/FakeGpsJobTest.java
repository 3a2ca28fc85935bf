package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's singletons outlive a case: the cases run in a fixed order
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class FakeGpsJobTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** With the fakegps function on, a still GPS fix and still motion sensors mark the phone stationary. */
    @Test
    public void fakeGpsMarksThePhoneStationary() throws Exception {
        android.hardware.SensorManager sensors = mApp.getSystemService(android.hardware.SensorManager.class);
        android.hardware.Sensor accelerometer = addSensors();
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

    /** A blacklist download that fails is tried again on the next cloud update with the same md5. */
    @Test
    public void gpsBlacklistDownloadThatFailedIsTriedAgain() throws Exception {
        addSensors();
        PowerKeeperManager manager = startApp();
        cloudserver.LocalCloudServer server = new cloudserver.LocalCloudServer(mFolder.newFolder());
        try {
            SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());
            server.put("gpsblack/common/" + Build.DEVICE + "/md5", "{\"data\":\"v1\"}");
            manager.onCloudUpdate(); // no blacklist served yet
            String content = "gpsblack/common/" + Build.DEVICE;
            for (int i = 0; i < 100 && !server.requests().contains(content); i++) {
                Thread.sleep(50); // the download runs on a thread of its own
                shadowOf(Looper.getMainLooper()).idle();
            }

            server.put(content + "/index", "{\"data\":\"{\\\"black_packages\\\":[\\\"com.example.maps\\\"]}\"}");
            manager.onCloudUpdate();
            android.location.LocationPolicyManager policy = android.location.LocationPolicyManager.from(mApp);
            for (int i = 0; i < 100 && policy.mGpsBlackPackages.isEmpty(); i++) {
                Thread.sleep(50); // the download runs on a thread of its own
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(java.util.List.of("com.example.maps"), policy.mGpsBlackPackages);
        } finally {
            server.stop();
        }
    }

    /** At home on the home Wi-Fi, the place broadcast of a vendor app turns fake GPS on; another app's does not. */
    @Test
    public void homePlaceFromAVendorAppTurnsFakeGpsOn() {
        android.net.ConnectivityManager cm = mApp.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        com.miui.powerkeeper.locationpolicy.FakeGpsStateMachine gps =
                new com.miui.powerkeeper.locationpolicy.FakeGpsStateMachine(mApp, "fakegps", Looper.getMainLooper());
        gps.sendMessage(0); // GPS starts: the place is watched
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent home = new android.content.Intent("action_user_place_changed").putExtra("cur_place", 1);
        mApp.sendBroadcast(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(android.location.LocationPolicyManager.from(mApp).mFakeGpsFeatureOn);
        shadowOf(mApp).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API");
        mApp.sendBroadcast(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(android.location.LocationPolicyManager.from(mApp).mFakeGpsFeatureOn);
    }

    /** Adds the significant-motion sensor and the accelerometer that FakeGpsController needs; returns the accelerometer. */
    private android.hardware.Sensor addSensors() {
        android.hardware.SensorManager sensors = mApp.getSystemService(android.hardware.SensorManager.class);
        android.hardware.Sensor accelerometer =
                org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(
                android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION));
        shadowOf(sensors).addSensor(accelerometer);
        return accelerometer;
    }
}
