package com.miui.powerkeeper.millet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.tracker.Tracker;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.xiaomi.onetrack.OneTrack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import miui.greeze.GreezeManagerService;
import miui.greeze.IGreezeManager;

/** The per-uid CPU runtime count that FrozenAppController starts on the devices it knows. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, so that the manager is built here on the device set below.
// Instrumented, the count reads Robolectric's clock, which the test moves.
@Config(shadows = ShadowStaticWallpaper.class, instrumentedPackages = "com.miui.powerkeeper.millet")
public class CpuRuntimeJobTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private File mShowAll;

    /** The kernel's per-uid core times (ns) of one app: super, big and little cores. */
    private void coreTimes(long superNs) throws Exception {
        Files.write(mShowAll.toPath(), ("10070: <s> " + superNs + "[0] <b> 0[0] <l> 0[0]\n").getBytes());
    }

    private ShadowAlarmManager.ScheduledAlarm cpuRuntimeAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null
                    && "millet_cpuruntime".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** On a listed WALT device the per-uid CPU runtime count goes to the tracker every 12 h. */
    @Test
    public void cpuRuntimeReportEvery12Hours() throws Exception {
        Settings.Secure.putInt(mApp.getContentResolver(), "upload_log_pref", 1);
        // An unlisted device counts nothing and arms no alarm.
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setDevice("sunny");
        new CountUidCpuRuntime(mApp);
        assertNull(cpuRuntimeAlarm());

        // A listed Qualcomm device, as the gate reads it, with the greezer there so that millet starts.
        ShadowBuild.setDevice("liuqin");
        GreezeManagerService greezer = new GreezeManagerService();
        ShadowServiceManager.addBinderService("greezer", IGreezeManager.class, greezer);
        ReflectionHelpers.setField(FreezeBinder.getInstance(), "IGreeze", greezer);
        FrozenAppController.newCloudFrozenNewStatus = "true";
        // /proc/package/pkg/show_all of the device, here in a temporary folder; a running app.
        mShowAll = mFolder.newFile("show_all");
        ReflectionHelpers.setStaticField(CountUidCpuRuntime.class, "PKG_RUNTIME_INFO_TOTAL_USAGE_PATH", mShowAll.getPath());
        install("com.example.busy", 10070);
        runningProcess("com.example.busy", 10070);
        coreTimes(1000000000L);
        startApp();
        assertEquals(SystemClock.elapsedRealtime() + 43200000L, cpuRuntimeAlarm().getTriggerAtMs());

        // The first sample 3 s after the start; 4 min in the background with the screen on, 2 s of
        // core time; then 4 min with the screen off, 1 s more.
        Looper background = BackgroundThread.getHandler().getLooper();
        shadowOf(background).idleFor(Duration.ofSeconds(3));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        coreTimes(3000000000L);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(background).idleFor(Duration.ofSeconds(6));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        coreTimes(4000000000L);

        shadowOf(mApp.getSystemService(AlarmManager.class)).fireAlarm(cpuRuntimeAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(background).idle();
        Map<?, Tracker> trackers = ReflectionHelpers.getField(TrackerManager.getInstance(mApp), "mTrackerMap");
        OneTrack oneTrack = ReflectionHelpers.getField(trackers.values().iterator().next(), "mOneTrack");
        int report = oneTrack.mEventNames.indexOf("app_cpu_runtime_and_mem_time");
        JSONObject app = ((JSONArray) oneTrack.mEventParams.get(report).get("CountUidCpuRuntime")).getJSONObject(0);
        assertEquals("com.example.busy", app.getString("packageName"));
        assertEquals(2000, app.getLong("screenOnBgSuperCoreTime"));
        assertEquals(1000, app.getLong("screenOffBgSuperCoreTime"));
        // The next report is 12 h after this one.
        assertEquals(SystemClock.elapsedRealtime() + 43200000L, cpuRuntimeAlarm().getTriggerAtMs());
    }
}
