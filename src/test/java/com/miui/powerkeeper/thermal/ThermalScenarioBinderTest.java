/*
 * Checks the IThermalScenario binder from a client's side: a listener registered with two
 * temperature thresholds is told only of readings that move into another band, and is told the
 * scenario id when a thermal_group game comes to the front. The service is booted through
 * ThermalTestSupport and its binder taken from onBind, readings go in through the EventsAggregator
 * and the foreground change through the process manager's listeners, and the loopers are drained
 * before the callbacks are compared in order.
 */
package com.miui.powerkeeper.thermal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** IThermalScenario clients hear board temperature band changes and scenario ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class ThermalScenarioBinderTest {

    @Test
    public void listenerHearsBandCrossingsAndScenarios() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Puts com.example.game in the game group, which is what makes the foreground change below
        // give scenario 3.
        SimpleSettings.Misc.putString(app, "thermal_group", "{\"game\":\"com.example.game\"}");
        ThermalService service = ThermalTestSupport.bootAndStart(app, ThermalService.class);
        IThermalScenario scenario = IThermalScenario.Stub.asInterface(service.onBind(new Intent()));
        List<String> heard = new ArrayList<>();
        // The thresholds 40000 and 45000 split readings into three bands: below 40000, from 40000
        // up to 45000, and above; 42000 enters the middle band and 46000 the top one.
        scenario.registerListener(new int[] {40000, 45000}, new IThermalScenarioListener.Stub() {
            @Override
            public void onScenarioChanged(String id) {
                heard.add("scenario " + id);
            }

            @Override
            public void onTemperatureChanged(int temperature) {
                heard.add("temp " + temperature);
            }
        });
        // Runs anything the registration queued before the first reading is sent.
        ThermalTestSupport.idle();

        EventsAggregator aggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        aggregator.notifyForBoardTemperature(38000);
        aggregator.notifyForBoardTemperature(42000);
        aggregator.notifyForBoardTemperature(44000);
        aggregator.notifyForBoardTemperature(46000);
        ThermalTestSupport.foreground("com.example.game", 10080);
        ThermalTestSupport.idle();
        // 38000 stays in the first band; 44000 stays in the band that 42000 entered.
        List<String> expected = new ArrayList<>();
        expected.add("temp 42000");
        expected.add("temp 46000");
        expected.add("scenario 3");
        assertEquals(expected, heard);

        // No casting handler runs: not casting with the camera.
        assertEquals(0, scenario.isInCastingWithCamera());
    }
}
