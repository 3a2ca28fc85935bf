/*
 * Captures display state (brightness, refresh rate, resolution, brightness mode and night mode)
 * into the reused JSON object, with ambient lux reported as the -1 default. The constructor calls
 * registerListeners and prepareBeDestroy calls unregisterListeners, so the two form a pair tied to
 * the collector's lifetime.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.source.CollectorUtils;

import org.json.JSONObject;

public class DisplayCollector extends BaseCollector {

    private static final String TAG = "CollectorDisplay";

    private static final String KEY_SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_AMBIENT_LUX = "ambient_lux";
    private static final String KEY_UI_NIGHT_MODE = "ui_night_mode";

    public DisplayCollector() {
        super("CollectorDisplay");
        // Called after super, so mContext already holds the application context when listeners are
        // set up.
        registerListeners();
    }

    private void registerListeners() {
    }

    private void unregisterListeners() {
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            data.put(KEY_BRIGHTNESS, ThermalInfoUtils.getScreenBrightness(mContext));
            data.put(KEY_REFRESH, ThermalInfoUtils.getRefreshRate(mContext));
            data.put(KEY_RESOLUTION, ThermalInfoUtils.getResolution(mContext));
            data.put(KEY_SCREEN_BRIGHTNESS_MODE, CollectorUtils.getScreenBrightnessMode(mContext));
            // Ambient lux is not read here; the key always carries VALUE_DEFAULT (-1), so
            // consumers must treat -1 as no reading.
            data.put(KEY_AMBIENT_LUX, VALUE_DEFAULT);
            data.put(KEY_UI_NIGHT_MODE, CollectorUtils.getNightMode(mContext));
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {
        // Reached only through BaseCollector.readyBeDestroy when no event is still using this
        // collector.
        unregisterListeners();
    }
}
