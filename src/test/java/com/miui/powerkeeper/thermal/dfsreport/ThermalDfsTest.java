/*
 * Drives the board temperature past its scene limit and checks that exactly one MiSight event is
 * sent, with the high-temperature collection id and the reading under broadTemp. Setup lists this
 * build's device in thermal_dfs_device, reports an active Wi-Fi network, boots ThermalService and
 * sends a battery broadcast at 46.0 degrees. Each reading is written to the board sensor node,
 * which ShadowSysNodes and ShadowSysNodeObserver redirect into the temporary folder, and is also
 * handed to the EventsAggregator. Sent events are read as a snapshot of MiSight.sSentEvents.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.miui.misight.MiEvent;
import com.miui.misight.MiSight;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ShadowSysNodeObserver;
import com.miui.powerkeeper.thermal.ShadowSysNodes;
import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.thermal.ThermalTestSupport;
import com.miui.powerkeeper.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A board temperature over its scene's limit is reported to MiSight. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class, shadows = {ShadowSysNodes.class, ShadowSysNodeObserver.class},
        instrumentedPackages = "com.miui.powerkeeper.utils")
public class ThermalDfsTest {
    // A fresh folder for each run, removed afterwards, so node files from one run never reach
    // another.
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void boardTemperatureOverSceneLimitSendsMiSightEvent() throws Exception {
        // Set before the boot, so node paths opened while the service starts are already
        // redirected.
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        // Build.DEVICE is appended so the list holds the running device, whatever it is.
        SimpleSettings.Misc.putString(app, "thermal_dfs_device", "zorn," + Build.DEVICE);
        // the phone is on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ThermalTestSupport.bootAndStart(app, ThermalService.class);

        // The battery is at 46.0 degrees, close to the board: the board reading is trusted.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 460).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Delivers the sticky battery broadcast before any board reading is sent.
        ThermalTestSupport.idle();

        // Below the default scene limit (48000 in scene_temp.xml) nothing is reported.
        boardTemperature(46000);
        assertEquals(0, sent().size());

        boardTemperature(50000);
        // Polls for up to 5 seconds of wall time, sleeping 100 ms and draining the loopers each
        // round, and stops as soon as an event appears; an event that comes later fails the size
        // check below.
        long deadline = System.currentTimeMillis() + 5000;
        while (sent().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            ThermalTestSupport.idle();
        }
        List<MiEvent> events = sent();
        assertEquals(1, events.size());
        assertEquals(ReportEventNum.HighTempDataColltNum.getDataNum(), events.get(0).getEventId());
        // The literal is boxed to Integer for assertEquals(Object, Object), so the stored value
        // must be an Integer 50000; a Long would not be equal.
        assertEquals(50000, events.get(0).mValues.get("broadTemp"));
    }

    private static void boardTemperature(int temp) {
        // The node is written before the aggregator hears the reading, so anything reading or
        // watching the node sees the same value.
        FileUtil.writeToFile("/sys/class/thermal/thermal_message/board_sensor_temp", String.valueOf(temp));
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForBoardTemperature(temp);
        ThermalTestSupport.idle();
    }

    private static List<MiEvent> sent() {
        // Copies under the list's own lock, so callers get a snapshot that a concurrent append
        // can't change.
        synchronized (MiSight.sSentEvents) {
            return new ArrayList<>(MiSight.sSentEvents);
        }
    }
}
