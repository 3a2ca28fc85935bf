/*
 * The test sets a discharging battery and a charge counter, turns battery-life logging on and
 * starts the power checker. After real time passes it lowers the counter by 100. It then asks the
 * checker to dump its estimate and parses the life and duration for power mode 2. The expected
 * ratio comes from the drained share of the capacity.
 */
package com.miui.powerkeeper.batterylife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ThermalTestSupport;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Battery life per power mode estimated from the drain the checker saw, dumped by the power checker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class BatteryLifeCheckerTest {

    @Test
    public void estimatesBatteryLifeAndDumpsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast reports 90 of 100 and discharging, which the checker can read on
        // start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        // The counter starts at 3000, and the later value of 2900 gives a drop of 100.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000);
        // the cloud turns battery life logging on for all devices
        SharedPrefUtil.getInstance(app).setStringValue("battery_life_do_log_params", "all");
        // Both the cloud parameter and this switch are set before the checker starts.
        SimpleSettings.Misc.putBoolean(app, "battery_life_do_log", true);
        PowerCheckerService checker = ThermalTestSupport.bootAndStart(app, PowerCheckerService.class);
        // The checker's own handler thread is taken by reflection, so its queued start-up work can
        // be run.
        HandlerThread thread = ReflectionHelpers.getField(checker, "mHandlerThread");
        ThermalTestSupport.idle(thread.getLooper());

        // 100 of the 1000 (the power profile's capacity) drawn over 21 s with the screen on.
        Thread.sleep(21000);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2900);
        dump(checker, "batterylife", "-a");
        // The checker's thread is idled after the -a dump, so work queued there runs before the
        // plain dump is read.
        ThermalTestSupport.idle(thread.getLooper());

        String out = dump(checker, "batterylife");
        // Takes the first life and the first duration values in the power mode 2 block of the
        // dump.
        Matcher m = Pattern.compile("powerMode: 2\\s+count\\[\\]=.*\\s+life\\[\\]=(\\d+),.*\\s+duration\\[\\]=(\\d+),").matcher(out);
        assertTrue(out, m.find());
        int life = Integer.parseInt(m.group(1));
        int seconds = Integer.parseInt(m.group(2));
        // a full battery lasts ten times the time that drew a tenth of it
        assertTrue(out, seconds >= 21 && life == seconds * 10);
    }

    private static String dump(PowerCheckerService service, String... args) {
        StringWriter out = new StringWriter();
        // Passes no file descriptor, and the writer flushes on each line, so the string is
        // complete when it is returned.
        service.dump(null, new PrintWriter(out, true), args);
        return out.toString();
    }
}
