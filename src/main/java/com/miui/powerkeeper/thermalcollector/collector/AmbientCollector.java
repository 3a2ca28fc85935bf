/*
 * Fills the collector's reused JSON object with ambient temperature, charger plug state and
 * battery capacity, tagged with process trigger id "1" (FlashCollector uses "2"). Each collectData
 * call runs collect and returns that same object.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class AmbientCollector extends BaseCollector {

    public AmbientCollector() {
        super("CollectorAmbient");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            // The id is stored as a string, not a number; an exception partway through skips the
            // remaining keys, and those keep the values from the previous call.
            data.put("process_trigger_id", "1");
            data.put("ambient_temp", ScenarioCollectorUtils.getInstance().getAmbientTemp());
            data.put("plug_type", ScenarioCollectorUtils.getInstance().getChargingState());
            data.put("capacity", ThermalInfoUtils.getCurrentCapacity());
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {}
}
