/*
 * Boots LogSystemService with the browser's uid in front and drives battery levels and the charge
 * counter so that one hour of use draws more than the scene's limit. It then checks that the
 * kernel and common log files were written to files/logsystem and that the tracker's event names
 * the browser scenario. Finally, it calls dump with shell-capture options and expects a refusal. A
 * second case checks that removing one run from the semicolon-separated log index keeps the other
 * runs' entries.
 */
package com.miui.powerkeeper.logsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.logsystem.log.logcatch.IndexCatch;
import com.miui.powerkeeper.thermal.ThermalTestSupport;
import com.miui.powerkeeper.tracker.Tracker;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.xiaomi.onetrack.OneTrack;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** An abnormal 1 % drop in a configured scene writes the log files and a track. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class LogSystemServiceTest {

    @Test
    public void abnormalDropWritesLogsAndTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "upload_log_pref", 1);
        // Maps uid 10050 to the browser package, so that a lookup by foreground uid finds it.
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.android.browser");
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // The starting charge counter; it is later set to 2700, so 300 is drawn.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000);
        LogSystemService service = ThermalTestSupport.bootAndStart(app, LogSystemService.class);

        // The browser (scene power 100 in log_system_config.json, threshold 2) stays in front.
        ThermalTestSupport.foreground("com.android.browser", 10050);
        // Two level broadcasts, 50 and then 49, happen before the clock moves.
        level(app, 50);
        level(app, 49);
        Thread.sleep(50);
        // One hour later 300 was drawn where 100 x 2 is the limit.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2700);
        // This drop to 48 comes after the hour has passed; the log and track checks follow it.
        level(app, 48);

        List<String> logs = new ArrayList<>();
        for (File file : new File(app.getFilesDir(), "logsystem").listFiles()) {
            // Removes the "_t" plus digits part from each name, so that timestamped files match
            // the fixed names checked below.
            logs.add(file.getName().replaceAll("_t\\d+", ""));
        }
        assertTrue(logs.toString(), logs.contains("kernel_s1") && logs.contains("commonlog_s1"));
        // Only the first tracker's OneTrack is read, and its first event's parameters are checked.
        Map<?, Tracker> trackers = ReflectionHelpers.getField(TrackerManager.getInstance(app), "mTrackerMap");
        OneTrack oneTrack = ReflectionHelpers.getField(trackers.values().iterator().next(), "mOneTrack");
        assertEquals("com.android.browser", oneTrack.mEventParams.get(0).get("scenario_name"));

        // The shell capture is refused without its debug property.
        StringWriter out = new StringWriter();
        // dump is called through reflection with a null descriptor and an auto-flushing writer, so
        // the refusal message is in out at once.
        ReflectionHelpers.callInstanceMethod(service, "dump",
                ReflectionHelpers.ClassParameter.from(java.io.FileDescriptor.class, null),
                ReflectionHelpers.ClassParameter.from(PrintWriter.class, new PrintWriter(out, true)),
                ReflectionHelpers.ClassParameter.from(String[].class, new String[] {"-s", "-p", "5", "-d", "2", "-c", "ls"}));
        assertTrue(out.toString(), out.toString().contains("Failed!! Feature is supported only in debug version."));
    }

    /** Clearing one run's entry from the stored log index keeps the other runs' entries. */
    @Test
    public void clearedRunLeavesTheOtherIndexEntries() {
        // The "200" entry is removed and the others keep their order.
        assertEquals("100;300", IndexCatch.deleteFileIndex("100;200;300", "200"));
    }

    private static void level(Application app, int level) {
        // Sent sticky so that receivers registered later still get the last level. A scale of 100
        // makes the level a percentage, and plugged 0 means not charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // Drains the loopers so the level change is handled before the next step.
        ThermalTestSupport.idle();
    }
}
