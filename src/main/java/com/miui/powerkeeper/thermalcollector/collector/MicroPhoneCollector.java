/*
 * Puts the microphone state from ScenarioCollectorUtils under micro_phone_state in the reused JSON
 * object; a failure is logged and leaves the previous value in place.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class MicroPhoneCollector extends BaseCollector {

    public MicroPhoneCollector() {
        super("CollectorMicroPhoneState");
    }

    @Override
    protected void collect() {
        JSONObject data = getJson();
        try {
            data.put("micro_phone_state",
                ScenarioCollectorUtils.getInstance().getMicroPhoneState());

        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    /**
     * No listeners are held, so nothing is released on destroy.
     */
    @Override
    protected void prepareBeDestroy() {}
}
