/*
 * Fetches the app-prediction cloud profile over HTTP and saves its "ai_preload" section locally
 * when it has changed. updateConfig builds the request from the stored upid and the device UUID
 * and type, and acts only on msgCode 200; parseResult then decides whether anything new was saved.
 * The new upid is recorded and AppPredict told to reload only after a save, so an unchanged or
 * failed profile keeps the old upid for the next request.
 */
package com.miui.powerkeeper.ai;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.PowerLog;

import org.json.JSONObject;

public class AppPredictCloudUpdate {
    private static String TAG = "AppPredict_AppPredictCloudUpdate";

    public static void updateConfig(Context context, boolean forceUpdate) {
        // forceUpdate is passed through to the stored-upid lookup for the "app_predict_upid" key.
        String upid = LocalUpdateUtils.getUPID(context, "app_predict_upid", forceUpdate);
        String reqUrl = LocalUpdateUtils.getURL(context, "key_md5_url", Constants.CLOUD_NEW_SERVER) + "uuid=" +
                LocalUpdateUtils.getUUID(context) + "&upid=" + upid +
                "&regionName=" + "app_predict" + "&bucketName=" + "app_predict" + "&typeReg=" +
                Device.getInstance().getType(context);
        String result = HttpUtils.httpGet(reqUrl, Constants.CLOUD_APP_PREDICT_SID);

        if (result == null || result.isEmpty()) {
            return;
        }

        try {
            JSONObject jObjResult = new JSONObject(result);
            // A missing msgCode becomes -1 and is logged as "unknown"; every code other than 200
            // stops after logging.
            int msgCode = jObjResult.optInt("msgCode", -1);

            switch (msgCode) {
                case 200:
                    if (PowerLog.V)
                        PowerLog.v(TAG, "hit profile");
                    break;
                case 201:
                    if (PowerLog.V)
                        PowerLog.v(TAG, "none profile match the type");
                    break;
                case 202:
                    if (PowerLog.V)
                        PowerLog.v(TAG, "gray test, not hit");
                    break;
                case 203:
                    if (PowerLog.V)
                        PowerLog.v(TAG, "no update profile");
                    break;
                default:
                    if (PowerLog.V)
                        PowerLog.v(TAG, "unknown");
                    break;
            }

            if (msgCode != 200) {
                Log.i(TAG, "no new clould configuration, returnCode = " + msgCode);
                return;
            }

            // JSON errors, including a missing "profile" or "upid", end in the catch below with
            // only a log line.
            if (parseResult(context, jObjResult.getString("profile"))) {
                String newUPID = jObjResult.getString("upid");
                // The new upid is kept in two places: through LocalUpdateUtils and in
                // SimpleSettings.Misc under "key_app_predict_upid".
                LocalUpdateUtils.storeUPID(context, "app_predict_upid", newUPID);
                SimpleSettings.Misc.putString(context, "key_app_predict_upid", newUPID);
                Log.i(TAG, "update cloud config done, update upid:" + newUPID);
                AppPredict.getAppPredictInstance().updateCloudConfig();
            } else {
                Log.i(TAG, "update cloud config failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "updateConfig", e);
        }
    }

    /**
     * Returns true only when a non-empty "ai_preload" string differs from the saved one and has
     * been stored. A missing key gives an empty string through optString and counts as failure, as
     * does malformed JSON, which is caught.
     */
    public static boolean parseResult(Context context, String result) {
        boolean bRtn = false;
        try {
            JSONObject jObjResult = new JSONObject(result);
            String appPredictJSON = jObjResult.optString("ai_preload");

            if (PowerLog.V)
                PowerLog.v(TAG, "parseResult aiPreloadJson: " + appPredictJSON);

            String oldAppPredictJSON = SimpleSettings.Misc.getString(context,"app_predict_cloud_config", "");
            if (appPredictJSON != null && appPredictJSON.isEmpty() == false) {
                if (!appPredictJSON.equals(oldAppPredictJSON)) {
                    SimpleSettings.Misc.putString(context,"app_predict_cloud_config", appPredictJSON);
                    bRtn = true;
                } else {
                    Log.i(TAG, "parseResult fail， same no update");
                }
            } else {
                Log.i(TAG, "parseResult fail empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "parseResult", e);
        }

        return bRtn;
    }
}
