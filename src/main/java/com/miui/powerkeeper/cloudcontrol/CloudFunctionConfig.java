/*
 * Fetches cloud function toggles and parameters and publishes them. getCloudFunctionConfig starts
 * a thread that reads the remote MD5, skips the download when it matches the stored one, and
 * otherwise passes the content to parseResult. The MD5 is saved only when parsing succeeds.
 * parseResult writes each boolean toggle and each parameter string to both SharedPrefUtil and
 * SimpleSettings.Misc, forwards the parameters to PowerStateMachineService, and notifies listeners
 * registered on the singleton. The static getters read those values back, with parameters stored
 * under key + "_params".
 */
package com.miui.powerkeeper.cloudcontrol;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.statemachine.PowerStateMachineService;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFunctionConfig {

    private static final String TAG = "CloudFunctionConfig";
    private static final String KEY_FUNCTION_DATA_MD5 = "key_function_data_md5";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static CloudFunctionConfig sInstance;
    /**
     * Guards the listener list. notifyAllListeners holds it while each callback runs.
     */
    private Object mLock = new Object();
    private List<ICloudFunctionListener> mCloudFunctionListener;
    private static final boolean DEBUG = true;

    public interface ICloudFunctionListener {
        public void onCloudFunctionUpdated();
    }

    private CloudFunctionConfig() {
        mCloudFunctionListener = new ArrayList<ICloudFunctionListener>();
    }

    public static synchronized CloudFunctionConfig getInstance() {
        if (sInstance == null) {
            sInstance = new CloudFunctionConfig();
        }
        return sInstance;
    }

    /**
     * The list is an ArrayList, so registering the same listener twice gives two callbacks, and
     * unregistering removes one occurrence.
     */
    public void registerCloudFunctionConfig(ICloudFunctionListener listener) {
        synchronized (mLock) {
            if (mCloudFunctionListener != null) {
                mCloudFunctionListener.add(listener);
            }
        }
    }

    public void unRegisterCloudFunctionConfig(ICloudFunctionListener listener) {
        synchronized (mLock) {
            if (mCloudFunctionListener != null) {
                mCloudFunctionListener.remove(listener);
            }
        }
    }

    private void notifyAllListeners() {
        synchronized (mLock) {
            if (mCloudFunctionListener != null) {
                for (ICloudFunctionListener listener : mCloudFunctionListener) {
                    listener.onCloudFunctionUpdated();
                }
            }
        }
    }

    /**
     * Returns at once. All network and parse work runs on a new thread, and completion is
     * signalled only through registered listeners.
     */
    public static void getCloudFunctionConfig(final Context context) {
        if (DEBUG) Log.d(TAG, "getCloudFunction from : "
                + Constants.CLOUD_TOGGLES_CONTENT_URL
                + Device.getInstance().getType(context));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The MD5 URL is the content URL plus the device type plus "/md5".
                String url = Constants.CLOUD_TOGGLES_CONTENT_URL + Device.getInstance().getType(context)
                        + "/md5";
                String result = HttpUtils.httpGet(
                        url, "YOUR_CLOUD_FUNCTION_KEY");
                if (result == null || result.isEmpty()) {
                    if (DEBUG) Log.d(TAG, "get no data for md5 : " + url);
                    return;
                }
                try {
                    JSONObject toggleJson = new JSONObject(result);
                    String metaData = toggleJson.getString("data");
                    // With no stored MD5 the default "" is compared against the remote one.
                    String cloudMD5 = SharedPrefUtil.getInstance(context)
                            .getStringValue(KEY_FUNCTION_DATA_MD5,"");
                    if (cloudMD5.equalsIgnoreCase(metaData)) {
                        Log.i(TAG,"No need to get remote data: " + metaData);
                    } else {
                        String content = HttpUtils.httpGet(
                                Constants.CLOUD_TOGGLES_CONTENT_URL + Device.getInstance().getType(context),
                                "YOUR_CLOUD_FUNCTION_KEY");
                        // The MD5 is stored only when parseResult returns true, so a failed parse
                        // makes the next call download again.
                        if (parseResult(context, content)) {
                            SharedPrefUtil.getInstance(context)
                                    .setStringValue(KEY_FUNCTION_DATA_MD5, metaData);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "failed to get cloud config as:" +e);
                }
            }
        }).start();
    }

    /**
     * Expects outer JSON whose "data" value is a string that itself holds JSON, for example
     * {"data":"{\"functions\":{\"x\":true}}"}. "functions" is required and "parameters" is
     * optional. Returns true only when every step completes. Toggles written before a failure stay
     * written.
     */
    static boolean parseResult(Context context, String result) {
        if (DEBUG) Log.d(TAG, "result = " + result);
        try {
            JSONObject togglesJson = new JSONObject(result);
            String dataStr = togglesJson.getString("data");
            if (DEBUG) Log.d(TAG, dataStr);

            JSONObject dataJson = new JSONObject(dataStr);
            //get cloudConfig
            JSONObject togglePackJson = dataJson.getJSONObject("functions");
            Iterator<?> iterator = togglePackJson.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // A value that org.json cannot read as a boolean throws, which ends the parse and
                // returns false.
                boolean enabled = togglePackJson.getBoolean(key);
                if (DEBUG) Log.d(TAG, "func=" + key + ":" + enabled);
                handleConfig(context, key, enabled);
            }
            //get extras
            if (!dataJson.isNull("parameters")) {
                JSONObject paramList = dataJson.getJSONObject("parameters");
                iterator = paramList.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // optString gives the text form of non-string values.
                    String param = paramList.optString(key);
                    if (DEBUG) Log.d(TAG, "param = " + key + ":" + param);
                    saveFunctionParameter(context, key, param);
                }
                // the power controllers keep the groups they own
                PowerStateMachineService.onCloudFunctionUpdated(context, paramList);
            }
            // Listeners run on the calling thread, which is the fetch thread when called from
            // getCloudFunctionConfig.
            getInstance().notifyAllListeners();
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "json content error");
        } catch (Exception e) {
            Log.d(TAG, "parse cloud config error" + e);
        }

        return false;
    }

    /**
     * Also kept in SimpleSettings Misc under the same name, where other parts read and observe it.
     */
    private static void handleConfig(Context context, String key, boolean enabled) {
        SharedPrefUtil.getInstance(context).setBooleanValue(key, enabled);
        SimpleSettings.Misc.putBoolean(context, key, enabled);
    }

    /**
     * Saved under key + "_params", the name the getters below read.
     */
    private static void saveFunctionParameter(Context context, String key, String param) {
        SharedPrefUtil.getInstance(context).setStringValue(key + "_params", param);
        SimpleSettings.Misc.putString(context, key + "_params", param);
    }

    public static boolean getFunctionEnabled(Context context, String key, boolean defValue) {
        return SharedPrefUtil.getInstance(context).getBooleanValue(key, defValue);
    }

    public static String getFunctionParameters(Context context, String key, String defValue) {
        return SharedPrefUtil.getInstance(context).getStringValue(key + "_params", defValue);
    }

    /**
     * The ForUser variants read from SimpleSettings.Misc for the given user, not from
     * SharedPrefUtil.
     */
    public static String getFunctionParametersForUser(Context context, String key, String defValue, int userId) {
        return SimpleSettings.Misc.getStringForUser(context, key + "_params", defValue, userId);
    }

    public static String getFunctionParameters2ForUser(Context context, String key, String defValue, int userId) {
        return SimpleSettings.Misc.getStringForUser(context, key + "_params2", defValue, userId);
    }

    /**
     * The parameters split at ','; defValue when there are none.
     */
    public static String[] getFunctionParameter(Context context, String key, String[] defValue) {
        // Passes a null default so that absence can be told apart from a stored value. For
        // example, "a,b" gives {"a","b"}.
        String params = getFunctionParameters(context, key, null);
        return params == null ? defValue : params.split(",");
    }

    public static String getFunctionParameters2(Context context, String key, String defValue) {
        return SharedPrefUtil.getInstance(context).getStringValue(key + "_params2", defValue);
    }

    /**
     * Reads key + "_params", or defValue when none is stored, and returns its index-th
     * comma-separated element. defValue is the whole fallback string, not an element default: with
     * nothing stored and defValue "x,y", index 1 gives "y". An index past the end, or a negative
     * one, is caught and gives null, so "a,b" with index 2 returns null.
     */
    public static String getFunctionParameterAtIndex(
            Context context, String key, int index, String defValue) {
        String entireString = SharedPrefUtil.getInstance(context)
                .getStringValue(key + "_params", defValue);
        String str;
        try {
            str = entireString.split(",")[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            str = null;
        }
        return str;
    }
}
