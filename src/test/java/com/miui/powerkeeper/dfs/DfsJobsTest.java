package com.miui.powerkeeper.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.WakeLockStats;
import android.os.connectivity.WifiBatteryStats;

import com.android.internal.app.IBatteryStats;
import android.os.Looper;

import com.miui.misight.MiSight;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import power.PowerComponent;

/** DFS standby drain detection, built as the manager builds it at boot (the power component). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStaticWallpaper.class)
public class DfsJobsTest extends ManagerJobsBase {
    private DfsPowerManager mDfs;
    private Looper mLooper;

    private void idle() {
        shadowOf(mLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mLooper).idle();
    }

    /** A night standby on battery: screen off, the timeout alarm, six hours, then unlock. */
    private int standby(int startCharge, int endCharge) throws Exception {
        BatteryManager battery = mApp.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, startCharge);
        int sent = MiSight.sSentEvents.size();
        EventsAggregator events = EventsAggregator.getInstance(mApp);
        events.notifyScreenStateChanged(false);
        idle();
        fireScreenOffTimeout(false);
        idle();
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, endCharge);
        events.notifyScreenStateChanged(true);
        events.notifyForUserPresent();
        idle();
        return MiSight.sSentEvents.size() - sent;
    }

    /** The device's batterystats with nothing recorded: no wakelocks, no Wi-Fi activity. */
    static IBatteryStats batteryStats() {
        return (IBatteryStats) Proxy.newProxyInstance(IBatteryStats.class.getClassLoader(),
                new Class[]{IBatteryStats.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return new Binder();
                        case "getWakeLockStats":
                            return new WakeLockStats(new ArrayList<>(), new ArrayList<>());
                        case "getWifiBatteryStats":
                            return new WifiBatteryStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                    new long[5], new long[5], new long[5], 0);
                        default:
                            Class<?> type = method.getReturnType();
                            return type == long.class ? 0L : type == int.class ? 0
                                    : type == boolean.class ? false : null;
                    }
                });
    }

    /** A drain over the threshold sends a MiSight event, one under it sends nothing. */
    @Test
    public void nightStandbyDrainSendsMiSightEvent() throws Exception {
        startNight();

        // The charge counter's drop over six hours: 10 is under the abnormal current, 1000000 over it.
        assertEquals(0, standby(4000000, 3999990));
        assertEquals(1, standby(4000000, 3000000));
        assertTrue(MiSight.sSentEvents.get(MiSight.sSentEvents.size() - 1).getEventId() >= 903111101);
    }

    /** The screen woken on the lock screen when the timeout fires does not block the next night standby. */
    @Test
    public void lockScreenWakeAtTimeoutKeepsNextStandby() throws Exception {
        startNight();

        // Screen off, then on for the lock screen only; the timeout alarm fires (and is gone) meanwhile.
        EventsAggregator events = EventsAggregator.getInstance(mApp);
        events.notifyScreenStateChanged(false);
        idle();
        events.notifyScreenStateChanged(true);
        idle();
        fireScreenOffTimeout(true);
        idle();

        assertEquals(1, standby(4000000, 3000000));
    }

    /** The app and its DFS core started, and the night begun through the documented dump option. */
    private void startNight() throws Exception {
        ShadowServiceManager.addBinderService("batterystats", IBatteryStats.class, batteryStats());
        startApp();
        mDfs = PowerComponent.create(mApp).getCore();
        mLooper = ReflectionHelpers.<android.os.HandlerThread>getField(mDfs, "mHandlerThread").getLooper();
        idle();
        mDfs.dump(new PrintWriter(new StringWriter()), new String[]{"-i"}); // as if the night began
        idle();
    }

    /** Sends the DFS screen-off timeout alarm; with cancel, the alarm is then gone, as a fired alarm is. */
    private void fireScreenOffTimeout(boolean cancel) throws Exception {
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("action.powerkeeper.dfs.screenoff_timeout".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                if (cancel) {
                    alarms.cancel(alarm.operation);
                }
            }
        }
    }
}
