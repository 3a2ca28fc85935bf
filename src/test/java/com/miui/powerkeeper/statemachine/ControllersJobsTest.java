package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ControllersJobsTest {

    @After
    public void tearDown() {
        StateMachineTestSupport.resetSingletons();
    }

    private static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** power_mode_level of the current user, which the publisher writes. */
    private static int level(ContentResolver resolver) {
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
        assertEquals(0, level(resolver));

        Settings.System.putIntForUser(resolver, "POWER_SAVE_MODE_OPEN", 1, UserHandle.USER_CURRENT);
        resolver.notifyChange(Settings.System.getUriFor("POWER_SAVE_MODE_OPEN"), null);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, level(resolver));
        assertEquals(1, lastBroadcast(app, "hyper.os.POWER_MODE_LEVEL").getIntExtra("power_level", -1));

        Settings.System.putIntForUser(resolver, "power_supersave_mode_open", 1, UserHandle.USER_CURRENT);
        resolver.notifyChange(Settings.System.getUriFor("power_supersave_mode_open"), null);
        StateMachineTestSupport.idleControllers();
        assertEquals(2, level(resolver));
    }

    @Test
    public void cabcModeFollowsForegroundAppFromCloudGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("ro.vendor.cabc.enable", "true");
        StateMachineTestSupport.start(app);
        PowerStateMachineService.onCloudFunctionUpdated(app, new JSONObject()
                .put("cabc_group", "{\"movie\":\"com.example.video\",\"off\":\"com.example.reader\"}"));
        StateMachineTestSupport.idleControllers();

        ForegroundInfo video = new ForegroundInfo();
        video.mForegroundPackageName = "com.example.video";
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForForegroundInfo(video);
        StateMachineTestSupport.idleControllers();
        Map<Integer, Integer> effects = DisplayFeatureManager.getInstance().mEffects;
        assertEquals(4, (int) effects.get(7));

        ForegroundInfo other = new ForegroundInfo();
        other.mForegroundPackageName = "com.example.notes";
        PowerKeeperManager.getInstance().getEventsAggregator().notifyForForegroundInfo(other);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, (int) effects.get(7));
    }

    @Test
    public void xiaobaiAndResolutionPolicyOnlyBehindTheirGates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StateMachineTestSupport.start(app);
        JSONObject cloud = new JSONObject()
                .put("xiaobai_group", "{\"enable_imei\":\"860000000000001;860000000000002\"}")
                .put("resolution_policy", "{\"com.example.game\":\"1080\"}");

        // another phone, no resolution list: nothing is kept
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000009");
        PowerStateMachineService.onCloudFunctionUpdated(app, cloud);
        assertEquals("", SimpleSettings.Misc.getString(app, "xiaobai_group", ""));
        assertNull(ReflectionHelpers.getStaticField(XiaobaiTestMonitor.class, "sInstance"));
        assertEquals("", SimpleSettings.Misc.getString(app, "resolution_policy", ""));

        // the listed phone, with supported resolutions
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("860000000000002");
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        features.put("screen_resolution_supported", new int[] {1080, 1440});
        try {
            PowerStateMachineService.onCloudFunctionUpdated(app, cloud);
        } finally {
            features.remove("screen_resolution_supported");
        }
        assertNotNull(ReflectionHelpers.getStaticField(XiaobaiTestMonitor.class, "sInstance"));
        assertEquals("{}", SimpleSettings.Misc.getString(app, "xiaobai_group", ""));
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
        events.notifyForBoardTemperature(42000);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, lastBroadcast(app, action).getIntExtra("state", -1));
        assertEquals(1, CastingHandler.getInstance().getCurrentState());

        events.notifyForBoardTemperature(39000);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, CastingHandler.getInstance().getCurrentState());
        events.notifyForBoardTemperature(37000);
        StateMachineTestSupport.idleControllers();
        assertEquals(0, lastBroadcast(app, action).getIntExtra("state", -1));
    }

    @Test
    public void nightScreenOffArmsVolteTimeoutAndScreenOnDropsIt() {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("persist.dbg.volte_avail_ovr", "1");
        com.miui.powerkeeper.utils.SharedPrefUtil.getInstance(app).setBooleanValue("volte", true);
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        StateMachineTestSupport.start(app);
        // 01:00 tonight: the night notifier tells the VoLTE controller
        java.util.Calendar night = java.util.Calendar.getInstance();
        night.set(java.util.Calendar.HOUR_OF_DAY, 1);
        ReflectionHelpers.callInstanceMethod(PowerKeeperManager.getInstance().getTimeScheduleManager(),
                "notifyIfNecessary", ReflectionHelpers.ClassParameter.from(long.class, night.getTimeInMillis()));
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        String timeout = "action.powerkeeper.volte.screenoff_timeout";
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm armed = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null
                    && timeout.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                armed = alarm;
            }
        }
        assertNotNull(armed);
        assertEquals(android.os.SystemClock.elapsedRealtime() + 30 * 60 * 1000, armed.getTriggerAtMs());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertNull(alarm.operation != null
                    && timeout.equals(shadowOf(alarm.operation).getSavedIntent().getAction()) ? alarm : null);
        }
    }

    @Test
    public void fpsGroupRateAppliesToForegroundAppAndUserRateReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        features.put("fpsList", new int[] {120, 60});
        features.put("defaultFps", 120);
        android.content.pm.PackageInfo reader = new android.content.pm.PackageInfo();
        reader.packageName = "com.example.reader";
        reader.applicationInfo = new android.content.pm.ApplicationInfo();
        reader.applicationInfo.packageName = reader.packageName;
        reader.applicationInfo.uid = 10057;
        shadowOf(app.getPackageManager()).installPackage(reader);
        SimpleSettings.Misc.putString(app, "fps_group", "{\"list60\":\"com.example.reader\"}");
        try {
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            com.miui.powerkeeper.event.EventsAggregator events =
                    PowerKeeperManager.getInstance().getEventsAggregator();
            ForegroundInfo fg = new ForegroundInfo();
            fg.mForegroundPackageName = "com.example.reader";
            events.notifyForForegroundInfo(fg);
            StateMachineTestSupport.idleControllers();
            Map<Integer, Integer> effects = DisplayFeatureManager.getInstance().mEffects;
            assertEquals(60, (int) effects.get(24));

            ForegroundInfo other = new ForegroundInfo();
            other.mForegroundPackageName = "com.example.notes";
            events.notifyForForegroundInfo(other);
            StateMachineTestSupport.idleControllers();
            assertEquals(120, (int) effects.get(24));
        } finally {
            features.remove("fpsList");
            features.remove("defaultFps");
        }
    }

    @Test
    public void pocketSensorAfterScreenOffEntersNonUiAndPowerKeyLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        String device = android.os.Build.DEVICE;
        ReflectionHelpers.setStaticField(android.os.Build.class, "DEVICE", "dipper");
        try {
            android.hardware.SensorManager sensors =
                    (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            android.hardware.Sensor pocket = org.robolectric.shadows.ShadowSensor.newInstance(33171027);
            shadowOf(pocket).setWakeUpFlag(true);
            shadowOf(sensors).addSensor(pocket);
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            com.miui.powerkeeper.event.EventsAggregator events =
                    PowerKeeperManager.getInstance().getEventsAggregator();

            events.notifyScreenStateChanged(false);
            StateMachineTestSupport.idleControllers();
            android.hardware.SensorEvent inPocket = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(pocket).setValues(new float[] {1f}).build();
            shadowOf(sensors).sendSensorEventToListeners(inPocket);
            StateMachineTestSupport.idleControllers();
            assertEquals("true", SystemProperties.get("sys.power.nonui"));

            events.notifyForPowerKeyPressed();
            StateMachineTestSupport.idleControllers();
            assertEquals("false", SystemProperties.get("sys.power.nonui"));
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
        List<String> hints = powermodule.PowerModuleInterface.getService().mHints;

        for (miui.process.IActivityChangeListener listener
                : new java.util.ArrayList<>(miui.process.ProcessManager.sActivityChangeListeners)) {
            listener.onActivityChanged(null,
                    new android.content.ComponentName("com.example.im", "com.example.im.Chat"));
        }
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(100));
        StateMachineTestSupport.idleControllers();
        assertEquals("5616:powermodule:-1:130:", hints.get(hints.size() - 1).substring(0, 24));

        for (miui.process.IActivityChangeListener listener
                : new java.util.ArrayList<>(miui.process.ProcessManager.sActivityChangeListeners)) {
            listener.onActivityChanged(null,
                    new android.content.ComponentName("com.example.notes", "com.example.notes.Main"));
        }
        StateMachineTestSupport.idleControllers();
        assertEquals("5616:powermodule:-1:0:", hints.get(hints.size() - 1).substring(0, 22));
    }
}
