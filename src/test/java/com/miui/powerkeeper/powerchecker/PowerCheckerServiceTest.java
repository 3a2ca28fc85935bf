/*
 * Robolectric tests of PowerCheckerService, which tracks per-uid battery use, records apps that go
 * over their limits and, under a cloud policy, notifies about or kills them. Each test starts from
 * a reset BatteryStatsImpl, two installed apps and a battery at 80% on discharge. It starts the
 * service as at boot, then feeds it battery levels, wakelocks, cpu time and alarm firings while
 * the Robolectric clock moves forward. Work is only visible after idle() drains both the main
 * looper and the service's handler looper. Results are read from the record file, from dump output
 * and, through reflection, from notification lists and night records.
 */
package com.miui.powerkeeper.powerchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.os.BatteryStatsImpl;
import com.miui.powerkeeper.CoreTestSupport;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.TimeScheduleManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.whetstone.WhetstoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class PowerCheckerServiceTest {
    /**
     * Two app-range uids: DRAIN_UID is the one given heavy use in the tests, and QUIET_UID light
     * use or none.
     */
    private static final int DRAIN_UID = 10050;
    private static final int QUIET_UID = 10051;

    private Context mContext;
    /**
     * The system BatteryStatsImpl that the service reads from; the tests write wakelocks, scans
     * and cpu time into it directly.
     */
    private BatteryStatsImpl mStats;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        CoreTestSupport.startAfresh(mContext);
        mStats = BatteryStatsImpl.getSystemStats();
        // getSystemStats returns one shared instance, so it is reset here; otherwise wakelock time
        // from an earlier test would still count.
        mStats.resetAllStatsCmdLocked();
        // Whetstone keeps its kill list and foreground app in static fields, so both are cleared
        // before each test.
        WhetstoneManager.sKilled.clear();
        WhetstoneManager.sForegroundPreTaskApp = null;
        ManagerJobsBase.install("com.example.drain", DRAIN_UID);
        ManagerJobsBase.install("com.example.quiet", QUIET_UID);
        // The starting state for every test is 80% and unplugged; the later battery() calls drop
        // the level or plug the device in from here.
        battery(80, 0);
    }

    /** The battery as the system reports it: to the record and as the sticky broadcast. */
    private void battery(int level, int plugged) {
        // A plugged value of 0 means discharging and any other value means charging, so
        // battery(80, AC) followed by battery(80, 0) is an unplug at the same level.
        int status = plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING;
        // The stats record and the broadcast get the same status, plug and level, so both views of
        // the battery agree.
        mStats.setBatteryStateLocked(status, BatteryManager.BATTERY_HEALTH_GOOD, plugged, level, 250, 4000);
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // The broadcast is sticky, so receivers registered later still get the last level; idling
        // the main looper runs the receivers that are already registered.
        mContext.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PowerCheckerService startService() {
        // The service is started with ACTION_BOOT_COMPLETED, as it is at boot, and then idled so
        // its startup work is done before it is returned.
        PowerCheckerService service = Robolectric.buildService(PowerCheckerService.class,
                new Intent(Intent.ACTION_BOOT_COMPLETED)).create().startCommand(0, 1).get();
        idle(service);
        return service;
    }

    private static void idle(PowerCheckerService service) {
        // Three rounds because work on one looper can post to the other; a single round of each
        // could leave a step still queued.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(service.mHandler.getLooper()).idle();
        }
    }

    /**
     * Holds a partial wakelock named "sync" for exactly heldMinutes by moving the clock between
     * start and stop; for example, 60 gives the uid 60 minutes of wakelock time.
     */
    private void wakelock(int uid, long heldMinutes) {
        mStats.noteStartWakeLocked(uid, 0, "sync", BatteryStats.WAKE_TYPE_PARTIAL);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(heldMinutes));
        mStats.noteStopWakeLocked(uid, 0, "sync", BatteryStats.WAKE_TYPE_PARTIAL);
    }

    private String recordFile() throws IOException {
        File file = new File(mContext.getFilesDir(), PowerCheckerService.RECORD_FILE);
        // Returns "" when no record has been written, so the contains checks return false instead
        // of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    /** The cycle alarm the service armed, among the app's alarms. */
    private org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm cycleAlarm() {
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped; the cycle alarm is picked out by the
            // action of the intent saved in its PendingIntent.
            if (alarm.operation != null && "com.miui.powerkeeper.powerchecker.startpowercheck".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // Null means the cycle alarm is not armed; fireCycleAlarm and the trigger-time check both
        // assume that it is.
        return null;
    }

    /** Fires the cycle alarm the service armed, as AlarmManager would. */
    private void fireCycleAlarm(PowerCheckerService service) throws Exception {
        // Sends the armed PendingIntent directly rather than moving the clock to its trigger time,
        // then idles so the check it starts runs to the end.
        cycleAlarm().operation.send();
        idle(service);
    }

    @Test
    public void binderSetsAndRefusesAndTriggersACheck() throws Exception {
        PowerCheckerService service = startService();
        IPowerChecker binder = IPowerChecker.Stub.asInterface(service.onBind(new Intent()));

        // Calls made as SYSTEM_UID may set and read the settings of another uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        binder.setUidPartialWakelockLimitRatio(DRAIN_UID, 30);
        binder.setUidWifiScanLimitRatio(DRAIN_UID, 0);
        assertTrue(binder.setUidLogTags(DRAIN_UID, Arrays.asList("SyncTag")));
        assertEquals(Arrays.asList("SyncTag"), binder.getUidLogTags(DRAIN_UID));
        StringWriter dump = new StringWriter();
        // The "nocheck" dump lists the per-uid limits: the 30% wakelock ratio appears in it, while
        // the wifi scan ratio of 0 does not.
        service.dump(null, new PrintWriter(dump), new String[] {"nocheck"});
        assertTrue(dump.toString().contains("uid = " + DRAIN_UID + ", partial wake lock time limit ratio: 30%"));
        assertFalse(dump.toString().contains("wifi scan time limit ratio: 0%"));

        // another app may not change or read this uid's settings
        ShadowBinder.setCallingUid(QUIET_UID);
        // A caller with a different uid gets false from the set call and null from the get call
        // for DRAIN_UID.
        assertFalse(binder.setUidLogTags(DRAIN_UID, Arrays.asList("Other")));
        assertNull(binder.getUidLogTags(DRAIN_UID));
        binder.triggerPowerChecker();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // with no battery drop yet a trigger does nothing; after a drop it runs a check
        wakelock(DRAIN_UID, 60);
        binder.triggerPowerChecker();
        idle(service);
        // A 60-minute wakelock with no drop in the battery level still leaves nothing in the
        // record.
        assertFalse(recordFile().contains("com.example.drain"));
        // the first level the service hears is its starting point; the next lower one is a drop
        battery(79, 0);
        idle(service);
        // Trace: at 79 mPowerCheckerReady stays false and at 78 it becomes true; the trigger then
        // runs a check, clears the flag and records the drain app with its 60 wakelock minutes.
        assertFalse(service.mPowerCheckerReady);
        battery(78, 0);
        idle(service);
        assertTrue(service.mPowerCheckerReady);
        binder.triggerPowerChecker();
        idle(service);
        assertFalse(service.mPowerCheckerReady);
        assertTrue(recordFile().contains("Package Name: com.example.drain (uid = " + DRAIN_UID + ")"));
    }

    @Test
    public void cycleRecordsAnAppOverItsLimitOnly() throws Exception {
        PowerCheckerService service = startService();
        // Trace: drain holds a wakelock for 30 minutes and quiet for 2, then 30 more minutes pass;
        // only drain is recorded, with the wakelock_hold_too_long keyword.
        wakelock(DRAIN_UID, 30);
        wakelock(QUIET_UID, 2);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        fireCycleAlarm(service);

        String records = recordFile();
        assertTrue(records, records.contains("Keyword: com.example.drain:android_wakelock_hold_too_long"));
        assertTrue(records.contains("Package Name: com.example.drain (uid = " + DRAIN_UID + ")"));
        assertFalse(records.contains("com.example.quiet"));
        // the cycle re-arms itself, one interval from now
        assertEquals(android.os.SystemClock.elapsedRealtime() + 600000, cycleAlarm().getTriggerAtMs());
    }

    @Test
    public void zeroWakeupIntervalLimitIsRefusedAndChecksGoOn() throws Exception {
        PowerCheckerService service = startService();
        IPowerChecker binder = IPowerChecker.Stub.asInterface(service.onBind(new Intent()));
        // an app sets its own average wakeup interval limit to zero
        ShadowBinder.setCallingUid(DRAIN_UID);
        // The app sets its own average wakeup interval limit to zero; a check still runs and still
        // records it, so the zero value did not stop checks.
        binder.setUidAverageWakeupIntervalLimit(DRAIN_UID, 0);
        wakelock(DRAIN_UID, 30);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        fireCycleAlarm(service);
        assertTrue(recordFile().contains("Package Name: com.example.drain (uid = " + DRAIN_UID + ")"));
    }

    @Test
    public void foregroundTimeStopsWhenTheAppLeavesAfterACheck() throws Exception {
        PowerCheckerService service = startService();
        // the per-app figures are kept from the unplug on
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        idle(service);
        battery(80, 0);
        idle(service);
        com.miui.whetstone.AppInfo foreground = new com.miui.whetstone.AppInfo();
        foreground.mScreenPackageName = "com.example.drain";
        foreground.mScreenUid = DRAIN_UID;
        // Whetstone's foreground app and the service's foreground-uid change are set together, so
        // both places show drain in front.
        WhetstoneManager.sForegroundPreTaskApp = foreground;
        service.updateForFgUidChangedLocked(DRAIN_UID, true);
        idle(service);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        // the check runs while the app is in the foreground, then the app leaves
        fireCycleAlarm(service);
        WhetstoneManager.sForegroundPreTaskApp = null;
        service.updateForFgUidChangedLocked(DRAIN_UID, false);
        idle(service);
        // 30 minutes of foreground time; after another 30 minutes with the app gone the figure
        // stays at 30, so counting stopped when the app left.
        assertEquals(30 * 60_000L, service.mPowerCheckerBatteryStats.getForegroundActivityTime(DRAIN_UID, BatteryStats.STATS_SINCE_CHARGED));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        assertEquals(30 * 60_000L, service.mPowerCheckerBatteryStats.getForegroundActivityTime(DRAIN_UID, BatteryStats.STATS_SINCE_CHARGED));
    }

    /**
     * Collects the output of one dump call with the given arguments as a single string.
     */
    private static String dump(PowerCheckerService service, String... args) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), args);
        return out.toString();
    }

    @Test
    public void dumpOptionsPrintWhatWasComputed() throws Exception {
        PowerCheckerService service = startService();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        battery(79, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        battery(78, 0);
        wakelock(DRAIN_UID, 30);
        fireCycleAlarm(service);

        // The "json 1" dump is JSON whose partial_wakelock array has drain as its first entry
        // after the 30-minute wakelock.
        JSONObject json = new JSONObject(dump(service, "json", "1"));
        assertEquals("com.example.drain", json.getJSONArray("partial_wakelock").getJSONObject(0).getString("package_name"));

        // two one-level drops on battery, 35 and 30 minutes long
        JSONObject usage = new JSONObject(dump(service, "battery_usage"));
        // battery_usage reports a positive total_avg for the two drops, and battery_tpp reports
        // that same figure under tpp.
        assertTrue(usage.toString(), usage.getLong("total_avg") > 0);
        JSONObject tpp = new JSONObject(dump(service, "battery_tpp"));
        assertEquals(usage.getLong("total_avg"), tpp.getLong("tpp"));

        // With nothing to report, fastcheck prints nothing at all.
        assertEquals("", dump(service, "fastcheck"));
        String all = dump(service);
        assertTrue(all.contains("PowerCheckerService dump start"));
        // The full dump shows the check interval as 180000 and names drain from the cycle that
        // ran.
        assertTrue(all.contains("mPowerCheckCycleInterval =180000"));
        assertTrue(all.contains("com.example.drain"));
    }

    @Test
    public void cloudPolicyNotifiesAndKillsWithinItsBudgets() throws Exception {
        // Three more apps for the policy test: scanner does wifi scans, ime holds an input
        // wakelock, and video uses cpu in the foreground.
        ManagerJobsBase.install("com.example.scanner", 10052);
        ManagerJobsBase.install("com.example.ime", 10053);
        ManagerJobsBase.install("com.example.video", 10054);
        InputMethodInfo ime = new InputMethodInfo("com.example.ime", "com.example.ime.Ime", "Ime", null);
        // Registering the input method and making it the default lets the policy recognize
        // com.example.ime as the current IME.
        shadowOf((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Arrays.asList(ime));
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime.getId());
        FileWriter config = new FileWriter(new File(mContext.getFilesDir(), "abnormal_consume.config"));
        // Judging by the results below, action_rule gives the wakelock excess action 1 (notify)
        // and the wifi scan excess action 2 (kill). max_app_count 1 allows one action per app, and
        // max_total_count allows 20 in total.
        config.write("{\"control\":true,\"param\":{\"action_rule\":[0,1,2,0,1,0,0],"
                + "\"trigger_level\":[1,1,1,1,1,1,1],\"max_app_count\":1,\"max_total_count\":20,"
                + "\"min_time_interval\":180000,\"min_check_interval\":600000}}");
        config.close();
        PowerCheckerService service = startService();
        // The wakelocks and the scan are started but never stopped, so their time keeps growing up
        // to the next pass.
        mStats.noteStartWakeLocked(DRAIN_UID, 0, "sync", BatteryStats.WAKE_TYPE_PARTIAL);
        mStats.noteWifiScanStartedLocked(10052);
        mStats.noteStartWakeLocked(10053, 0, "input", BatteryStats.WAKE_TYPE_PARTIAL);
        // A small cpu figure for video before the first pass, so the next pass can measure its
        // growth.
        mStats.getUidStatsLocked(10054).getProcessStatsLocked("com.example.video").addCpuTimeLocked(1000, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        fireCycleAlarm(service);
        // The first pass, 60 minutes in, kills nothing.
        assertTrue(WhetstoneManager.sKilled.isEmpty());
        // the app in the foreground plays video, burning cpu
        com.miui.whetstone.AppInfo foreground = new com.miui.whetstone.AppInfo();
        foreground.mScreenPackageName = "com.example.video";
        foreground.mScreenUid = 10054;
        WhetstoneManager.sForegroundPreTaskApp = foreground;
        // 600000 ms of cpu, ten minutes' worth, is added while video is the foreground app.
        mStats.getUidStatsLocked(10054).getProcessStatsLocked("com.example.video").addCpuTimeLocked(600_000, 0);

        // the next pass sees both apps grow past their limits: rule 1 notifies, rule 2 kills
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        fireCycleAlarm(service);
        // Only the scanner is killed; each entry in sKilled is written as package:0:uid.
        assertEquals(Arrays.asList("com.example.scanner:0:10052"), WhetstoneManager.sKilled);
        String dump = dump(service, "nocheck");
        // Two actions are counted: the kill of the scanner and the notification naming drain under
        // action 1.
        assertTrue(dump, dump.contains("mTotalProcessCount : 2"));
        assertTrue(dump, dump.contains("action:1\nkeyword: com.example.drain"));
        assertEquals(Arrays.asList("com.example.drain"), notifyList(service, "mPartialWakelockNotifyList"));
        // the current input method and the app in the foreground are never acted on
        assertTrue(dump, dump.contains("action:" + PowerCheckerPolicy.RULE_IGNORE_REASON_CURRENT_IME + "\nkeyword: com.example.ime"));
        assertTrue(dump, dump.contains("keyword: com.example.video"));
        assertFalse(dump, dump.matches("(?s).*action:-?\\d+\nkeyword: com.example.video.*"));

        // one action per app a day: the next excess of the same app is only recorded
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        // A third pass 15 minutes later: drain goes over its limit again but is ignored because of
        // max_app_count, and the kill count stays at 1.
        fireCycleAlarm(service);
        dump = dump(service, "nocheck");
        assertTrue(dump, dump.contains("mTotalProcessCount : 2"));
        assertTrue(dump, dump.contains("action:" + PowerCheckerPolicy.RULE_IGNORE_REASON_APP_COUNT_EXCEED + "\nkeyword: com.example.drain"));
        assertEquals(1, WhetstoneManager.sKilled.size());
    }

    /** The cloud policy under which an app burning cpu in the background is notified. */
    private void notifyBackgroundCpu() throws IOException {
        FileWriter config = new FileWriter(new File(mContext.getFilesDir(), "abnormal_consume.config"));
        // Only one entry of action_rule is 1 (notify), so background cpu is the only excess acted
        // on; max_app_count 2 allows two actions for one app.
        config.write("{\"control\":true,\"param\":{\"action_rule\":[0,0,0,0,1,0,0],"
                + "\"trigger_level\":[1,1,1,1,1,1,1],\"max_app_count\":2,\"max_total_count\":20,"
                + "\"min_time_interval\":180000,\"min_check_interval\":600000}}");
        config.close();
    }

    @Test
    public void appNotifiedForTwoProcessesLeavesTheSummaryWhenItDies() throws Exception {
        notifyBackgroundCpu();
        PowerCheckerService service = startService();
        BatteryStatsImpl.Uid drain = mStats.getUidStatsLocked(DRAIN_UID);
        drain.getProcessStatsLocked("com.example.drain").addCpuTimeLocked(1000, 0);
        drain.getProcessStatsLocked("com.example.drain:sync").addCpuTimeLocked(1000, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        fireCycleAlarm(service);
        // both processes of the app burn cpu in the background: the app is named once per process
        drain.getProcessStatsLocked("com.example.drain").addCpuTimeLocked(600_000, 0);
        drain.getProcessStatsLocked("com.example.drain:sync").addCpuTimeLocked(600_000, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        fireCycleAlarm(service);
        assertEquals(Arrays.asList("com.example.drain", "com.example.drain"), notifyList(service, "mBackgroundCPUNotifyList"));

        // A process death for the uid removes both entries, although the pid 1234 belongs to
        // neither process.
        service.mPowerCheckerController.notifyProcessDied(DRAIN_UID, 1234);
        idle(service);
        assertEquals(Arrays.asList(), notifyList(service, "mBackgroundCPUNotifyList"));
    }

    @Test
    public void appPlayingAudioInTheBackgroundWithTheScreenOnIsLeftAlone() throws Exception {
        notifyBackgroundCpu();
        // the screen stays on
        com.miui.powerkeeper.ManagerJobsBase.addService(Context.POWER_SERVICE, IPowerManager.class, "isInteractive", args -> true);
        PowerCheckerService service = startService();
        // the per-app figures are kept from the unplug on
        battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        idle(service);
        battery(80, 0);
        idle(service);
        BatteryStatsImpl.Uid drain = mStats.getUidStatsLocked(DRAIN_UID);
        drain.getProcessStatsLocked("com.example.drain").addCpuTimeLocked(1000, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        fireCycleAlarm(service);
        // the app plays music in the background, as whetstone reports it
        service.mPowerCheckerBatteryStats.notifyAudioStatusChanged(DRAIN_UID, true);
        drain.getProcessStatsLocked("com.example.drain").addCpuTimeLocked(600_000, 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        fireCycleAlarm(service);
        assertEquals(Arrays.asList(), notifyList(service, "mBackgroundCPUNotifyList"));
        String dump = dump(service, "nocheck");
        assertTrue(dump, dump.contains("action:" + PowerCheckerPolicy.RULE_IGNORE_REASON_AUDIO_ACTIVE + "\nkeyword: com.example.drain"));
    }

    /** The apps the summary notification names for one kind of excess. */
    private static Object notifyList(PowerCheckerService service, String name) throws Exception {
        // The lists are private fields of the controller's notification manager, so they are read
        // through reflection.
        java.lang.reflect.Field field = PowerCheckerNotificationManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service.mPowerCheckerController.mPowerCheckerNotificationManager);
    }

    @Test
    public void nightCheckersRunInTheNightWindowAndKeepTheirResults() throws Exception {
        // Both night checkers are switched on before the service starts, and the night battery
        // usage check is given its parameter string.
        SimpleSettings.Misc.putBoolean(mContext, "subsysawake_check", true);
        SimpleSettings.Misc.putBoolean(mContext, "night_battery_usage", true);
        SharedPrefUtil.getInstance(mContext).setStringValue("night_battery_usage_params", "1,2,3");
        // Two wakeup reasons with the same tag are recorded before start; the night dump counts
        // them as cnt 2.
        mStats.noteWakeupReasonLocked("qcom,glink");
        mStats.noteWakeupReasonLocked("qcom,glink");
        PowerCheckerService service = startService();
        // the night schedule reaches 02:00
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 2);
        // Calls the private notifyIfNecessary with a time of 02:00 today, so the night window
        // starts without waiting for it.
        java.lang.reflect.Method notify = TimeScheduleManager.class.getDeclaredMethod("notifyIfNecessary", long.class);
        notify.setAccessible(true);
        notify.invoke(service.mPowerKeeperManager.getTimeScheduleManager(), night.getTimeInMillis());
        idle(service);

        StringWriter out = new StringWriter();
        service.mNightPowerAbnormalChecker.dump(null, new PrintWriter(out), new String[0]);
        assertTrue(out.toString(), out.toString().contains("mIsInNight true"));
        assertTrue(out.toString(), out.toString().contains(" tag qcom,glink cnt 2"));

        // the standby record measures from the first configured sleep state to the next
        sleepState(service, 1, 0);
        mStats.updateKernelWakelockLocked("qcom_rx_wakelock", 40, 1200_000_000L);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        sleepState(service, 2, 1);
        java.lang.reflect.Field field = NightStandbyRecord.class.getDeclaredField("mSleepModeResult");
        field.setAccessible(true);
        // The cast is unchecked; the field is read as a SparseArray of JSONObject keyed by sleep
        // state.
        JSONObject result = ((android.util.SparseArray<JSONObject>) field.get(service.mNightStandbyRecord)).get(2);
        assertNotNull(result);
        assertTrue(result.toString(), result.toString().contains("qcom_rx_wakelock"));
    }

    private void sleepState(PowerCheckerService service, int cur, int pre) throws Exception {
        Intent intent = new Intent("action_sleep_state_changed");
        intent.putExtra("cur_state", cur);
        intent.putExtra("pre_state", pre);
        // The broadcast is handled on the main looper, and the record then finishes its work on
        // its own handler, so both loopers are idled.
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Field field = NightStandbyRecord.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        shadowOf(((android.os.Handler) field.get(service.mNightStandbyRecord)).getLooper()).idle();
    }
}
