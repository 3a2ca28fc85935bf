package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import com.miui.powerkeeper.provider.PowerKeeperConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The active lists of the configure provider: what ActiveController holds, by type and by app,
 * and the audio pids through call().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitorPackageManager.class)
public class ActiveListProviderJobTest extends ManagerJobsBase {

    private int count(String path) {
        try (Cursor cursor = mApp.getContentResolver().query(
                Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void activeAppsAreListedByTypeAndByApp() throws Exception {
        // The network service tells its observers of interfaces; the VPN service names tun0's owner.
        java.util.List<android.net.INetworkManagementEventObserver> observers = vpnOnTun0("com.example.vpn");
        install("com.example.vpn", 10053);
        PowerKeeperManager manager = startApp();
        // the audio service reports that uid 10050 started playing in pid 4321
        manager.getActiveController().onAudioStatusChanged(4321, 10050, 1);

        try (Cursor cursor = mApp.getContentResolver().query(
                Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, "active/bytype/3"), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(10050, cursor.getInt(cursor.getColumnIndex("uid")));
        }
        assertEquals(0, count("active/bytype/4"));
        assertEquals(1, count("active/byapp/10050"));
        assertEquals(0, count("active/byapp/10051"));
        assertEquals(java.util.List.of(4321), mApp.getContentResolver().call(PowerKeeperConfigure.CONTENT_URI,
                "getActiveAudioPids", null, null).getIntegerArrayList("pids"));

        // The app-ops service reports an app's GPS use starting and stopping.
        android.util.ArrayMap<?, com.android.internal.app.IAppOpsActiveCallback> watchers = ReflectionHelpers.getField(
                mApp.getSystemService(android.app.AppOpsManager.class), "mActiveWatchers");
        com.android.internal.app.IAppOpsActiveCallback gps = watchers.valueAt(0);
        gps.opActiveChanged(android.app.AppOpsManager.OP_GPS, 10052, "com.example.maps", null, 0, true, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count("active/bytype/4"));
        gps.opActiveChanged(android.app.AppOpsManager.OP_GPS, 10052, "com.example.maps", null, 0, false, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, count("active/bytype/4"));

        // A VPN interface comes up for the VPN app, then goes.
        observers.get(0).interfaceAdded("tun0");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, count("active/bytype/8"));
        assertEquals(1, count("active/byapp/10053"));
        observers.get(0).interfaceRemoved("tun0");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, count("active/bytype/8"));
    }
}
