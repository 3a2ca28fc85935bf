/*
 * Robolectric tests of the controllers that write kernel nodes: cold-battery temperature mode,
 * thermal scene by foreground app, and super save mode. With `ShadowSysNodes.sRoot` set to a
 * temporary folder, paths under /sys are read and written inside that folder, and `FileUtil` sits
 * in the instrumented package so the shadow applies to it. The thermal scene test instead builds
 * its own `ThermalSwitchHandler` around a temporary sconfig file and installs it as the singleton.
 * Cloud and user settings are written before `start`, then controller work is run with
 * `idleControllers` before each assertion.
 */
package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ShadowSysNodes;
import com.miui.powerkeeper.utils.FileUtil;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The controllers that write kernel nodes, with the nodes in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class, shadows = ShadowSysNodes.class,
        instrumentedPackages = "com.miui.powerkeeper.utils")
public class PolicyNodesJobTest {

    /**
     * Gives each test a new directory, deleted after the test, so node files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @After
    public void tearDown() {
        StateMachineTestSupport.resetSingletons();
        // Without this a later test would keep resolving node paths into a deleted folder.
        ShadowSysNodes.sRoot = null;
    }

    @Test
    public void coldBatteryRaisesBcasTempModeAndWritesAwareNode() throws Exception {
        // Set before `start` so the controllers' first writes already land in the temporary
        // folder.
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        // cloud BCAS_CONFIG_KEY (17): modes at 20 and 0 degrees with 2 degree bands, aware value
        // 5 above 50 % and 6 below
        SimpleSettings.Misc.putString(app, "cloud_observer_17", new JSONObject().put("bcas_group",
                "{\"bcasSwitch\":true,\"mode_temp\":\"20:0\",\"mode_temp_gap\":\"2,2:-2,-2\","
                + "\"mode_battery_level\":\"50:50:50\",\"temp_aware_val\":\"5:6\"}").toString());
        // Turns the low-temperature endurance switch on; the controller answers by publishing the
        // support flag as 1 in system settings.
        Settings.Secure.putInt(app.getContentResolver(), "pc_low_temperature_extreme_endurance_switch", 1);
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(),
                "low_temperature_extreme_endurance_support", -1));
        String action = "com.miui.powerkeeper.TEMP_MODE_CHANGE";
        // At start the battery is not yet reported cold, so the first broadcast carries mode 0.
        assertEquals(0, StateMachineTestSupport.lastBroadcast(app, action).getIntExtra("temp_mode", -1));
        String node = "/sys/class/power_debug/temp_aware";
        assertEquals("9", FileUtil.getFileString(node));

        // the battery cools to 5 degrees at 40 %
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TEMPERATURE, 50));
        // the main thread hears the battery, the controller's thread handles it
        StateMachineTestSupport.idleControllers();
        // The second pass runs the controller's handling of what the main thread received in the
        // first.
        StateMachineTestSupport.idleControllers();
        Intent sent = StateMachineTestSupport.lastBroadcast(app, action);
        // 50 tenths of a degree is 5.0 °C, below the 20 degree step and above the 0 one, so the
        // mode goes to 1.
        assertEquals(1, sent.getIntExtra("temp_mode", -1));
        // 40 % is under the 50 % level, so the lower aware value 6 is chosen rather than 5.
        assertEquals(6, sent.getIntExtra("bcas_level", -1));
        // The same value is written to the aware node that the broadcast carries.
        assertEquals("6", FileUtil.getFileString(node));
    }

    @Test
    public void foregroundSceneGoesToThermalSconfigNode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Maps one package to the game scene and one to the video scene.
        SimpleSettings.Misc.putString(app, "thermal_group",
                "{\"game\":\"com.example.game\",\"video\":\"com.example.video\"}");
        // Game optimizing is enabled, which the game scene's broadcast and the proxy's game check
        // below depend on.
        SimpleSettings.Misc.putString(app, "key_is_enable_optimize_game", "true");
        StateMachineTestSupport.start(app);
        // the thermal daemon's sconfig node, writable as on a device: what init builds then
        java.io.File sconfig = mTmp.newFile("sconfig");
        // Built after `start` so it can run on the state machine thread's looper, and given the
        // temporary sconfig file in place of the device node.
        ThermalSwitchHandler handler = org.robolectric.util.ReflectionHelpers.callConstructor(
                ThermalSwitchHandler.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, app),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Looper.class,
                        PowerStateMachineService.getThread().getLooper()),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(java.io.File.class, sconfig));
        // Replacing the singleton makes scene changes go through this handler and so into the
        // temporary file.
        org.robolectric.util.ReflectionHelpers.setStaticField(ThermalSwitchHandler.class, "sInstance", handler);
        com.miui.powerkeeper.event.EventsAggregator events =
                com.miui.powerkeeper.PowerKeeperManager.getInstance().getEventsAggregator();

        miui.process.ForegroundInfo game = new miui.process.ForegroundInfo();
        game.mForegroundPackageName = "com.example.game";
        // Delivers the foreground change straight to the aggregator, as the process framework
        // would.
        events.notifyForForegroundInfo(game);
        StateMachineTestSupport.idleControllers();
        // this device takes the newer game config
        assertEquals("16", FileUtil.getFileString(sconfig.getPath()));
        // Registering with a null receiver returns the last sticky broadcast for the action, which
        // holds the game state.
        android.content.Intent state = app.registerReceiver(null,
                new android.content.IntentFilter("action_game_optimize_state"));
        assertEquals(1, state.getIntExtra("game_id", -1));
        // The proxy now reports the package as a game-mode app.
        assertEquals(true, PowerStateMachineProxy.isGameModeApp("com.example.game"));

        miui.process.ForegroundInfo video = new miui.process.ForegroundInfo();
        video.mForegroundPackageName = "com.example.video";
        events.notifyForForegroundInfo(video);
        StateMachineTestSupport.idleControllers();
        // Switching to the video app rewrites the same node with the video scene's value.
        assertEquals("21", FileUtil.getFileString(sconfig.getPath()));
    }

    @Test
    public void superSaveModeWritesPowerSaveNodesAndLeavingDisablesThem() throws Exception {
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        // The config enables the feature and sets the power level that is later written to its
        // node.
        SimpleSettings.Misc.putString(app, "power_save_mode_new", "{\"funcSwitch\":true,\"power_level\":123}");
        StateMachineTestSupport.start(app);
        StateMachineTestSupport.idleControllers();
        String mode = "/sys/class/thermal/power_save/powersave_mode";
        String level = "/sys/class/thermal/power_save/power_level";

        Settings.System.putInt(app.getContentResolver(), "power_supersave_mode_open", 1);
        // `notifyChange` fires the observers on this setting, so the controller sees the new
        // value.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("power_supersave_mode_open"), null);
        StateMachineTestSupport.idleControllers();
        // Entering super save mode writes mode 2 and copies the configured level 123 into the
        // level node.
        assertEquals("2", FileUtil.getFileString(mode));
        assertEquals("123", FileUtil.getFileString(level));

        Settings.System.putInt(app.getContentResolver(), "power_supersave_mode_open", 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("power_supersave_mode_open"), null);
        StateMachineTestSupport.idleControllers();
        // Leaving the mode writes -1 to both nodes rather than the old values.
        assertEquals("-1", FileUtil.getFileString(mode));
        assertEquals("-1", FileUtil.getFileString(level));
    }
}
