/*
 * Builds the record for the end of a foreground scenario: boot state, scenario and power mode,
 * casting, charging and torch state, peak board and flash temperatures with their timestamps,
 * popup, hand, HDR and network speeds. Readings come from ScenarioCollectorUtils, partly via
 * static methods and partly through the instance, and the speeds are read from the instance on
 * which ForegroundStartCollector resets traffic data.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class ForegroundEndCollector extends BaseCollector {

    public ForegroundEndCollector() {
        super("CollectorForegroundEnd");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            ScenarioCollectorUtils collectorUtils = ScenarioCollectorUtils.getInstance();
            data.put("boot_state",
                ScenarioCollectorUtils.getInstance().getFirstBootState());
            data.put("scenario_name", ScenarioCollectorUtils.getCurrentScenarioId());
            data.put("power_mode", ScenarioCollectorUtils.getCurrentPowerMode());
            data.put("casting", collectorUtils.getCastingState());
            data.put("charger_protocol", collectorUtils.getChargingProtocol());
            data.put("fast_charger_mode", ScenarioCollectorUtils.getFastChargeEnabled());
            data.put("torch_state", ScenarioCollectorUtils.getTorchState());
            data.put("video_tool_box_state", collectorUtils.getVideoToolStyle());
            // Each maximum is written after its timestamp, board before flash; a failure between
            // them leaves a new timestamp beside the previous call's maximum, because the JSON
            // object is reused and the exception is only logged.
            data.put("max_board_temp_timestamp", collectorUtils.getMaxBoardTempTimeStamp());
            data.put("max_board_temp", collectorUtils.getMaxBoardTemp());
            data.put("max_flash_temp_timestamp", collectorUtils.getMaxFlashTempTimeStamp());
            data.put("max_flash_temp", collectorUtils.getMaxFlashTemp());
            data.put("popup_window_state", ScenarioCollectorUtils.getInstance().getPopUpWindowStatus());
            data.put("hand_state", ScenarioCollectorUtils.getInstance().getHandState());
            data.put("charger_temp", ScenarioCollectorUtils.getInstance().getChargerTemp());
            data.put("hdr_state", ScenarioCollectorUtils.getInstance().getHDRState());
            data.put("net_down_speed", ScenarioCollectorUtils.getInstance().getDownloadSpeed());
            data.put("net_up_speed", ScenarioCollectorUtils.getInstance().getUploadSpeed());
        } catch (Exception e) {
            // The message goes to CollectorManager's history, and collectData still returns the
            // partly updated object.
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {
        //do nothing
    }
}
