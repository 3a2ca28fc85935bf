package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.listener.SatelliteBoxListener;
import com.miui.powerkeeper.thermal.setting.SettingDTO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The thermal scenario with the satellite box as an element: in car mode at start, and its disconnect ends the car
 * scenario, here for the game's. (A class of its own: the thermal threads start once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioCarModeTest {

    @Test
    public void satelliteBoxDisconnectEndsTheCarScenario() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThermalService service = startInCarMode(app);

        // as the vendor Bluetooth that sends the box state
        shadowOf(app).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API");
        app.sendBroadcast(new Intent(SatelliteBoxListener.ACTION_BLUETOOTH_CONNECTION_STATE)
                .putExtra("type", 0).putExtra("state", 0));
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 3"));
    }

    /** The box connected as a car at start, a game in front, the car scenario current. */
    static ThermalService startInCarMode(Application app) throws Exception {
        SimpleSettings.Misc.putString(app, "thermal_group", "{\"game\":\"com.example.game\"}");
        Settings.Secure.putString(app.getContentResolver(), SatelliteBoxListener.BOX_CONNECTION_STATE, "0,1");
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        SettingDTO setting = new SettingDTO();
        setting.setsListener("ForegroundGroup");
        setting.setsListener("SatelliteBox");
        setting.setsScenario(new SettingDTO.ScenarioDTO("normal", 0, List.of(0, 0)));
        setting.setsScenario(new SettingDTO.ScenarioDTO("car", 7, List.of(0, 1)));
        setting.setsScenario(new SettingDTO.ScenarioDTO("game", 3, List.of(3, 0)));
        ThermalTestSupport.newSetting(setting);
        ThermalTestSupport.foreground("com.example.game", 10080);
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 7"));
        return service;
    }
}
