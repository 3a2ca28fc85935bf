/*
 * Groups scenario samples by device state and commits them in bulk. TimeRule fires on every second
 * message. On each firing, updateData parses the "CollectorScenario" and "CollectorThermal"
 * results into the reused mKey and mValue. It then finds or creates the ThermalScenarioDTO for
 * that key and passes the value to it. settlement settles each cached DTO, commits it as Gson JSON
 * under "thermal_scenario", and empties the cache.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.os.Message;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;
import com.miui.powerkeeper.thermalcollector.DTO.ThermalScenarioDTO;
import com.miui.powerkeeper.thermalcollector.DTO.ThermalScenarioDTO.ThermalScenarioKey;
import com.miui.powerkeeper.thermalcollector.DTO.ThermalScenarioDTO.ThermalScenarioValue;
import com.miui.powerkeeper.thermalcollector.trigger.IRule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Scenario extends BaseEvent {
    private static final String TAG = "thermal_scenario";
    private final IRule mRule = new TimeRule();
    /**
     * Maps each distinct state key to the DTO that accumulates samples for that state.
     */
    private final Map<ThermalScenarioKey, ThermalScenarioDTO> mCache = new HashMap<>();
    /**
     * A single mutable key that is overwritten on every update. It is used for lookups, while a
     * clone is stored in the map.
     */
    private final ThermalScenarioKey mKey = new ThermalScenarioKey();
    private final ThermalScenarioValue mValue = new ThermalScenarioValue();

    static IRule getRule(Scenario scenario) {
        return scenario.mRule;
    }

    private void parseCollectedData(@NonNull Couple<String, JSONObject> data) throws JSONException{
        // Results from any other collector are ignored.
        switch (data.getK()) {
            case "CollectorScenario":
                parseScenarioCollector(data.getV());
                break;
            case "CollectorThermal":
                parseThermalCollector(data.getV());
                break;
        }
    }

    private void parseScenarioCollector(JSONObject collectResult) throws JSONException {
        mKey.setScreenState(collectResult.getString("screen"));
        mKey.setThermalGroupState(collectResult.getString("thermal_group"));
        mKey.setFloatWindowState(collectResult.getString("float_window"));
        mKey.setCameraState(collectResult.getString("camera"));
        mKey.setCastingState(collectResult.getString("casting"));
        mKey.setDownloadState(collectResult.getString("download"));
        mKey.setGPSState(collectResult.getString("gps"));
        mKey.setSplit(collectResult.getString("split"));
        mKey.setAudioState(collectResult.getString("audio"));
        mValue.setForegroundName(collectResult.getString("foreground_pkn"));
        mValue.setFloatWindowName(collectResult.getString("float_pkn"));
    }

    private void parseThermalCollector(JSONObject collectResult) throws JSONException {
        // Both casts need Integer values in the JSON.
        mKey.setPlugState((int)collectResult.get("plug_type"));
        mValue.setTemp((int)collectResult.get("broad_temp"));
    }

    @Override
    public void dump(PrintWriter printer) {
        super.dump(printer);
    }

    @Override
    public void settlement() {
        // Each DTO is settled before it is serialised, and the cache is cleared only after all of
        // them are committed.
        mCache.values().forEach(t -> {
            t.settlement();
            commitData(TAG, mGson.toJson(t));
        });
        mCache.clear();
    }

    @Override
    public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter) {
        if (!parameter.getEventName().equals(TAG)) {
            return null;
        } else {
            return new EventInfoDTO(parameter, new HashMap<String, IRule>(1){{put(mRule.getName(), mRule);}});
        }
    }

    /**
     * 解析原始数据之后就计算中间结果保存在 DTO 里<br/>
     * 通过 IRule 计算出来的结果在这里作为触发开关，比如 {@link TimeRule}<br/>
     *
     */
    @Override
    public void updateData(Set<String> trigger, @NonNull List<Couple<String, JSONObject>> data) {
        if (!trigger.contains("thermal_scenario_time")) {
            return;
        }
        // On a JSON error the stack trace goes to the collector history and the cache is left
        // untouched. Fields set before the failure stay in mKey and mValue.
        try {
            for (Couple<String, JSONObject> item: data) {
                parseCollectedData(item);
            }
        } catch (JSONException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            CollectorManager.getHistory().log(writer.toString());
            return;
        }
        ThermalScenarioDTO dto = mCache.get(mKey);
        if (dto == null) {
            dto = new ThermalScenarioDTO(mKey);
            // A clone is stored because mKey is rewritten on later updates.
            mCache.put(mKey.clone(), dto);
        }
        // The shared mValue is passed for the DTO to use.
        dto.setValue(mValue);
    }

    private static class TimeRule implements IRule {
        boolean mTrigger = true;

        @Override
        public String getName() {
            return "thermal_scenario_time";
        }

        @Override
        public boolean isTriggerRule(Message message) {
            // The flag flips and its new value is returned. Starting from true, calls return
            // false, true, false, and so on.
            return mTrigger ^= true;
        }
    }
}
