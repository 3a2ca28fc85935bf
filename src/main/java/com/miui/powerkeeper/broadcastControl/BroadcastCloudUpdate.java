/*
 * Applies a cloud update for broadcast control. parseRemoteResult reads the "data" string from the
 * response JSON and hands it to parseResultToLocal. That method stores the global switch and
 * delay, then turns each app_list entry into content values and passes them to LocalUpdateUtils.
 */
package com.miui.powerkeeper.broadcastControl;

import android.content.Context;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.BroadcastManageGlobalConfigureHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastCloudUpdate {
    private static final String TAG = BroadcastCloudUpdate.class.getSimpleName();

    /**
     * Any parse or downstream exception is logged and reported as false.
     */
    static boolean parseRemoteResult(Context context, String result) {

        try {
            JSONObject newRemoteUpdate = new JSONObject(result);
            String data = newRemoteUpdate.getString("data");
            return parseResultToLocal(context, data);
        } catch (JSONException e) {
            Log.e(TAG, "parseRemoteResult", e);
        } catch (Exception e) {
            Log.e(TAG, "parseRemoteResult", e);
        }
        return false;
    }

    public static boolean parseResultToLocal(Context context, String data) {
        try {

            JSONObject dataJson = new JSONObject(data);
            // The global switch and delay are written before app_list is read, so a missing or
            // invalid app_list still leaves them updated but returns false.
            boolean g_broadcast = dataJson.getBoolean("g_broadcast");
            int g_delay = dataJson.getInt("g_delay");
            BroadcastManageGlobalConfigureHelper.setBroadcastStatus(context, g_broadcast);
            BroadcastManageGlobalConfigureHelper.setBroadcastDelay(context, g_delay);

            JSONArray app_list = dataJson.getJSONArray("app_list");
            List cloudFeatureRules = Lists.newArrayList();
            for (int i = 0; i < app_list.length(); i++) {
                // optJSONObject yields null for entries that are not objects; the result is then
                // passed straight to parseFromJson.
                JSONObject appRuleJson = app_list.optJSONObject(i);

                BroadcastManageRule broadcastManageRule = BroadcastManageRule.parseFromJson(appRuleJson);
                // Entries that parseFromJson rejects with null are skipped rather than failing the
                // whole update.
                if (broadcastManageRule != null)
                    cloudFeatureRules.add(broadcastManageRule.getCloudAppContentValues());
            }

            // apply cloud app config
            LocalUpdateUtils.setBroadcastCloudFeatureRule(context, cloudFeatureRules);

            // True only after the rule list has been handed to LocalUpdateUtils without an
            // exception.
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "parseResultToLocal", e);
        } catch (Exception e) {
            Log.e(TAG, "parseResultToLocal", e);
        }
        return false;
    }
}
