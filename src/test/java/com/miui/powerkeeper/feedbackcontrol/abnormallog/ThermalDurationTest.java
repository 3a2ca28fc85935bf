/*
 * Two cases run ThermalService on a board temperature file under a temporary sysfs root. The first
 * lets time pass in two temperature bands, triggers the "upload" settlement, and reads the
 * thermal_duration rows stored for the "other" scenario. The second destroys the collector mid-run
 * and checks two things: the elapsed time is stored in rows marked as interrupted, and the daily
 * settlement alarm is still scheduled. Each case clears the collector singleton first, so that it
 * is rebuilt on that case's application.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.control.MessageType;
import com.miui.powerkeeper.provider.ThermalDB.ThermalDurationConfigure;
import com.miui.powerkeeper.thermal.ShadowSysNodes;
import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.thermal.ThermalTestSupport;
import com.miui.powerkeeper.utils.FileUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Time per board temperature band is summed and the settlement stores it in thermal_duration rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class, shadows = ShadowSysNodes.class,
        instrumentedPackages = "com.miui.powerkeeper.utils")
public class ThermalDurationTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** The collector is a process singleton; each case's service builds it on its own app. */
    @Before
    public void newCollector() {
        // Without this reset, getInstance would return the collector built for an earlier test's
        // application.
        ReflectionHelpers.setStaticField(ThermalCollector.class, "sInstance", null);
    }

    @Test
    public void bandDurationsSettleIntoRows() throws Exception {
        // Makes both board() writes and the shadowed node reads resolve under this test's folder.
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        board(31500);
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);

        // 31.5 degrees (band 2) for 300 ms, then 41 degrees (band 7) from the next 10 s poll on.
        Thread.sleep(300);
        board(41000);
        // Advances the background looper by 11 s of simulated time, so the 10 s poll runs and
        // reads 41000.
        shadowOf(BackgroundThread.get().getLooper()).idleFor(Duration.ofSeconds(11));
        // This real sleep is the time that band 7 is expected to get. The 11 s of looper time is
        // not counted, as the upper bound of 5000 in the assertion below shows.
        Thread.sleep(200);

        // The "upload" action triggers the settlement that writes the rows.
        service.onStartCommand(new Intent(app, ThermalService.class).setAction("upload"), 0, 2);
        ThermalTestSupport.idle();
        // Screen on, no compound scenario: the time goes to the "other" state's rows.
        Map<Integer, Long> other = new HashMap<>();
        for (ThermalDurationConfigure row : ThermalDurationConfigure.getList(app)) {
            if (MessageType.OTHER.equals(row.getScenario())) {
                other.put(row.getRange(), row.getDuration());
            }
        }
        // Band 2 gets at least the 300 ms of real sleep. The limit of 5000 ms fails if the
        // simulated 11 s were added to it.
        assertTrue(other.toString(), other.get(2) >= 300 && other.get(2) < 5000);
        assertTrue(other.toString(), other.get(7) >= 200 && other.get(7) < 5000);
    }

    @Test
    public void destroySettlesAndKeepsTheDailyAlarm() throws Exception {
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        board(31500);
        ThermalTestSupport.bootAndStart(app, ThermalService.class);

        // Called directly on the singleton, so the settlement happens on destroy rather than on
        // the alarm.
        ThermalCollector.getInstance(app).onDestroy();
        // The time so far is stored as interrupted rows, and ThermalService's daily alarm stays.
        boolean interrupted = false;
        for (ThermalDurationConfigure row : ThermalDurationConfigure.getList(app)) {
            // The |= collects over all rows, so one interrupted "other" row is enough.
            interrupted |= row.getInterrupt() && MessageType.OTHER.equals(row.getScenario());
        }
        assertTrue(interrupted);
        boolean daily = false;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // Alarms set without a PendingIntent have a null operation and are skipped.
            daily |= alarm.operation != null && MessageType.ACTION_SETTLEMENT.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(daily);
    }

    private static void board(int temp) {
        // The value is written as text, in thousandths of a degree (31500 is 31.5 degrees).
        FileUtil.writeToFile(MessageType.BOARD_FILE, String.valueOf(temp));
    }
}
