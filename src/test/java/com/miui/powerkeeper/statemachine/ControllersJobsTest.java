/*
 * Starts the power state machine service under Robolectric through StateMachineTestSupport, drives
 * its controllers with cloud JSON, system settings, broadcasts, sensor events, process callbacks
 * and foreground-app events, and checks the outward effects: settings values, sent broadcasts,
 * scheduled alarms, display effects, boost locks, system properties and IEC states. Most tests
 * write their preconditions first, then idle the controllers' loopers after every stimulus so the
 * posted work has run before an assertion reads its result. Helpers such as bringToFront, battery,
 * openGameInScene and startWithCpuDdrGame bundle the stimulus-then-idle sequences the tests
 * repeat. Process-wide state a test changes, such as FeatureParser features and Build.DEVICE, is
 * put back in finally blocks, and tearDown resets the singletons between tests.
 */
package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.List;
import java.util.Map;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;
import miui.util.FeatureParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * PowerKeeperApplication is the application for every test, and ShadowImsManager lets the VoLTE
 * test set and read sEnhanced4gLte directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class,
        shadows = {ShadowImsManager.class, ShadowPowerSaveKeeping.class})
public class ControllersJobsTest {

    /** The event hub holds its handlers weakly; the test keeps the ones it registers. */
    private static final java.util.List<Object> sKept = new java.util.ArrayList<>();

    // Returns its argument unchanged so it can wrap a handler inline at the registration call; the
    // static list keeps a strong reference to it for the rest of the run, so the hub cannot lose
    // it.
    private static <T> T kept(T handler) {
        sKept.add(handler);
        return handler;
    }

    // Runs after every test, so each test starts with fresh singletons rather than the manager,
    // controllers and registrations another test left behind.
    @After
    public void tearDown() {
        StateMachineTestSupport.resetSingletons();
    }

    /** The IEC states that the event hub tells a listener from now on. */
    private static List<Object> iecStatesTold() {
        // Filled on the main looper as messages arrive, so a caller must idle or wait before
        // reading it; only states told after this registration are recorded, never the state
        // current at the time of the call.
        List<Object> told = new java.util.ArrayList<>();
        PowerKeeperManager.getInstance().getEventsAggregator().registerIECStateChanged(kept(
                new android.os.Handler(android.os.Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        // msg.obj carries the state, which the IEC tests compare with the
                        // ThermalIECHandler constants.
                        told.add(msg.obj);
                    }
                }));
        return told;
    }

    /** The event hub tells the controllers that pkg is in front; returns the display effects set since. */
    private static Map<Integer, Integer> bringToFront(String pkg) {
        // Only the package name is set; uid and the other fields stay at their defaults.
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = pkg;
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForForegroundInfo(info);
        // Without this idle the controllers would not yet have handled the event when the effects
        // are read.
        StateMachineTestSupport.idleControllers();
        // The map is returned as is, so effects set by earlier calls remain in it unless the new
        // foreground app overwrites the same key.
        return DisplayFeatureManager.getInstance().mEffects;
    }

    /** power_mode_level of the current user, which the publisher writes. */
    private static int level(ContentResolver resolver) {
        // Read with -1 as the default so an unwritten key is told apart from level 0.
        return Settings.System.getIntForUser(resolver, "power_mode_level", -1, UserHandle.USER_CURRENT);
    }

    @Test
    public void powerSaveModePublishesPowerModeLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud EXTREME_SCENARIO_AWARE (key 23): notifications on, every mode told apart
        SimpleSettings.Misc.putString(app, "cloud_observer_23", new JSONObject()
                .put("extreme_aware_group", "{\"notify_fun\":true,\"enable_status\":\"1:1:1:1\"}")
                .toString());
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        ContentResolver resolver = app.getContentResolver();
        // With no power-saving mode open, start writes level 0.
        assertEquals(0, level(resolver));

        Settings.System.putIntForUser(resolver, "POWER_SAVE_MODE_OPEN", 1, UserHandle.USER_CURRENT);
        // The write is followed by notifyChange on the same Uri, so an observer registered on that
        // Uri runs before the idle below.
        resolver.notifyChange(Settings.System.getUriFor("POWER_SAVE_MODE_OPEN"), null);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, level(resolver));
        // Ordinary power save gives level 1 both in the setting and in the broadcast's power_level
        // extra.
        assertEquals(1, StateMachineTestSupport.lastBroadcast(app, "hyper.os.POWER_MODE_LEVEL").getIntExtra("power_level", -1));

        // Super save is opened while POWER_SAVE_MODE_OPEN is still 1, and the level rises from 1
        // to 2.
        Settings.System.putIntForUser(resolver, "power_supersave_mode_open", 1, UserHandle.USER_CURRENT);
        resolver.notifyChange(Settings.System.getUriFor("power_supersave_mode_open"), null);
        StateMachineTestSupport.idleControllers();
        assertEquals(2, level(resolver));
    }

    @Test
    public void cabcModeFollowsForegroundAppFromCloudGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The vendor property is set before start.
        SystemProperties.set("ro.vendor.cabc.enable", "true");
        StateMachineTestSupport.start(app);
        // Unlike most tests, the cloud config arrives after start; cabc_group maps a mode name to
        // a package.
        PowerStateMachineService.onCloudFunctionUpdated(app, new JSONObject()
                .put("cabc_group", "{\"movie\":\"com.example.video\",\"off\":\"com.example.reader\"}"));
        StateMachineTestSupport.idleControllers();

        // The video app, listed under movie, gives 4 under key 7; notes, named by no group, gives
        // 1.
        assertEquals(4, (int) bringToFront("com.example.video").get(7));
        assertEquals(1, (int) bringToFront("com.example.notes").get(7));
    }

    @Test
    public void bcbcFollowsForegroundAppFromCloudGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("ro.vendor.bcbc.enable", "true");
        StateMachineTestSupport.start(app);
        // bcbc_group is a plain comma-separated package list, not the JSON map the CABC group
        // uses.
        PowerStateMachineService.onCloudFunctionUpdated(app, new JSONObject()
                .put("bcbc_group", "com.example.video,com.example.game"));
        StateMachineTestSupport.idleControllers();

        // A listed app gives 1 under key 18, an unlisted one 0.
        assertEquals(1, (int) bringToFront("com.example.video").get(18));
        assertEquals(0, (int) bringToFront("com.example.notes").get(18));
    }

    @Test
    public void xiaobaiAndResolutionPolicyOnlyBehindTheirGates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StateMachineTestSupport.start(app);
        // The same cloud object is sent twice; between the calls only the IMEI and the supported
        // resolutions change.
        JSONObject cloud = new JSONObject()
                .put("xiaobai_group", "{\"enable_imei\":\"860000000000001;860000000000002\"}")
                .put("resolution_policy", "{\"com.example.game\":\"1080\"}");

        // another phone, no resolution list: nothing is kept
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000009");
        // No idling follows this call, so the assertions expect the settings to be stored, or not,
        // synchronously inside it.
        PowerStateMachineService.onCloudFunctionUpdated(app, cloud);
        assertEquals("", SimpleSettings.Misc.getString(app, "xiaobai_group", ""));
        // The monitor singleton is not created when the IMEI is not in the semicolon-separated
        // list.
        assertNull(ReflectionHelpers.getStaticField(XiaobaiTestMonitor.class, "sInstance"));
        // Without screen_resolution_supported the resolution policy is not stored.
        assertEquals("", SimpleSettings.Misc.getString(app, "resolution_policy", ""));

        // the listed phone, with supported resolutions
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000002");
        // The static feature map is read by reflection and changed in place, which is why the
        // entry is removed in finally.
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        features.put("screen_resolution_supported", new int[] {1080, 1440});
        try {
            PowerStateMachineService.onCloudFunctionUpdated(app, cloud);
        } finally {
            features.remove("screen_resolution_supported");
        }
        // The IMEI now matches the second entry of the list, so the monitor is created.
        assertNotNull(ReflectionHelpers.getStaticField(XiaobaiTestMonitor.class, "sInstance"));
        // After the IMEI check the stored xiaobai_group is an empty object, not the IMEI list from
        // the cloud.
        assertEquals("{}", SimpleSettings.Misc.getString(app, "xiaobai_group", ""));
        // With 1080 among the supported resolutions, the policy is stored exactly as sent.
        assertEquals("{\"com.example.game\":\"1080\"}", SimpleSettings.Misc.getString(app, "resolution_policy", ""));
    }

    @Test
    public void castingWithCameraWhenHotIsBroadcastWithHysteresis() {
        Application app = RuntimeEnvironment.getApplication();
        StateMachineTestSupport.start(app);
        com.miui.powerkeeper.event.EventsAggregator events =
                PowerKeeperManager.getInstance().getEventsAggregator();
        String action = "com.miui.powerKeeper.THERMAL_CASTING_STATE_CHANGED";
        // casting and camera scenario bits, board at 42 degrees
        events.notifySmartPowerScenarioIdChanged(0x2000000000000L | 0x800000000000L);
        // Both the casting and camera bits are set before the temperature arrives, and the board
        // value is in thousandths of a degree.
        events.notifyForBoardTemperature(42000);
        StateMachineTestSupport.idleControllers();
        // Both conditions together turn the state to 1 and send the broadcast with state 1.
        assertEquals(1, StateMachineTestSupport.lastBroadcast(app, action).getIntExtra("state", -1));
        assertEquals(1, CastingHandler.getInstance().getCurrentState());

        // At 39 degrees, below the 42 that turned it on, the state holds at 1: leaving needs a
        // lower value than entering.
        events.notifyForBoardTemperature(39000);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, CastingHandler.getInstance().getCurrentState());
        events.notifyForBoardTemperature(37000);
        StateMachineTestSupport.idleControllers();
        // At 37 degrees the state drops and a broadcast with state 0 is sent.
        assertEquals(0, StateMachineTestSupport.lastBroadcast(app, action).getIntExtra("state", -1));
    }

    @Test
    public void nightScreenOffArmsVolteTimeoutAndScreenOnDropsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The VoLTE override, the stored volte preference and a non-interactive screen are all set
        // before start.
        SystemProperties.set("persist.dbg.volte_avail_ovr", "1");
        com.miui.powerkeeper.utils.SharedPrefUtil.getInstance(app).setBooleanValue("volte", true);
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        StateMachineTestSupport.start(app);
        // 01:00 tonight: the night notifier tells the VoLTE controller
        java.util.Calendar night = java.util.Calendar.getInstance();
        // Only the hour is changed, so minutes and seconds stay those of the current moment.
        night.set(java.util.Calendar.HOUR_OF_DAY, 1);
        // The private notifyIfNecessary is called by reflection with that time instead of waiting
        // for the schedule to reach it.
        ReflectionHelpers.callInstanceMethod(PowerKeeperManager.getInstance().getTimeScheduleManager(),
                "notifyIfNecessary", ReflectionHelpers.ClassParameter.from(long.class, night.getTimeInMillis()));
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        String timeout = "action.powerkeeper.volte.screenoff_timeout";
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm armed = null;
        // Every scheduled alarm is checked; the one whose PendingIntent carries the timeout action
        // is kept, and a later match replaces an earlier one.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null
                    && timeout.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                armed = alarm;
            }
        }
        assertNotNull(armed);
        // Expected trigger is now plus 30 × 60 × 1000 = 1,800,000 ms; the comparison is exact, so
        // the clock must not move between arming and this line.
        assertEquals(android.os.SystemClock.elapsedRealtime() + 30 * 60 * 1000, armed.getTriggerAtMs());
        // the 30 minutes pass: VoLTE goes off, and the user's value is kept for a restart
        ShadowImsManager.sEnhanced4gLte = true;
        // The timeout action is broadcast directly rather than by firing the alarm's
        // PendingIntent.
        app.sendBroadcast(new Intent(timeout));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertFalse(ShadowImsManager.sEnhanced4gLte);

        // Screen on restores the kept value to true.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(ShadowImsManager.sEnhanced4gLte);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // A matching alarm is passed to assertNull, so a leftover timeout alarm fails the test
            // and shows up in the message.
            assertNull(alarm.operation != null
                    && timeout.equals(shadowOf(alarm.operation).getSavedIntent().getAction()) ? alarm : null);
        }
    }

    @Test
    public void fpsGroupRateAppliesToForegroundAppAndUserRateReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        // The panel offers 120 and 60 Hz with 120 as the default; the reader is installed as uid
        // 10057 and listed under list60 before start.
        features.put("fpsList", new int[] {120, 60});
        features.put("defaultFps", 120);
        com.miui.powerkeeper.ManagerJobsBase.install("com.example.reader", 10057);
        SimpleSettings.Misc.putString(app, "fps_group", "{\"list60\":\"com.example.reader\"}");
        try {
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            // Key 24 holds the rate: 60 for the listed reader, the 120 default for the unlisted
            // notes app.
            assertEquals(60, (int) bringToFront("com.example.reader").get(24));
            assertEquals(120, (int) bringToFront("com.example.notes").get(24));
        } finally {
            features.remove("fpsList");
            features.remove("defaultFps");
        }
    }

    /** Starts the service on a panel of 120 and 60 Hz; returns the game service's override of a game to 60. */
    private static Intent startWithPanelRates(Application app, Map<String, Object> features) {
        // The callers remove these feature entries in their finally blocks.
        features.put("fpsList", new int[] {120, 60});
        features.put("defaultFps", 120);
        // Two display modes at the same resolution, with ids 1 and 2, at 120 and 60 Hz.
        org.robolectric.shadows.ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY,
                new android.view.Display.Mode(1, 1080, 2400, 120f), new android.view.Display.Mode(2, 1080, 2400, 60f));
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // The override intent is only built here, so each caller decides when to send it and with
        // which permissions.
        return new Intent("com.xiaomi.joyose.OVERRIDE_GAME_FRESHRATE")
                .putExtra("override_pkg_name", "com.example.game").putExtra("override_freshrate", 60);
    }

    @Test
    public void gameRateOverrideFromAnAppWithoutTheVendorPermissionIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        try {
            // Sent with no permission granted.
            app.sendBroadcast(startWithPanelRates(app, features));
            StateMachineTestSupport.idleControllers();
            // The refused override leaves the game at the 120 Hz default.
            assertEquals(120, (int) bringToFront("com.example.game").get(24));
        } finally {
            features.remove("fpsList");
            features.remove("defaultFps");
        }
    }

    @Test
    public void gameServiceRateOverrideBeforeAnyForegroundAppIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        try {
            Intent override = startWithPanelRates(app, features);
            // Granted before the send, so the receiver sees a sender holding the permission.
            shadowOf(app).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API"); // the game service holds it
            app.sendBroadcast(override); // no app has come to the front yet
            StateMachineTestSupport.idleControllers();
            // The override arrived before any app was in front and still applies when the game
            // comes to the front.
            assertEquals(60, (int) bringToFront("com.example.game").get(24));
        } finally {
            features.remove("fpsList");
            features.remove("defaultFps");
        }
    }

    /** The device's wake-up pocket sensor (type 33171027). */
    private static android.hardware.Sensor addPocketSensor(Application app) {
        android.hardware.Sensor pocket = org.robolectric.shadows.ShadowSensor.newInstance(33171027);
        // The wake-up flag is set before the sensor is added, and the sensor is added before start
        // so the service can find it.
        shadowOf(pocket).setWakeUpFlag(true);
        shadowOf(app.getSystemService(android.hardware.SensorManager.class)).addSensor(pocket);
        return pocket;
    }

    /** The pocket sensor reports the phone in a pocket. */
    private static void putInPocket(Application app, android.hardware.Sensor pocket) {
        shadowOf(app.getSystemService(android.hardware.SensorManager.class)).sendSensorEventToListeners(
                org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(pocket).setValues(new float[] {1f}).build());
    }

    @Test
    public void pocketSensorAfterScreenOffEntersNonUiAndPowerKeyLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        // Build.DEVICE is replaced by reflection; the original, saved just above, is put back in
        // finally.
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "dipper");
        try {
            android.hardware.Sensor pocket = addPocketSensor(app);
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            com.miui.powerkeeper.event.EventsAggregator events =
                    PowerKeeperManager.getInstance().getEventsAggregator();

            // The screen goes off before the pocket event; the pocket state is entered only after
            // screen-off.
            events.notifyScreenStateChanged(false);
            StateMachineTestSupport.idleControllers();
            putInPocket(app, pocket);
            StateMachineTestSupport.idleControllers();
            assertEquals("true", SystemProperties.get("sys.power.nonui"));

            // A power key press leaves the state and writes "false".
            events.notifyForPowerKeyPressed();
            StateMachineTestSupport.idleControllers();
            assertEquals("false", SystemProperties.get("sys.power.nonui"));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    @Test
    public void pocketSensorAfterTheServiceIsDestroyedNoLongerEntersNonUi() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "dipper");
        try {
            android.hardware.Sensor pocket = addPocketSensor(app);
            // onDestroy is called on the started service before any event arrives.
            StateMachineTestSupport.start(app).onDestroy();
            StateMachineTestSupport.idleControllers();

            PowerKeeperManager.getInstance().getEventsAggregator().notifyScreenStateChanged(false);
            StateMachineTestSupport.idleControllers();
            putInPocket(app, pocket);
            StateMachineTestSupport.idleControllers();
            // assertNotEquals is used because the property may be unset or "false"; only "true"
            // would fail.
            assertNotEquals("true", SystemProperties.get("sys.power.nonui"));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    @Test
    public void socHintFollowsTheActivityClassFromCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud SOC_PLATFORM_OPTIMIZATION (key 31)
        SimpleSettings.Misc.putString(app, "cloud_observer_31", "{\"fucSwitch\":true,"
                + "\"pkgName\":\"com.example.im\",\"classIM\":\"com.example.im.Chat\"}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // Only the last hint in this list is checked after each activity change.
        List<String> hints = powermodule.PowerModuleInterface.getService().mHints;

        // The listeners are iterated over a copy, so a listener that registers or unregisters
        // during its callback cannot break the loop.
        for (miui.process.IActivityChangeListener listener
                : new java.util.ArrayList<>(miui.process.ProcessManager.sActivityChangeListeners)) {
            listener.onActivityChanged(null,
                    new android.content.ComponentName("com.example.im", "com.example.im.Chat"));
        }
        // The clock moves 100 ms before idling, so work posted with a delay of up to 100 ms can
        // run.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
        StateMachineTestSupport.idleControllers();
        // The hint is cut to 24 characters, exactly the length of the expected prefix, so any
        // trailing fields are not compared.
        assertEquals("5616:powermodule:-1:130:", hints.get(hints.size() - 1).substring(0, 24));

        for (miui.process.IActivityChangeListener listener
                : new java.util.ArrayList<>(miui.process.ProcessManager.sActivityChangeListeners)) {
            listener.onActivityChanged(null,
                    new android.content.ComponentName("com.example.notes", "com.example.notes.Main"));
        }
        StateMachineTestSupport.idleControllers();
        // Leaving the listed activity gives the hint with 0; 22 characters is the length of that
        // shorter prefix.
        assertEquals("5616:powermodule:-1:0:", hints.get(hints.size() - 1).substring(0, 22));
    }

    @Test
    public void mapAppInBalancedModeClosesHarmanKardonAndLeavingReopensIt() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "umi");
        try {
            // The power-mode optimization cloud turns the harman_kardon handling on before start.
            SimpleSettings.Misc.putString(app, "power_mode_optimization", "{\"harman_kardon\":true}");
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            com.miui.powerkeeper.event.EventsAggregator events =
                    PowerKeeperManager.getInstance().getEventsAggregator();
            String key = "settings_system_harman_kardon_enable";
            ForegroundInfo map = new ForegroundInfo();
            map.mForegroundPackageName = "com.baidu.BaiduMap";
            events.notifyForForegroundInfo(map);
            StateMachineTestSupport.idleControllers();
            // With the map app in front the global setting is 0.
            assertEquals(0, Settings.Global.getInt(app.getContentResolver(), key, -1));

            ForegroundInfo other = new ForegroundInfo();
            other.mForegroundPackageName = "com.example.notes";
            events.notifyForForegroundInfo(other);
            StateMachineTestSupport.idleControllers();
            // Another app in front writes 1 again.
            assertEquals(1, Settings.Global.getInt(app.getContentResolver(), key, -1));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    @Test
    public void musicAppIdleInBackgroundIsKilledWhenItsAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test sets the ro.product.device property, not Build.DEVICE.
        SystemProperties.set("ro.product.device", "pissarro");
        android.content.pm.PackageInfo music = new android.content.pm.PackageInfo();
        music.packageName = "com.kugou.android";
        music.applicationInfo = new android.content.pm.ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        music.applicationInfo.uid = 10095;
        shadowOf(app.getPackageManager()).installPackage(music);
        // The uid is also mapped to the package so lookups by uid 10095 find it.
        shadowOf(app.getPackageManager()).setPackagesForUid(10095, music.packageName);
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        com.miui.powerkeeper.utils.ProcessObserver observer = PowerKeeperManager.getInstance().getProcessObserver();
        // The private IProcessObserver is taken by reflection and its callbacks are called
        // directly, as the system would.
        android.app.IProcessObserver activities = ReflectionHelpers.getField(observer, "mProcessObserver");
        android.os.Looper observerLooper = ((android.os.HandlerThread) ReflectionHelpers.getField(observer, "mThread")).getLooper();

        // the player leaves the foreground with no audio playing: a clean is set for 10 minutes on
        activities.onForegroundActivitiesChanged(7001, 10095, true);
        // True then false for pid 7001 and uid 10095: the player has left the foreground.
        activities.onForegroundActivitiesChanged(7001, 10095, false);
        // The observer's own thread is idled first, then the controllers, following the event from
        // the observer to the controllers.
        shadowOf(observerLooper).idle();
        StateMachineTestSupport.idleControllers();
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm clean =
                StateMachineTestSupport.alarm(app, "com.miui.powerkeeper.clean_music_task");
        // Ten minutes: now plus 600 × 1000 = 600,000 ms.
        assertEquals(android.os.SystemClock.elapsedRealtime() + 600 * 1000, clean.getTriggerAtMs());

        // The alarm is fired by sending its PendingIntent.
        clean.operation.send();
        // the main thread hears the alarm, the controller's thread kills
        StateMachineTestSupport.idleControllers();
        StateMachineTestSupport.idleControllers();
        // The newest kill record is the last one in the list.
        miui.process.ProcessConfig killed = miui.process.ProcessManager.sKills.get(
                miui.process.ProcessManager.sKills.size() - 1);
        assertEquals("com.kugou.android", killed.mKillingPackage);
        assertEquals(10095, killed.mUid);
    }

    private static void battery(Application app, int level, int plugged) {
        // Sticky, so a receiver registered later still gets it; scale 100 makes level a
        // percentage, and temperature is in tenths of a degree, 300 being 30.0 degrees.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 300));
        // the main thread hears the battery, the manager's and the controller's threads follow
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The manager's thread is idled after the main thread and before the controllers.
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        StateMachineTestSupport.idleControllers();
    }

    @Test
    public void lowBatteryStageLowersAudioAndChargingRestoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud DYNAMIC_TURBO_POWER (key 22): the first stage at 30 %, low-power audio on
        SimpleSettings.Misc.putString(app, "cloud_observer_22",
                "{\"fucSwitch\":true,\"lowSound\":true,\"firstStage\":30}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        String lowAudio = "low_power_lower_audio_enable";

        // The level is reported at 30 and then at 29, crossing below the first stage; only the
        // state after 29 is checked.
        battery(app, 30, 0);
        battery(app, 29, 0);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), lowAudio, -1));

        // plugged in: the stage's changes are undone
        battery(app, 29, android.os.BatteryManager.BATTERY_PLUGGED_AC);
        // Plugged in at the same level, the key reads back as the -1 default, so no value is left.
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), lowAudio, -1));
    }

    @Test
    public void satelliteModeAtLowBatteryTurnsBatterySaverOnAndLeavingTurnsItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud SATELLITE_TELEPHONY (key 29): battery saver below 20 %, NFC and alarms left alone
        SimpleSettings.Misc.putString(app, "cloud_observer_29", "{\"powerSaveSwitch\":true,"
                + "\"nfcSwitch\":false,\"restrictAlarmSwitch\":false,\"batteryLevelForPowerSave\":20}");
        // Capacity 15 is under the 20 % threshold, and it is set before start.
        shadowOf(app.getSystemService(android.os.BatteryManager.class))
                .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        StateMachineTestSupport.start(app);
        android.os.PowerManager power = app.getSystemService(android.os.PowerManager.class);
        ContentResolver resolver = app.getContentResolver();

        Settings.System.putInt(resolver, "satellite_state", 1);
        resolver.notifyChange(Settings.System.getUriFor("satellite_state"), null);
        // Only the manager's thread is idled here, not the controllers.
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        org.junit.Assert.assertTrue(power.isPowerSaveMode());
        // The stored state is a JSON object whose stats field follows the satellite mode: 1 on
        // entering, 0 on leaving.
        assertEquals(1, new JSONObject(SimpleSettings.Misc.getString(app, "key_satellite_telephony_state", ""))
                .getInt("stats"));

        Settings.System.putInt(resolver, "satellite_state", 0);
        resolver.notifyChange(Settings.System.getUriFor("satellite_state"), null);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        // Leaving satellite mode turns battery saver off.
        org.junit.Assert.assertFalse(power.isPowerSaveMode());
        assertEquals(0, new JSONObject(SimpleSettings.Misc.getString(app, "key_satellite_telephony_state", ""))
                .getInt("stats"));
    }

    /** The tuning lists com.example.game for the CPU/DDR lock; the service is started and no lock is held. */
    private static void startWithCpuDdrGame(Application app) {
        // class1 names the game and class1Args gives the lock arguments.
        SimpleSettings.Misc.putString(app, "system_parameter_tuning", "{\"fucSwitch\":true,"
                + "\"class1\":\"com.example.game\",\"class1Args\":\"0x41800000,1\"}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // Locks taken during start are dropped, so index 0 afterwards is the game's lock.
        android.util.BoostFramework.sLocks.clear();
    }

    @Test
    public void cpuDdrLockHeldForListedGameUntilItLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "venus");
        try {
            startWithCpuDdrGame(app);
            com.miui.powerkeeper.event.EventsAggregator events =
                    PowerKeeperManager.getInstance().getEventsAggregator();
            ForegroundInfo game = new ForegroundInfo();
            game.mForegroundPackageName = "com.example.game";
            events.notifyForForegroundInfo(game);
            StateMachineTestSupport.idleControllers();
            // The hex argument 0x41800000 appears as its decimal value 1098907648, followed by 1.
            assertEquals("[1098907648, 1]", java.util.Arrays.toString(android.util.BoostFramework.sLocks.get(0)));

            ForegroundInfo other = new ForegroundInfo();
            other.mForegroundPackageName = "com.example.notes";
            events.notifyForForegroundInfo(other);
            StateMachineTestSupport.idleControllers();
            // Another app in front releases the lock, leaving none.
            assertEquals(0, android.util.BoostFramework.sLocks.size());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    @Test
    public void cameraStateFromAnAppWithoutTheVendorPermissionLeavesTheGameLock() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "venus");
        try {
            startWithCpuDdrGame(app);
            bringToFront("com.example.game");
            // Exactly one lock after the game comes to the front.
            assertEquals(1, android.util.BoostFramework.sLocks.size());
            // the camera coming up, which only the system tells, would release it
            app.sendBroadcast(new Intent("com.miui.powerkeeper.CAMERA_STATE").putExtra("camera_state", 1));
            StateMachineTestSupport.idleControllers();
            // The lock count is unchanged, so the broadcast did not release it.
            assertEquals(1, android.util.BoostFramework.sLocks.size());
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
        }
    }

    @Test
    public void noiseStateBoostsThroughJoyoseAndOtherStateReleases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        // A temporary file holding 10000 takes the place of the state node; NOISE_STATE_FILE
        // points at it before start.
        java.io.File state = java.io.File.createTempFile("voice_receiver_state", "");
        java.nio.file.Files.write(state.toPath(), "10000\n".getBytes());
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "ares");
        ReflectionHelpers.setStaticField(NoiseCpuHandler.class, "NOISE_STATE_FILE", state.getPath());
        try {
            SimpleSettings.Misc.putString(app, "noise_cpu_tuning", "{\"fucSwitch\":true}");
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            Intent boost = StateMachineTestSupport.lastBroadcast(app, NoiseCpuHandler.ACTION_MTK_PERF_LOCK_ACQUIRE);
            assertNotNull(boost);
            // The acquire broadcast is addressed to the joyose package.
            assertEquals("com.xiaomi.joyose", boost.getPackage());
            // The command string is compared whole.
            assertEquals("perflock#0x03400000_3_0x01c3c000_0#3600", boost.getStringExtra("cmd"));

            // the node changes: any other state releases the lock
            java.nio.file.Files.write(state.toPath(), "0\n".getBytes());
            // Polls with real sleeps for up to 1000 × 10 ms, about 10 s, instead of relying on
            // idling the controllers to deliver the release.
            for (int i = 0; i < 1000 && StateMachineTestSupport.lastBroadcast(app, NoiseCpuHandler.ACTION_MTK_PERF_LOCK_RELEASE_HANDLER) == null; i++) {
                Thread.sleep(10);
            }
            assertNotNull(StateMachineTestSupport.lastBroadcast(app, NoiseCpuHandler.ACTION_MTK_PERF_LOCK_RELEASE_HANDLER));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", device);
            // The temporary file is deleted whether the test passes or not.
            state.delete();
        }
    }

    @Test
    public void gameSceneTakesItsPerfLockAndSceneIdUntilItLeaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a perf lock and a node command
        openGameInScene(app, new JSONObject().put("scene", "com.example.game").put("perf_config", "a,1f")
                .put("cmd_start", "boost#1").put("cmd_recovery", "boost#0"));
        // Entering the scene writes its id to schedule_scene.
        assertEquals("10001", Settings.System.getString(app.getContentResolver(), "schedule_scene"));
        // The perf_config values a and 1f come out as the lock arguments 10 and 31, their hex
        // values.
        assertEquals("[10, 31]", java.util.Arrays.toString(android.util.BoostFramework.sLocks.get(0)));

        bringToFront("com.example.notes");
        // the check follows 1.2 s after the last change
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1200));
        StateMachineTestSupport.idleControllers();
        // Once the game leaves, schedule_scene returns to 10000 and no lock is left.
        assertEquals("10000", Settings.System.getString(app.getContentResolver(), "schedule_scene"));
        assertEquals(0, android.util.BoostFramework.sLocks.size());
    }

    /** Cloud POWER_SCHEDULE (key 28) with scene 10001 for the game, the user unlocks and opens the game. */
    private static void openGameInScene(Application app, JSONObject scene) throws Exception {
        // Nests three levels: the scene JSON is a string under "10001" next to scene_id, that
        // object is scene_config inside schedule_group, and schedule_group is a string inside the
        // cloud_observer_28 object, whose node_group holds the name boost that the scene commands
        // use.
        String scenes = new JSONObject().put("scene_id", "10001").put("10001", scene.toString()).toString();
        SimpleSettings.Misc.putString(app, "cloud_observer_28", new JSONObject()
                .put("node_group", "boost:/sys/devices/system/cpu/boost")
                .put("schedule_group", new JSONObject().put("schedule_fun", true)
                        .put("scene_config", scenes).toString()).toString());
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // Locks taken during start are cleared so the assertions see only the scene's locks.
        android.util.BoostFramework.sLocks.clear();
        // The unlock is told before the game comes to the front.
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForUserPresent();
        bringToFront("com.example.game");
        // the check follows 1.2 s after the last change
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1200));
        StateMachineTestSupport.idleControllers();
    }

    @Test
    public void sceneWithOnlyAPerfConfigTakesItsPerfLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No cmd_start or cmd_recovery: the perf_config alone still takes the scene and its lock.
        openGameInScene(app, new JSONObject().put("scene", "com.example.game").put("perf_config", "a,1f"));
        assertEquals("10001", Settings.System.getString(app.getContentResolver(), "schedule_scene"));
        assertEquals("[10, 31]", java.util.Arrays.toString(android.util.BoostFramework.sLocks.get(0)));
    }

    @Test
    public void cloudUpdateInTheGameTakesItsSceneAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openGameInScene(app, new JSONObject().put("scene", "com.example.game").put("perf_config", "a,1f")
                .put("cmd_start", "boost#1").put("cmd_recovery", "boost#0"));

        // the cloud config is read again while the game stays in front
        PowerScheduleController.notifyCloudUpdate();
        StateMachineTestSupport.idleControllers();
        assertEquals("10001", Settings.System.getString(app.getContentResolver(), "schedule_scene"));
        // Exactly one lock: re-entering the scene neither drops the lock nor adds a second.
        assertEquals(1, android.util.BoostFramework.sLocks.size());
    }

    @Test
    public void lowBatteryStageWorksAgainAfterTheCloudTurnsItOffAndOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // legacy cloud dynamic_turbo_power: the first stage at 30 %, low-power audio on
        String on = "{\"fucSwitch\":true,\"lowSound\":true,\"firstStage\":30}";
        // The legacy key dynamic_turbo_power is used here instead of cloud_observer_22.
        SimpleSettings.Misc.putString(app, "dynamic_turbo_power", on);
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // Turned off, then on with the same value as before; the idle after each write lets every
        // change be handled in order.
        SimpleSettings.Misc.putString(app, "dynamic_turbo_power", "{\"fucSwitch\":false}");
        StateMachineTestSupport.idleControllers();
        SimpleSettings.Misc.putString(app, "dynamic_turbo_power", on);
        StateMachineTestSupport.idleControllers();

        battery(app, 30, 0);
        battery(app, 29, 0);
        // After the off-and-on cycle the stage still sets low-power audio when the level crosses
        // below 30.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "low_power_lower_audio_enable", -1));
    }

    @Test
    public void iecAll48FollowsItsCloudSwitchAndIsToldToListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud thermal_IECtest_config_enable with IEC-all-48 on, on a SKU that allows it
        SystemProperties.set("ro.thermal.iec.enable", "true");
        SimpleSettings.Misc.putBoolean(app, "thermal_IECtest_config_enable", true);
        com.miui.powerkeeper.utils.SharedPrefUtil.getInstance(app).setStringValue(
                "thermal_IECtest_config_enable_params", "{\"IECAll48Enabled\":\"true\"}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // At start the IEC state is already IEC_ALL_48.
        assertEquals(ThermalIECHandler.IEC_ALL_48, ThermalIECHandler.getIECState());
        // Registered after start, so the initial IEC_ALL_48 is not recorded.
        List<Object> told = iecStatesTold();

        SimpleSettings.Misc.putBoolean(app, "thermal_IECtest_config_enable", false);
        StateMachineTestSupport.idleControllers();
        // The state is read right after the idle; telling the listener may still be pending.
        assertEquals(ThermalIECHandler.OFF, ThermalIECHandler.getIECState());
        // the state is set before the hub posts its message to the main thread
        for (int i = 0; i < 100 && told.isEmpty(); i++) {
            StateMachineTestSupport.idleControllers();
            Thread.sleep(10);
        }
        // Exactly one state, OFF, is told.
        assertEquals(java.util.Collections.singletonList((Object) ThermalIECHandler.OFF), told);
    }

    @Test
    public void iecMonitorStartsOnItsSceneScoreAtACoolBatteryAndEndsAfterItsInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cloud thermal_IECtest_config_enable with the scene monitor on: charging is the one scene
        // scored, one scene is enough, the battery must be under 30 degrees, IEC kept for 1 s
        SystemProperties.set("ro.thermal.iec.enable", "true");
        SimpleSettings.Misc.putBoolean(app, "thermal_IECtest_config_enable", true);
        com.miui.powerkeeper.utils.SharedPrefUtil prefs = com.miui.powerkeeper.utils.SharedPrefUtil.getInstance(app);
        prefs.setStringValue("thermal_IECtest_config_enable_params", "{\"IECMonitorEnabled\":\"true\"}");
        prefs.setStringValue("thermal_IECtest_config_enable_params2", "{\"monitorSceneFunc\":\"00100000\","
                + "\"IECTestScore\":\"1\",\"batteryMonitorEnabled\":\"false\",\"keepIECInterval\":\"1000\"}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        // Registered before any change, so both transitions are recorded.
        List<Object> told = iecStatesTold();
        assertEquals(ThermalIECHandler.OFF, ThermalIECHandler.getIECState());
        // The permission is granted before the battery broadcast is sent.
        shadowOf(app).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API"); // the system, which sends the battery state, holds it

        // charging at 25 degrees: the score is reached
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 50).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 250));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StateMachineTestSupport.idleControllers();
        assertEquals(ThermalIECHandler.IECTest, ThermalIECHandler.getIECState());

        // unplugged after the interval: the scene is gone and IEC ends
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1001));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 50).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 250));
        // The main thread is idled first to deliver the broadcast, then the controllers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StateMachineTestSupport.idleControllers();
        assertEquals(ThermalIECHandler.OFF, ThermalIECHandler.getIECState());
        // the state is set after the hub posts its message to the main thread
        for (int i = 0; i < 100 && told.size() < 2; i++) {
            StateMachineTestSupport.idleControllers();
            Thread.sleep(10);
        }
        // Both states are told, in order: IECTest, then OFF.
        assertEquals(java.util.Arrays.asList((Object) ThermalIECHandler.IECTest, ThermalIECHandler.OFF), told);
    }
}
