/*
 * Records charging, torch, video toolbox, scenario, hand and HDR state at the start of a
 * foreground scenario, then resets traffic data in ScenarioCollectorUtils. The reset is a side
 * effect of collecting: each collectData call resets traffic data on the instance from which
 * ForegroundEndCollector and BoardCollector read download and upload speeds.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class ForegroundStartCollector extends BaseCollector {

    private long mCurrentTimeStamp = 0;

    public ForegroundStartCollector() {
        super("CollectorForegroundStart");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            data.put("charger_protocol", ScenarioCollectorUtils.getInstance().getChargingProtocol());
            data.put("fast_charger_mode", ScenarioCollectorUtils.getFastChargeEnabled());
            data.put("torch_state", ScenarioCollectorUtils.getTorchState());
            data.put("video_tool_box_state", ScenarioCollectorUtils.getInstance().getVideoToolStyle());
            data.put("scenario_name", ScenarioCollectorUtils.getCurrentScenarioId());
            data.put("hand_state", ScenarioCollectorUtils.getInstance().getHandState());
            data.put("charger_temp", ScenarioCollectorUtils.getInstance().getChargerTemp());
            data.put("hdr_state", ScenarioCollectorUtils.getInstance().getHDRState());
            // Placed inside the try after all puts, so if any put throws, the reset is skipped for
            // that call.
            ScenarioCollectorUtils.getInstance().resetTrafficData();
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {
        //do nothing
    }


}
