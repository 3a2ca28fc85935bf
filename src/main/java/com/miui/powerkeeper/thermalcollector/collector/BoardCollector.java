/*
 * Snapshots board-level thermal context: charger protocol and temperature, torch, video toolbox,
 * fast charging, hand state, HDR and network speeds, all read from ScenarioCollectorUtils. Unlike
 * AmbientCollector and FlashCollector, its process trigger id is not a fixed constant but is
 * fetched from CollectorManager on each collection.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class BoardCollector extends BaseCollector {
    private static final String TAG = "CollectorBoard";

    public BoardCollector() {
        super("CollectorBoard");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            // Read on every collect, so the id reflects whatever CollectorManager holds at the
            // moment collectData runs.
            data.put("process_trigger_id", CollectorManager.getInstance().getBoardProcessTriggerId());
            data.put("charger_protocol", ScenarioCollectorUtils.getInstance().getChargingProtocol());
            // Torch state and the fast-charge flag come from static accessors, while the other
            // readings go through the ScenarioCollectorUtils instance.
            data.put("torch_state", ScenarioCollectorUtils.getTorchState());
            data.put("video_tool_box_state", ScenarioCollectorUtils.getInstance().getVideoToolStyle());
            data.put("fast_charger_mode", ScenarioCollectorUtils.getFastChargeEnabled());
            data.put("hand_state", ScenarioCollectorUtils.getInstance().getHandState());
            data.put("charger_temp", ScenarioCollectorUtils.getInstance().getChargerTemp());
            data.put("hdr_state", ScenarioCollectorUtils.getInstance().getHDRState());
            // ForegroundStartCollector calls resetTrafficData on the same ScenarioCollectorUtils
            // instance these speeds are read from.
            data.put("net_down_speed", ScenarioCollectorUtils.getInstance().getDownloadSpeed());
            data.put("net_up_speed", ScenarioCollectorUtils.getInstance().getUploadSpeed());
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {
        //do nothing
    }

}
