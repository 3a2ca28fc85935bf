/*
 * Checks that battery and package events travel from system broadcasts through the manager to
 * listeners on the events aggregator. One recorder is registered for charging, battery-level and
 * package-added messages. A sticky battery broadcast and then a package-added event are sent, each
 * followed by settle. The recorded messages must then match exactly and in order.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.UserHandle;

import com.miui.powerkeeper.event.EventsAggregator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The in-process event bus as the app joins it: system events reach the manager's observers,
 * and the manager hands them to the event hub, whose listeners get them on their own handler.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void batteryAndPackageEventsReachHubListeners() throws Exception {
        CoreTestSupport.phoneState();
        Application app = RuntimeEnvironment.getApplication();
        new ServiceHost(app).startRecordedServices();
        CoreTestSupport.settle();
        EventsAggregator hub = PowerKeeperManager.getInstance(app).getEventsAggregator();
        CoreTestSupport.Recorder recorder = new CoreTestSupport.Recorder();
        hub.registerForCharging(recorder);
        hub.registerBatteryLevelListener(recorder);
        hub.registerPackageAddedListener(recorder);

        // Plugged into AC at 57 of 100, after phoneState's unplugged 80, so both the charging
        // state and the level differ from before.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        CoreTestSupport.settle();
        // UserHandle.getUid combines user 0 with app id 10060; for user 0 the result is 10060
        // itself.
        int uid = UserHandle.getUid(0, 10060);
        ShadowPackageMonitorPackageManager.sendPackageEvent(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", "com.x", null)).putExtra(Intent.EXTRA_UID, uid)
                .putExtra(Intent.EXTRA_USER_HANDLE, 0));
        CoreTestSupport.settle();

        // Each entry is what, arg1, arg2 and obj: charging with args 0 0 and obj true, level with
        // 57 and -1 and no obj, and package added with arg2 the uid and obj the package name.
        assertEquals(List.of(
                EventsAggregator.COMMON_MSG_CHARGING_STATE_CAHNGE + " 0 0 true",
                EventsAggregator.COMMON_MSG_BATTERY_LEVEL_CHANGE + " 57 -1 null",
                EventsAggregator.COMMON_MSG_PACKAGE_ADDED + " 0 " + uid + " com.x"), recorder.heard);
    }
}
