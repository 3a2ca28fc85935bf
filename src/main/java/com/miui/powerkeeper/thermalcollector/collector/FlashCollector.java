/*
 * Records the flash scenario id and flash temperature from ScenarioCollectorUtils, tagged with
 * process trigger id "2", which separates these records from AmbientCollector's "1".
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class FlashCollector extends BaseCollector {
    private static final String KEY_FLASH_SCENARIO_ID = "scenario_id";
    private static final String KEY_FLASH_TEMP = "flash_temp";

    public FlashCollector() {
        super("CollectorFlash");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            // Written first on every call, so even if a later put throws, the trigger id is
            // present in the returned object.
            data.put("process_trigger_id", "2");
            data.put(KEY_FLASH_SCENARIO_ID, ScenarioCollectorUtils.getInstance().getFlashScenarioId());
            data.put(KEY_FLASH_TEMP, ScenarioCollectorUtils.getInstance().getFlashTemp());
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {}
}
