/*
 * Writes the header fields of a record: the data collector version from CollectorManager and the
 * hardware id.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class HeadCollector extends BaseCollector {

    private static final String TAG = "CollectorHead";

    private static final String KEY_VERSION = "system_version";

    private static final String KEY_HARDWARE = "hardware_id";

    public HeadCollector() {
        super("CollectorHead");
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            String version = CollectorManager.getDataCollectorVersion();
            // An empty version falls back to String.valueOf(1.0F), which is the string "1.0"; a
            // non-empty version such as "2.3" is stored unchanged.
            data.put(KEY_VERSION, version.isEmpty() ? String.valueOf(1.0F) : version);
            data.put(KEY_HARDWARE, ThermalInfoUtils.getHardwareId());
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    /**
     * Nothing is registered, so destroying needs no cleanup.
     */
    @Override
    protected void prepareBeDestroy() {
    }

}
