/*
 * Writes the pop-up window status reported by ScenarioCollectorUtils into the JSON object from
 * getJson under popup_window_state on each collect; it registers no listeners, so prepareBeDestroy
 * has nothing to release, and a failing put is logged to the collector history.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class PopUpWindowCollector extends BaseCollector {

    public PopUpWindowCollector() {
        super("CollectorPopUpWindow");
    }

    @Override
    protected void prepareBeDestroy() {

    }

    @Override
    protected void collect() {
        JSONObject mJSONObject = getJson();

        try {
            mJSONObject.put("popup_window_state",
                    ScenarioCollectorUtils.getInstance().getPopUpWindowStatus());
        }catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }
}
