/*
 * Puts the single camera_state value from ScenarioCollectorUtils into the reused JSON object; on
 * failure the message is logged and any earlier camera_state stays.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class CameraStateCollector extends BaseCollector {

    public CameraStateCollector() {
        super("CollectorCameraState");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            data.put("camera_state",
                 ScenarioCollectorUtils.getInstance().getCameraState());
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    /**
     * No resources are registered, so destroying needs no cleanup.
     */
    @Override
    protected void prepareBeDestroy() {}

}
