/*
 * Writes a fixed screen paper mode entry into the JSON object from getJson on each collect; it
 * holds no listeners or state, so prepareBeDestroy is empty, and a failing put is logged to the
 * collector history instead of propagating.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class SettingCollector extends BaseCollector {
    private static final String TAG = "CollectorSetting";

    // 纸质模式是否开启
    private static final String KEY_SCREEN_PAPER_MODE = "screen_paper_mode";

    public SettingCollector() {
        super(TAG);
    }

    @Override
    protected void prepareBeDestroy() {

    }

    @Override
    public void collect() {
        JSONObject mJSONObject = getJson();
        try {
            // the paper mode state is not read; -1 is always reported
            mJSONObject.put(KEY_SCREEN_PAPER_MODE,
                    -1);
        }catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }
}
