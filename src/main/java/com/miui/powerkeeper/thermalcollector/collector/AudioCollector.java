/*
 * Records app volume, the headphone sound-effect type system property and ring mode into the
 * collector's reused JSON object. A failure is only logged, so keys that were not reached keep the
 * values from an earlier call.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import android.os.SystemProperties;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class AudioCollector extends BaseCollector {

    private static final String TAG = "CollectorAudio";

    private static final String KEY_VOLUME = "volume";
    private static final String KEY_ALLOW_SPEAKER_TO_RING_BUTTON = "allow_speaker_to_ring_button";
    private static final String KEY_MISOUND_HEADPHONE_TYPE = "misound_headphone_type";

    public AudioCollector() {
        super("CollectorAudio");
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            // Volume and ring mode are read through the application context set in BaseCollector's
            // constructor; the first put that throws stops the rest.
            data.put(KEY_VOLUME, ThermalInfoUtils.getVolumeForApp(mContext));
            // When the property is unset, the four-letter string "null" is stored rather than JSON
            // null, so readers must compare against that text.
            data.put(KEY_MISOUND_HEADPHONE_TYPE, SystemProperties.get("persist.vendor.audio.sfx.hd.type", "null"));
            data.put(KEY_ALLOW_SPEAKER_TO_RING_BUTTON, ThermalInfoUtils.getRingMode(mContext));
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {}
}
