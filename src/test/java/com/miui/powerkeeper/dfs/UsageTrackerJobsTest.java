package com.miui.powerkeeper.dfs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;

import com.android.internal.app.IBatteryStats;
import com.miui.misight.MiEvent;
import com.miui.misight.MiSight;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.siming.shaosi.AppUsageN;
import com.miui.powerkeeper.siming.shaosi.SmartPower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import miui.process.ForegroundInfo;
import power.PowerComponent;
import service.ServiceHub;

/** The foreground-app drain tracker of DFS, with SmartPower's usage history, as built at boot. */
@RunWith(RobolectricTestRunner.class)
// Both parts read the wall clock: instrumented, they read Robolectric's clock, which the test moves.
@Config(shadows = ShadowStaticWallpaper.class,
        instrumentedPackages = {"com.miui.powerkeeper.siming.shaosi", "com.miui.powerkeeper.dfs"})
public class UsageTrackerJobsTest extends ManagerJobsBase {

    private void foreground(String pkg, int uid, int lastUid) {
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = pkg;
        info.mForegroundUid = uid;
        info.mLastForegroundUid = lastUid;
        EventsAggregator.getInstance(mApp).notifyForForegroundInfo(info);
    }

    /** A tracked app drains far above its own history: the drain is reported with its reasons. */
    @Test
    public void trackedAppDrainReportsReason() throws Exception {
        ShadowServiceManager.addBinderService("batterystats", IBatteryStats.class, DfsJobsTest.batteryStats());
        startApp();
        SmartPower.start(mApp);
        AppUsageN usage = (AppUsageN) ServiceHub.getInstance().getService(104);
        Looper smartPower = ReflectionHelpers.<android.os.Handler>getField(usage, "notifyHandler").getLooper();
        DfsPowerManager dfs = PowerComponent.create(mApp).getCore();
        Looper dfsLooper = ReflectionHelpers.<android.os.HandlerThread>getField(dfs, "mHandlerThread").getLooper();
        shadowOf(dfsLooper).idle(); // init() registers for the events on the DFS thread first
        EventsAggregator.getInstance(mApp).notifyForCharging(false);
        shadowOf(dfsLooper).idle();

        // Seven ordinary half-hour sessions of the chat app: 10 a session.
        BatteryManager battery = mApp.getSystemService(BatteryManager.class);
        int charge = 4000000;
        for (int session = 0; session < 7; session++) {
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.tencent.mm", 10100, -1);
            shadowOf(smartPower).idle();
            shadowOf(dfsLooper).idle();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
            charge -= 10;
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.example.launcher", 10101, 10100);
            shadowOf(smartPower).idle();
            shadowOf(dfsLooper).idle();
        }

        // Then a session that drains a hundred times as much, with a VPN on throughout (the
        // documented dump option injects the VPN event).
        foreground("com.tencent.mm", 10100, -1);
        shadowOf(dfsLooper).idleFor(Duration.ofSeconds(61));
        dfs.dump(new java.io.PrintWriter(new java.io.StringWriter()), new String[]{"-u", "vpn", "1"});
        shadowOf(dfsLooper).idle();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge - 1000);
        int sent = MiSight.sSentEvents.size();
        foreground("com.example.launcher", 10101, 10100);
        shadowOf(dfsLooper).idle();

        boolean vpn = false;
        for (MiEvent event : MiSight.sSentEvents.subList(sent, MiSight.sSentEvents.size())) {
            if (event.getEventId() == 903112000 && "com.tencent.mm".equals(event.mValues.get("packageName"))) {
                for (MiEvent reason : (MiEvent[]) event.mValues.get("reasons")) {
                    vpn |= "vpn_enabled".equals(reason.mValues.get("reasonDesc"));
                }
            }
        }
        assertTrue(vpn);
    }

    /** The foreground report goes empty before a tracked app's first minute is over: nothing is tracked. */
    @Test
    public void foregroundGoneBeforeTrackingStarts() throws Exception {
        ShadowServiceManager.addBinderService("batterystats", IBatteryStats.class, DfsJobsTest.batteryStats());
        startApp();
        DfsPowerManager dfs = PowerComponent.create(mApp).getCore();
        Looper dfsLooper = ReflectionHelpers.<android.os.HandlerThread>getField(dfs, "mHandlerThread").getLooper();
        shadowOf(dfsLooper).idle(); // init() registers for the events on the DFS thread first
        EventsAggregator.getInstance(mApp).notifyForCharging(false);
        shadowOf(dfsLooper).idle();

        foreground("com.tencent.mm", 10100, -1);
        shadowOf(dfsLooper).idleFor(Duration.ofSeconds(30));
        EventsAggregator.getInstance(mApp).notifyForForegroundInfo(null);
        shadowOf(dfsLooper).idleFor(Duration.ofSeconds(31));

        java.io.StringWriter out = new java.io.StringWriter();
        dfs.dump(new java.io.PrintWriter(out, true), new String[]{"-u"});
        assertTrue(out.toString(), out.toString().contains("mTracking=false"));
    }
}
