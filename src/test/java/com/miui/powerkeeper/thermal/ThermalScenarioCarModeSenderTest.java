package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.thermal.listener.SatelliteBoxListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The satellite box's state is taken only from a sender with the vendor permission: an app without it does not end
 * the car scenario. (A class of its own: the thermal threads start once per process.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioCarModeSenderTest {

    @Test
    public void boxStateFromAnAppWithoutThePermissionIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThermalService service = ThermalScenarioCarModeTest.startInCarMode(app);

        app.sendBroadcast(new Intent(SatelliteBoxListener.ACTION_BLUETOOTH_CONNECTION_STATE)
                .putExtra("type", 0).putExtra("state", 0));
        ThermalTestSupport.idle();
        assertTrue(ThermalScenarioTest.dump(service, "-sm", "curr").contains("current ScenarioName: 7"));
    }
}
