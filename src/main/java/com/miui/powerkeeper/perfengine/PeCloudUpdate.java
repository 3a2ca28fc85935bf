/*
 * Downloads the perf-engine profile from the cloud service, stores it in files/perf_engine.config,
 * and reads it back for PeCloudManager. startUpdate builds a query from device ids and type and
 * performs a GET. Only on msgCode 200 does it save the "profile" string, record the returned upid,
 * write the upid to settings and ask PeCloudManager to reload. deleteCloudConfig, parseResult and
 * updateCloudConfig each build the same file path on their own, so the path must change in all
 * three together.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.PowerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PeCloudUpdate {
    private static final String TAG = "PeCloudUpdate";

    public static boolean deleteCloudConfig(Context ctx) {
        String mFilePath = ctx.getFilesDir().getAbsolutePath() + "/perf_engine.config";
        return FileUtil.deleteFile(mFilePath);
    }

    /**
     * Returns true only when jString parses as a JSON object and the text, re-indented by two
     * spaces, is written. A parse or write error is logged and gives false.
     */
    public static boolean parseResult(Context ctx, String jString) {
        boolean ret = false;
        try {
            String mFilePath = ctx.getFilesDir().getAbsolutePath() + "/perf_engine.config";
            JSONObject jroot = new JSONObject(jString);
            String jStr = jroot.toString(2);
            if (PowerLog.V) {
                PowerLog.v(TAG, "parseResult jString:" + jStr);
            }
            ret = FileUtil.writeToFile(mFilePath, jStr);
        } catch (Exception ex) {
            Log.e(TAG, "parseResult" + ex.getMessage());
        }
        return ret;
    }

    /**
     * Waits for the GET reply within this call. A null or empty reply returns at once, and isForce
     * only affects which upid getUPID supplies.
     */
    public static void startUpdate(Context ctx, boolean isForce) {
        String url = LocalUpdateUtils.getURL(ctx, "key_md5_url", Constants.CLOUD_NEW_SERVER);
        String uuid = LocalUpdateUtils.getUUID(ctx);
        String upid = LocalUpdateUtils.getUPID(ctx, "perf_engine_upid", isForce);
        String type = Device.getInstance().getType(ctx);
        // The query carries uuid, upid, region and bucket names fixed to perf_engine, and the
        // device type; it is appended to url exactly as built.
        String urlParamStr = "uuid=" + uuid + "&upid=" + upid + "&regionName=perf_engine&bucketName=perf_engine&typeReg=" + type;
        String urlParam = url + urlParamStr;
        String result = HttpUtils.httpGet(urlParam, Constants.CLOUD_PERF_ENGINE_SID);
        if (PowerLog.V) {
            PowerLog.v(TAG, "result:" + result);
        }

        if (result == null || result.isEmpty()) {
            return;
        }

        try {
            int returnCode = -1;
            String jUpid = "";
            JSONObject jroot = new JSONObject(result);
            returnCode = jroot.getInt("msgCode");
            // The switch only logs; the check below decides whether anything is stored.
            switch (returnCode) {
                case 200: {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "hit profile");
                    }
                    break;
                }
                case 201: {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "none profile match the type");
                    }
                    break;
                }
                case 202: {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "gray test, not hit");
                    }
                    break;
                }
                case 203: {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "no update profile");
                    }
                    break;
                }
                default: {
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "unknown");
                    }
                    break;
                }
            }

            // Codes 201 (no profile for the type), 202 (gray test miss), 203 (no update) and any
            // other code all leave the current file and upid as they are.
            if (returnCode != 200) {
                Log.i(TAG, "no new clould configuration, returnCode = " + returnCode);
                return;
            }

            String jProfile = jroot.getString("profile");
            boolean ok = parseResult(ctx, jProfile);
            // The upid is stored only after the file write succeeds, so a failed write leaves the
            // stored upid unchanged.
            if (ok) {
                jUpid = jroot.getString("upid");
                LocalUpdateUtils.storeUPID(ctx, "perf_engine_upid", jUpid);
                // PeCloudManager's observer watches this setting, so together with the explicit
                // call below the reload message can be queued twice; each run re-reads the file.
                SimpleSettings.Misc.putString(ctx, "key_perf_engine_upid", jUpid);
                Log.i(TAG, "update cloud config done, update upid:" + jUpid);

                PeCloudManager.getInstance(ctx).updateCloudConfig();
            }
        } catch (JSONException ex) {
            Log.e(TAG, "updateConfig" + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "updateConfig" + ex.getMessage());
        }
    }

    /**
     * Returns the file contents as FileUtil reads them; PeCloudManager treats a null result as
     * meaning no config.
     */
    public static String updateCloudConfig(Context ctx) {
        String ret = null;
        String mFilePath = ctx.getFilesDir().getAbsolutePath() + "/perf_engine.config";
        ret = FileUtil.readFromFile(mFilePath);
        return ret;
    }
}
