package com.miui.powerkeeper.siming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;

import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.siming.shaosi.AppUsageN;
import com.miui.powerkeeper.siming.shaosi.SmartPower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import miui.process.ForegroundInfo;
import service.ServiceHub;

/** SmartPower's strategies, started as the manager starts them at boot. */
@RunWith(RobolectricTestRunner.class)
// AppUsageN reads the wall clock: instrumented, it reads Robolectric's clock, which the test moves.
@Config(shadows = ShadowStaticWallpaper.class, instrumentedPackages = "com.miui.powerkeeper.siming.shaosi")
public class SmartPowerJobsTest extends ManagerJobsBase {

    private void foreground(String pkg, int uid, ForegroundInfo last) {
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = pkg;
        info.mForegroundUid = uid;
        info.mLastForegroundUid = last == null ? -1 : last.mForegroundUid;
        EventsAggregator.getInstance(mApp).notifyForForegroundInfo(info);
    }

    /** Job 9: per-package usage sessions; the hourly consumption needs 7 of them. */
    @Test
    public void appUsageNeedsSevenSessions() {
        startApp();
        SmartPower.start(mApp);
        AppUsageN usage = (AppUsageN) ServiceHub.getInstance().getService(104);
        Looper smartPower = ReflectionHelpers.<android.os.Handler>getField(usage, "notifyHandler").getLooper();
        BatteryManager battery = mApp.getSystemService(BatteryManager.class);
        int charge = 4000000;
        ForegroundInfo video = new ForegroundInfo();
        video.mForegroundUid = 10080;
        for (int session = 1; session <= 7; session++) {
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.example.video", 10080, null);
            shadowOf(smartPower).idle();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
            charge -= 1000;
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.example.launcher", 10081, video);
            shadowOf(smartPower).idle();
            if (session == 6) {
                assertEquals(-1f, usage.getAverageConsumptionPerHour("com.example.video"), 0f);
            }
        }
        // Each half-hour session drained one step of the battery capacity: two steps per hour.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1000);
        int step = (int) BSHelper.getCurrentBatteryCap();
        assertEquals(2f * step, usage.getAverageConsumptionPerHour("com.example.video"), 0.01f);
        // A session under 10 minutes is not counted.
        assertEquals(-1f, usage.getAverageConsumptionPerHour("com.example.launcher"), 0f);
    }
}
