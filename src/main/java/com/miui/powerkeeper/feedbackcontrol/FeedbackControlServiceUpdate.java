/*
 * Fetches the device's thermal config from the cloud and caches its temperature threshold in
 * shared preferences. startCloudUpdate first downloads a digest and compares it to the last stored
 * one. Only on mismatch does it download the full content, parse it, and store the threshold and
 * then the digest. getThermalConfig reads the stored threshold back for FeedbackControlService.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackControlServiceUpdate {
    private static String TAG = "FeedbackControlServiceUpdate";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String KEY_THERMAL_LAST_DATA_MD5 = "key_thermal_last_data_md5";
    private static final String JSON_KEY_TEMP_THRESHOLD = "temp_threshold";

    /**
     * Preference key for the threshold, shared by parseJsonCfgAndSave and getThermalConfig, and
     * the Bundle key read by the service.
     */
    public static String KEY_TEMP_THRESHOLD = "key_temp_threshold";

    /**
     * Returns true only when the content request returned data, even if parsing it then failed.
     */
    public static boolean startCloudUpdate(Context context) {
       	boolean updating = false;

        // get thermal content md5
        String thermal_url = Constants.CLOUD_THERMAL_CONTENT_URL + Device.getInstance().getType(context) + "/md5";
        String thermal_data = HttpUtils.httpGet(thermal_url, "CLOUD_TOKEN_PLACEHOLDER");

        // A null or empty digest response ends the update with false and the stored values
        // unchanged.
        if (thermal_data == null || thermal_data.isEmpty()) {
            Log.d(TAG, "get no data for md5 : " + thermal_url);
            return updating;
        }

	// get remote thermal md5 data
        try {
            JSONObject jObject = new JSONObject(thermal_data);
            String thermalRemoteMd5 = jObject.getString("data");

            String lastThermalConfig= SharedPrefUtil.getInstance(context, TAG).getStringValue(
                    KEY_THERMAL_LAST_DATA_MD5, "");
            // Comparison ignores case, so a digest differing only in letter case counts as
            // unchanged.
            if (lastThermalConfig.equalsIgnoreCase(thermalRemoteMd5)) {
                Log.i(TAG, "No need to get remote data: " + thermalRemoteMd5);
                updating = false;
            } else {
                String content_url = Constants.CLOUD_THERMAL_CONTENT_URL + Device.getInstance().getType(context);
                String content_data = HttpUtils.httpGet(content_url, "CLOUD_TOKEN_PLACEHOLDER");
                if (content_data != null && !content_data.isEmpty()) {
                    if (DEBUG) {
                        Log.i(TAG, "Receive remote data succeed = " + content_data);
                    }
                    boolean success = parseJsonCfgAndSave(context, content_data);
                    // The digest is saved only after a successful parse. A bad payload is
                    // therefore fetched again on the next notice instead of being skipped.
                    if (success) {
                        SharedPrefUtil.getInstance(context, TAG).setStringValue(
                                KEY_THERMAL_LAST_DATA_MD5, thermalRemoteMd5);
                    }
                    // Set even when parsing failed, so the caller re-applies whatever threshold
                    // was stored before.
                    updating = true;
                } else {
                    Log.d(TAG, "get no data for content : " + content_url);
                }
            }
        } catch (JSONException e) {
	    Log.e(TAG, "startCloudUpdate", e);
	} catch (Exception e) {
	    Log.e(TAG, "startCloudUpdate", e);
	}

	// After a caught exception this is the value set before the throw.
	return updating;
    }

    /**
     * Expects an outer object whose "data" field holds the config as JSON text. For
     * {"data":"{\"temp_threshold\":45}"}, 45 is stored and true returned. A missing field gives
     * false with nothing written.
     */
    private static boolean parseJsonCfgAndSave(Context context, String json) {
        boolean status = false;
        if (json == null) {
            if (DEBUG) {
                Log.d(TAG, "parseJsonCfgAndSave, json is null");
            }
            return status;
        }

        try {
            JSONObject jObject = new JSONObject(json);
            String jsonData = jObject.getString("data");
            JSONObject jsonDataText = new JSONObject(jsonData);
            int temp = jsonDataText.getInt(JSON_KEY_TEMP_THRESHOLD);

            SharedPrefUtil.getInstance(context, TAG).setIntValue(
                    KEY_TEMP_THRESHOLD, temp);
            status = true;
        } catch (JSONException e) {
            Log.e(TAG, "parseJsonCfgAndSave, error" + e);
        }
        return status;
    }

    public static Bundle getThermalConfig(Context context) {
        // Never returns null. With nothing stored, the bundle carries threshold 0.
        Bundle data = new Bundle();
        int temperature = SharedPrefUtil.getInstance(context, TAG)
                .getIntValue(KEY_TEMP_THRESHOLD, 0);
        data.putInt(KEY_TEMP_THRESHOLD, temperature);
        return data;
    }
}
