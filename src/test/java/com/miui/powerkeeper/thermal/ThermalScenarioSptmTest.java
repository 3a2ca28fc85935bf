package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.setting.SettingDTO;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The thermal scenario with the SPTM state as an element: the state is taken only from a sender with the vendor
 * permission. (A class of its own: the thermal threads start once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioSptmTest {

    @Test
    public void sptmStateMovesTheScenarioOnlyFromThePermittedSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefUtil.getInstance(app).setStringValue("thermal_sptm_config_enable_params", "ALL_DEVICES");
        SimpleSettings.Misc.putBoolean(app, "thermal_sptm_config_enable", true);
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        SettingDTO setting = new SettingDTO();
        setting.setsListener("SPTM");
        setting.setsScenario(new SettingDTO.ScenarioDTO("normal", 0, List.of(0)));
        setting.setsScenario(new SettingDTO.ScenarioDTO("sptm", 8, List.of(98)));
        ThermalTestSupport.newSetting(setting);
        Intent sptm = new Intent("com.miui.powerkeeper.SPTM_STATE").putExtra("sptm_state", true);

        app.sendBroadcast(sptm);
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 0"));

        // as the vendor sender of the SPTM state
        shadowOf(app).grantPermissions("miui.permission.USE_INTERNAL_GENERAL_API");
        app.sendBroadcast(sptm);
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 8"));
    }
}
