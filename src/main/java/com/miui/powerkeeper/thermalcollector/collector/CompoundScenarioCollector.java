/*
 * Reports the scenario name, giving priority to a scenario id queued for upload over the current
 * scenario.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class CompoundScenarioCollector extends BaseCollector {

    public CompoundScenarioCollector() {
        super("CollectorCompoundScenario");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            // Peek first so popping only happens when the queue holds an id; each collect consumes
            // at most one queued id, and with an empty queue the current scenario id is reported
            // instead.
            if (!ScenarioCollectorUtils.getInstance().peekUploadScenarioId().isEmpty()) {
                data.put("scenario_name", ScenarioCollectorUtils.getInstance().popUploadScenarioId());
            } else {
                data.put("scenario_name", ScenarioCollectorUtils.getCurrentScenarioId());
            }
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {}
}
