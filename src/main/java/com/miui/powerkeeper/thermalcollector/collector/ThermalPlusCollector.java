/*
 * Gathers battery current and voltage, temperatures of selected thermal zones, per-core current
 * and maximum CPU frequencies and a CPU process summary into the JSON object from getJson. The
 * constructor first scans the thermal zone type files to build a static map from zone type name to
 * zone id, and collect then reads each mapped zone's temp file fresh. CPU frequencies are read for
 * a fixed eight cores through one shared static list that each read clears and refills.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.source.CollectorConfig;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import miui.util.FeatureParser;

import org.json.JSONObject;

public class ThermalPlusCollector extends BaseCollector {
    private static final String TAG = "CollectorThermalPlus";
    private static final String PATH_THERMAL_TEMP = "sys/class/thermal/thermal_zone%d/temp";
    private static final String PATH_THERMAL_TYPE = "sys/class/thermal/thermal_zone%d/type";
    private static final String PATH_CPU_FREQ = "sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq";
    private static final String PATH_CPU_MAX_FREQ = "sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq";

    private static final int CPU_NUMBER = 8;
    /**
     * Shared by all instances and never cleared; building a second collector rescans and puts the
     * same names again, and if two zones report the same type, the higher id wins.
     */
    private static final Map<String, Integer> sNtcTypes = new HashMap<>(36);
    private static final List<String> sCpusFreq = new ArrayList<>(CPU_NUMBER);

    private static final String KEY_CURRENT = "current";
    private static final String KEY_VOLTAGE = "voltage";
    private static final String KEY_NTC = "ntc";
    private static final String KEY_CPU_FREQ = "cpu_freq";
    private static final String KEY_CPU_MAX_FREQ = "cpu_max_freq";
    private static final String KEY_CPU_PROCESS = "cpu_process";

    public ThermalPlusCollector() {
        super(TAG);

        initNtc();
    }

    /**
     * Any name other than KEY_CPU_FREQ selects the max-frequency path, and the returned list is
     * the shared static one, so the next call replaces its contents.
     */
    private List<String> getCpusFreq(String name) {
        sCpusFreq.clear();

        String path;
        if (name.equals(KEY_CPU_FREQ)) {
            path = PATH_CPU_FREQ;
        } else {
            path = PATH_CPU_MAX_FREQ;
        }
        for (int i = 0; i < CPU_NUMBER; i++) {
            sCpusFreq.add(FileUtil.getFileString(String.format(Locale.CHINA, path, i)));
        }

        return sCpusFreq;
    }

    /**
     * Returns the zone id recorded for a type name, or -1 when the scan found no zone with that
     * name, such as a name outside the selected NTC set.
     */
    public static int getNTCId(String name) {
        if (sNtcTypes.containsKey(name)) {
            return sNtcTypes.get(name);
        }
        return -1;
    }

    private Map<String, String> getNtcThermalTemp() {
        return sNtcTypes.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, data -> readNtcTemp(data.getValue())));
    }

    // scans thermal zones until one has no type file
    private void initNtc() {
        int id = 0;
        Set<String> mNtcNames;
        // The accepted zone type names depend on the is_mediatek feature flag: the MTK set when
        // true, the QCOM set otherwise.
        if (FeatureParser.getBoolean("is_mediatek", false)) {
            mNtcNames = CollectorConfig.MTK_NTC_NAMES;
        } else {
            mNtcNames = CollectorConfig.QCOM_NTC_NAMES;
        }
        do {
            String type = FileUtil.getFileString(String.format(Locale.CHINA, PATH_THERMAL_TYPE, id));
            if (type == null) {
                break;
            }

            if (mNtcNames.contains(type)) {
                sNtcTypes.put(type, id);
            }
            id++;
        } while (true);
    }

    private String readNtcTemp(int id) {
        return FileUtil.getFileString(String.format(Locale.CHINA, PATH_THERMAL_TEMP, id));
    }

    @Override
    public void collect() {
        JSONObject mJSONObject = getJson();
        try {
            mJSONObject.put(KEY_CURRENT,
                    ThermalInfoUtils.getBatteryCurrentNow(mContext));
            mJSONObject.put(KEY_VOLTAGE,
                    Utils.getBatteryVoltage(mContext));
            mJSONObject.put(KEY_NTC,
                    getNtcThermalTemp());
            // Copied because the next getCpusFreq call clears and refills the same list.
            mJSONObject.put(KEY_CPU_FREQ,
                    new ArrayList<>(getCpusFreq(KEY_CPU_FREQ)));
            mJSONObject.put(KEY_CPU_MAX_FREQ,
                    getCpusFreq(KEY_CPU_MAX_FREQ));
            // Version 2.0 stores the top 10 processes taken from CPU info; any other version
            // stores the total entry of the process list.
            if (CollectorManager.getDataCollectorVersion().equals("2.0")) {
                mJSONObject.put(KEY_CPU_PROCESS,
                        Utils.getTopNProcessInfoFromCpuInfo(10));
            } else {
                mJSONObject.put(KEY_CPU_PROCESS,
                        ThermalInfoUtils.getProcessList().get("total"));
            }
        }catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {

    }
}
