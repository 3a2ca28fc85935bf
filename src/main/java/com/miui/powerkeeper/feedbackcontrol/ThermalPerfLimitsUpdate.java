/*
 * Downloads the thermal performance limits for this device type from a cloud endpoint and caches
 * them in the Misc settings, using a remote md5 to skip the download when nothing changed. The
 * first request fetches the md5 from the "/md5" path. The stored "thermal_perf_limits_md5" is
 * compared with it, and only a mismatch or push=true leads to the second request for the full
 * payload. Network, empty-response and JSON errors all end the update after a log line.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Device;

import org.json.JSONObject;

public class ThermalPerfLimitsUpdate {

    private static String TAG = "PowerKeeper.Perf";

    public static void updatePerfLimits(Context context, boolean push) {

        String url = Constants.CLOUD_THERMAL_PERF_LIMITS_PATH + Device.getInstance().getType(context) + "/md5";
        String response = HttpUtils.httpGet(url, "APP_KEY_PLACEHOLDER");
        if (response == null || response.isEmpty()) {
            Log.d(TAG, "get no data for md5 : " + url);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String serverMd5 = jsonObject.getString("data");
            String localmd5 = SimpleSettings.Misc.getString(context, "thermal_perf_limits_md5", "");
            // The hashes are compared without regard to case, so an upper-case and a lower-case
            // form of the same md5 count as equal; push=true skips this check and forces a fresh
            // download.
            if (localmd5.equalsIgnoreCase(serverMd5) && !push) {
                Log.i(TAG, "No need to get remote data: " + serverMd5);
                return;
            }

            response = HttpUtils.httpGet(Constants.CLOUD_THERMAL_PERF_LIMITS_PATH + Device.getInstance().getType(context), "APP_KEY_PLACEHOLDER");
            if (response == null || response.isEmpty()) {
                Log.e(TAG, "get no data for thermal perf limits: " + response);
                return;
            }
            jsonObject = new JSONObject(response);
            String data = jsonObject.getString("data");
            // An empty payload returns before either key is written, so the cached limits and md5
            // both stay as they were.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            SimpleSettings.Misc.putString(context, "thermal_perf_limits", data);
            // The new md5 is stored only with the limits, so a failed download is tried again.
            SimpleSettings.Misc.putString(context, "thermal_perf_limits_md5", serverMd5);
        } catch (Exception e) {
            // getString throws JSONException when a response has no "data" key, which also lands
            // here.
            Log.e(TAG, "startUpdate", e);
        }
    }
}
