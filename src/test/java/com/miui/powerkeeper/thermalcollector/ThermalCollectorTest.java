/*
 * Runs two cases against the thermal collector after booting ThermalService. In the first, battery
 * broadcasts store rows in the ThermalInfo provider, and a settlement start uploads them through
 * OneTrack and clears them. In the second, a cloud config with an "apps" event makes a foreground
 * change store a row for the app that left the front. The cases share process singletons, so
 * NAME_ASCENDING fixes their order and the battery case runs first. The idle helper also drains
 * the collector's own looper.
 */
package com.miui.powerkeeper.thermalcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.onetrack.OneTrackManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.ThermalDB.ThermalInfo;
import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.thermal.ThermalTestSupport;
import com.xiaomi.onetrack.OneTrack;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The thermal_collector.json asset's battery trigger stores rows that settlement then uploads. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app's singletons outlive a case: the cases run in a fixed order
@Config(application = PowerKeeperApplication.class)
public class ThermalCollectorTest {

    @Test
    public void batteryTriggerStoresRowsThatTheDailyUploadSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        // bootAndStart's idle doesn't drain the collector's looper; this one does.
        idle();

        // The first level and each move of more than 5 levels collect a "total" row.
        battery(app, 90);
        // 90 is the first level, so it stores a row. 87 is only 3 below it, so nothing is stored.
        // 84 is 6 below 90, so it stores the second row. The move is measured from the last level
        // that stored a row: 87 to 84 is also only 3.
        battery(app, 87);
        assertEquals(1, rows(app));
        battery(app, 84);
        assertEquals(2, rows(app));

        // The daily alarm's settlement; the upload follows a minute later.
        service.onStartCommand(new Intent(app, ThermalService.class).setAction("settlement"), 0, 2);
        idle();
        // Moves the thermal thread's looper clock on a minute, so the upload queued by settlement
        // runs without real waiting.
        shadowOf(ThermalService.getThread().getLooper()).idleFor(Duration.ofSeconds(60));
        idle();
        OneTrack tracker = ReflectionHelpers.getField(OneTrackManager.getInstance(app), "mOneTrack");
        List<String> events = tracker.mEventNames;
        // The two stored rows give two uploaded events, the first named "total".
        assertEquals(2, events.size());
        assertEquals("total", events.get(0));
        // Uploaded rows are deleted, so the provider is empty again.
        assertEquals(0, rows(app));
    }

    /** With the cloud's "apps" event, a foreground change stores a row naming the app that left. */
    @Test
    public void foregroundChangeStoresTheAppThatLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThermalTestSupport.bootAndStart(app, ThermalService.class);
        // A local config with one event, "apps": its apps_foreground rule is collected by
        // CollectorThermal and fired by ForegroundTrigger, with extra "0".
        SimpleSettings.Misc.putString(app, "thermal_collector", "{\"work_status\":\"local\",\"thermal_cloud_event\":"
                + "[\"apps\"],\"parameters\":[{\"event\":\"apps\",\"rule\":[\"apps_foreground\"],\"collectors\":"
                + "{\"apps_foreground\":[\"CollectorThermal\"]},\"trigger\":{\"apps_foreground\":\"ForegroundTrigger\"},"
                + "\"extra\":\"0\"}]}");
        // Without this call the manager would keep the config it read at start.
        CollectorManager.getInstance().updateCloudData(); // as a cloud change of the config does
        idle();
        // Maps comes first, then chat; the row expected below names maps, the app that left when
        // chat came to the front.
        for (String pkg : new String[] {"com.example.maps", "com.example.chat"}) {
            ThermalTestSupport.foreground(pkg, 10050);
            idle();
            // Moves the collector looper's clock on 3 seconds after each change, so collection
            // delayed after the trigger runs.
            shadowOf(CollectorManager.getThread().getLooper()).idleFor(Duration.ofSeconds(3));
        }

        // Only rows of type "apps" are read; moveToFirst fails the test if none was stored.
        try (Cursor cursor = app.getContentResolver().query(ThermalInfo.CONTENT_URI, null,
                ThermalInfo.Columns.TYPE + "=?", new String[] {"apps"}, null)) {
            assertTrue(cursor.moveToFirst());
            // The INFO column holds a JSON object; pkn is the package and excep must be false.
            JSONObject row = new JSONObject(cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.INFO)));
            assertEquals("com.example.maps", row.getString("pkn"));
            assertFalse(row.getBoolean("excep"));
        }
    }

    private static void battery(Application app, int level) {
        // Scale 100 makes the level a percent, and a temperature of 350 is in tenths of a degree,
        // which is 35.0 degrees.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 350));
        idle();
    }

    private static void idle() {
        // The collector's looper is drained in each round along with the thermal ones.
        ThermalTestSupport.idle(CollectorManager.getThread().getLooper());
    }

    private static int rows(Application app) {
        try (Cursor cursor = app.getContentResolver().query(ThermalInfo.CONTENT_URI, null, null, null, null)) {
            // Counts rows of every type, not just one event's.
            return cursor.getCount();
        }
    }
}
