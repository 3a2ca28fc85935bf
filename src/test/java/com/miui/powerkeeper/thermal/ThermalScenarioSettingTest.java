package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.setting.SettingDTO;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The thermal scenario with a new setting whose longest scenario names one element more than the setting has
 * listeners: the match stops at the last element. (A class of its own: the thermal threads start
 * once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioSettingTest {

    @Test
    public void scenarioLongerThanTheListenersStillMatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimpleSettings.Misc.putString(app, "thermal_group", "{\"game\":\"com.example.game\"}");
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        SettingDTO setting = new SettingDTO();
        setting.setsListener("ForegroundGroup");
        setting.setsListener("Screen");
        setting.setsScenario(new SettingDTO.ScenarioDTO("normal", 0, List.of(0, 0)));
        setting.setsScenario(new SettingDTO.ScenarioDTO("game", 3, List.of(3, 98)));
        setting.setsScenario(new SettingDTO.ScenarioDTO("game_more", 5, List.of(3, 98, 1)));
        ThermalTestSupport.newSetting(setting);

        ThermalTestSupport.foreground("com.example.game", 10080);
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 3"));
    }
}
