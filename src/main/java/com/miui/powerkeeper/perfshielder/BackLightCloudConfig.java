/*
 * Takes a JSON result string from the cloud, finds the "perf_shielder_backlight" entry in it, and
 * writes that entry's backlight enable flag into the current user's system settings. updateResult
 * loops over the static list of module names and passes each entry's text to parseResult, which
 * handles only that key. parseResult then records the module string under the same settings key.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BackLightCloudConfig extends PerfCloudConfig {
    private static List<String> moudleName = new ArrayList();
    private String TAG = "PerfShielderCloudUpdate";
    static {
        moudleName.add("perf_shielder_backlight");
    }
    public BackLightCloudConfig(String module) {
        super(module);
    }
    @Override
    public void updateResult(Context context,String moudle, String result) {
        if(result != null) {
            try {
                for (String s : moudleName) {
                    // The whole result is parsed again for each module name. A malformed result
                    // throws here and ends the loop in the catch block. A missing entry gives
                    // optString's empty string, which then fails to parse inside parseResult and
                    // is only logged there.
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
    }

    @Override
    public void parseResult(Context context,String config, String key, String moudles) {
        if(key.equals("perf_shielder_backlight")) {
            try {
                JSONObject json = new JSONObject(config);
                // When the config has no "perf_backlight_enable", the value "true" is written.
                String enable = json.optString("perf_backlight_enable","true");
                Settings.System.putStringForUser(context.getContentResolver(),"perf_backlight_enable", enable, UserHandle.USER_CURRENT);
                // The module argument from updateResult is stored under the key
                // "perf_shielder_backlight". It is written only after the enable flag has been
                // written without error.
                Settings.System.putStringForUser(context.getContentResolver(),key,moudles, UserHandle.USER_CURRENT);
            } catch (Exception e) {
                Log.d(TAG, "backlight updateConfig " + e.getMessage());
            }
        }
    }
}
