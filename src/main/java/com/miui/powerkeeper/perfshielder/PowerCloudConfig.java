/*
 * Takes a JSON result string from the cloud, finds the "perf_shielder_smartpower" entry in it, and
 * copies a fixed set of power feature flags and white lists into the current user's system
 * settings. updateResult loops over the static module list and hands each entry's text to
 * parseResult. parseResult calls parseJsonData once per setting name, and each call writes a value
 * whose settings key matches its JSON key. The package white list is also passed to the
 * PowerWhiteList singleton, so that list reaches both settings and the in-memory holder.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import power.PowerWhiteList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class PowerCloudConfig extends PerfCloudConfig {

    private static final String TAG = "PowerCloudConfig";

    private static List<String> sMoudleName = new ArrayList<>();

    static {
        sMoudleName.add("perf_shielder_smartpower");
    }

    public PowerCloudConfig(String module) {
        super(module);
    }

    @Override
    public void updateResult(Context context, String moudle, String result) {
        if (result == null) return;
        try {
            for (String s : sMoudleName) {
                // The whole result is parsed again on each pass. A malformed result ends the loop
                // through the catch block.
                JSONObject json = new JSONObject(result);
                String moudleConfig = json.optString(s);
                if (moudleConfig != null) {
                    parseResult(context, moudleConfig, s, moudle);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateConfig" + e.getMessage());
        }
    }

    /**
     * Reads one key, falling back to def, and writes the value to settings under that same key.
     * With def "", a missing key overwrites any earlier stored value with an empty string.
     */
    private void parseJsonData(Context context, JSONObject json,
                               String key, String def) {
        String configString = json.optString(key, def);

        Settings.System.putStringForUser(context.getContentResolver(), key,
                configString, UserHandle.USER_CURRENT);

        // This is a reference comparison. It matches because parseResult passes this same string
        // literal, so only that call also updates PowerWhiteList.
        if (key == "power_pkg_white_list") {
            PowerWhiteList.getInstance().updateWhiteList(configString);
        }
    }

    @Override
    public void parseResult(Context context, String config, String key,
                            String moudles) {
        if (key.equals("perf_shielder_smartpower")) {
            try {
                JSONObject json = new JSONObject(config);
                // These run in order. If one throws, the settings already written are kept, and
                // the remaining keys and the module record below are skipped.
                parseJsonData(context, json, "perf_power_appState_enable", "");
                parseJsonData(context, json, "perf_power_freeze_enable", "");
                parseJsonData(context, json, "perf_power_display_enable", "");
                parseJsonData(context, json, "perf_power_window_enable", "");
                parseJsonData(context, json, "power_pkg_white_list", "");
                parseJsonData(context, json, "power_screenon_white_list", "");
                parseJsonData(context, json, "power_proc_white_list", "");
                parseJsonData(context, json, "power_broadcast_white_list", "");
                parseJsonData(context, json, "perf_power_intercept_enable", "");
                parseJsonData(context, json, "power_provider_white_list", "");
                parseJsonData(context, json, "power_alarm_white_list", "");
                parseJsonData(context, json, "power_service_white_list", "");

                // The module string is stored under "perf_shielder_smartpower". This happens only
                // after all twelve parseJsonData calls have finished without an exception.
                Settings.System.putStringForUser(context.getContentResolver(), key,
                        moudles, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "Power updateConfig " + e.getMessage());
            }
        }
    }

}
