package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game scenario's thermal id goes to the sconfig node and the game state is broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class, shadows = ShadowSysNodes.class,
        instrumentedPackages = "com.miui.powerkeeper.utils")
public class ThermalSwitchTest {
    private static final String SCONFIG = "/sys/class/thermal/thermal_message/sconfig";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void gameScenarioWritesThermalIdAndBroadcastsGameState() throws Exception {
        ShadowSysNodes.sRoot = mTmp.getRoot();
        Application app = RuntimeEnvironment.getApplication();
        SimpleSettings.Misc.putString(app, "thermal_group", "{\"game\":\"com.example.game\"}");
        ThermalTestSupport.bootAndStart(app, ThermalService.class);

        ThermalTestSupport.foreground("com.example.game", 10080);
        ThermalTestSupport.idle();
        // game scene 3 below the power-mode boundary: the default game config (20 here)
        assertEquals("20", FileUtil.getFileString(SCONFIG));
        assertEquals(0, gameState(app));

        // The user's optimise-game choice turns on the tuned game config and game state 1.
        SimpleSettings.Misc.putString(app, "key_is_enable_optimize_game", "true");
        ThermalTestSupport.idle();
        assertEquals("9", FileUtil.getFileString(SCONFIG));
        assertEquals(1, gameState(app));

        // Leaving the game maps to the normal id 0.
        ThermalTestSupport.foreground("com.example.notes", 10081);
        ThermalTestSupport.idle();
        assertEquals("0", FileUtil.getFileString(SCONFIG));
    }

    private static int gameState(Application app) {
        Intent sticky = app.registerReceiver(null, new IntentFilter("action_game_optimize_state"));
        return sticky.getIntExtra("game_id", -1);
    }
}
