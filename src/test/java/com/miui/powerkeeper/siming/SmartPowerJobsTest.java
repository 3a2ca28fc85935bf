package com.miui.powerkeeper.siming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;

import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.millet.ShadowStaticWallpaper;
import com.miui.powerkeeper.siming.shaosi.AppUsageN;
import com.miui.powerkeeper.siming.shaosi.BaseMonitor;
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

    /** The theme manager's provider, which hands out the current theme's runtime file. */
    public static class ThemeProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle result = new android.os.Bundle();
            result.putString("drmFile", "title=Blue, onlineId=42, localId=7, isMaml=false, isDynamicMaml=false");
            return result;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    private String dumpTheme() {
        java.io.StringWriter out = new java.io.StringWriter();
        ((BaseMonitor) ServiceHub.getInstance().getService(300)).dump(null, new java.io.PrintWriter(out, true), null);
        return out.toString();
    }

    /**
     * Per-package usage sessions; the hourly consumption needs 7 of them. The theme monitor
     * samples once the launcher is in front.
     */
    @Test
    public void appUsageNeedsSevenSessions() throws Exception {
        // A phone in use for a while with a 1 min screen timeout and a theme applied.
        mApp.getSharedPreferences("com.miui.powerkeeper_preferences", 0).edit()
                .putLong("first_power_on", org.robolectric.shadows.ShadowSystem.currentTimeMillis()).commit();
        android.provider.Settings.System.putInt(mApp.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        org.robolectric.Robolectric.buildContentProvider(ThemeProvider.class).create("com.android.thememanager.theme_provider");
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

        // Another app in front: no sampling; then the launcher (3.5 h after the last sample).
        assertFalse(dumpTheme().contains("Sampling count"));
        foreground("com.miui.home", 10082, video);
        shadowOf(smartPower).idleFor(Duration.ofSeconds(3));
        String dump = "";
        for (int i = 0; i < 100 && !dump.contains("Sampling count"); i++) {
            Thread.sleep(10);
            dump = dumpTheme();
        }
        assertTrue(dump, dump.contains("Sampling count"));
        foreground("com.example.video", 10080, null); // leaving the launcher stops the sampling
        shadowOf(smartPower).idle();
    }

    /** Plugged in again soon with more than 20 apps held in memory: the stored sessions stay. */
    @Test
    public void appUsageKeepsStoredSessionsWhenManyAppsAreSaved() throws Exception {
        startApp();
        SmartPower.start(mApp);
        AppUsageN usage = (AppUsageN) ServiceHub.getInstance().getService(104);
        Looper smartPower = ReflectionHelpers.<android.os.Handler>getField(usage, "notifyHandler").getLooper();
        BatteryManager battery = mApp.getSystemService(BatteryManager.class);
        EventsAggregator events = EventsAggregator.getInstance(mApp);
        int charge = 4000000;
        ForegroundInfo music = new ForegroundInfo();
        music.mForegroundUid = 10090;
        for (int session = 1; session <= 7; session++) {
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.example.music", 10090, null);
            shadowOf(smartPower).idle();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
            charge -= 1000;
            shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, charge);
            foreground("com.example.home", 10091, music);
            shadowOf(smartPower).idle();
        }
        // Plugged in: the sessions go to the app's file. Unplugged, the music app and 20 others
        // are cold started, then the phone is plugged in again.
        events.notifyForCharging(true);
        shadowOf(smartPower).idle();
        float perHour = usage.getAverageConsumptionPerHour("com.example.music");
        assertTrue(perHour > 0);
        events.notifyForCharging(false);
        for (int app = 0; app <= 20; app++) {
            ForegroundInfo info = new ForegroundInfo();
            info.mForegroundPackageName = app == 0 ? "com.example.music" : "com.example.app" + app;
            info.mForegroundUid = 10090 + 2 * app;
            info.mFlags = 1;
            events.notifyForForegroundInfo(info);
        }
        events.notifyForCharging(true);
        shadowOf(smartPower).idle();
        assertEquals(perHour, usage.getAverageConsumptionPerHour("com.example.music"), 0.01f);
    }
}
