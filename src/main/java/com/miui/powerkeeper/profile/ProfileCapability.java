/*
 * Loads a JSON capability description bundled in the app's assets and keeps both the parsed object
 * and the list of event names it declares. initCapabilityConfig reads the whole asset into a
 * buffer, up to 1 MiB, decodes it as UTF-8 and hands the text to parseJSONStringToObject, which
 * builds the instance. An I/O failure, a JSON failure or a size outside the limit yields null, so
 * callers must handle a null result.
 */
package com.miui.powerkeeper.profile;

import android.content.Context;
import android.content.res.AssetManager;

import com.miui.powerkeeper.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCapability {
    private static final String TAG = "ProfileCapability";
    private static final String SOURCE_PROFILE_CAPABILITY_CONF = "profile_capability.conf";
    /**
     * Checked against available(); a negative or larger length returns null without reading.
     */
    private static final int PROFILE_MAX_BYTE = 1024 * 1024; // 1M
    private Context mContext;

    /**
     * Holds the "event_name" strings in array order, filled only by parseJSONStringToObject.
     */
    public ArrayList mEventList;
    public JSONArray mEventTriggerJArray;
    public JSONObject mJSONObject;

    public ProfileCapability(Context context) {
        this.mEventList = new ArrayList();
        this.mContext = context;
    }

    public static ProfileCapability initCapabilityConfig(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        ProfileCapability ret = null;
        try {
            is = assetManager.open(SOURCE_PROFILE_CAPABILITY_CONF);
            // The buffer size comes from available(), used here as the asset's full length.
            int length = is.available();
            if (length <= PROFILE_MAX_BYTE && length >= 0) {
                byte[] buffer = new byte[length];
                int readBytesCount = 0;
                int readRestBytesCount = buffer.length;
                // The loop reads until read() returns 0 or -1. Example: with length 300, one read
                // of 300 leaves 0 bytes to request, the next read returns 0, and the buffer is
                // decoded.
                while (true) {
                    int readResult = -1;
                    readResult = is.read(buffer, readBytesCount, readRestBytesCount);
                    if (readResult > 0) {
                        readBytesCount += readResult;
                        readRestBytesCount -= readResult;
                    } else {
                        String config = EncodingUtils.getString(buffer, "UTF-8");
                        is.close();
                        ret = parseJSONStringToObject(context, config);
                        break;
                    }
                }
            } else {
                Utils.logw(TAG, "initCapabilityConfig is.available() error length: " + length);
            }
        } catch (IOException e) {
            Utils.loge(TAG, "initCapabilityConfig IOException e:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.loge(TAG,
                            "initCapabilityConfig finally is.close() IOException e:" + e.getMessage());
                    // A close failure discards an already parsed result, so the method returns
                    // null.
                    ret = null;
                }
            }
        }
        return ret;
    }

    /**
     * The root must hold an "event_trigger_capabilities" array whose elements each have a string
     * "event_name". Any missing key throws, and the whole result becomes null. Example:
     * [{"event_name":"a"},{"event_name":"b"}] gives mEventList [a, b].
     */
    private static ProfileCapability parseJSONStringToObject(Context context, String data) {
        long startTime = System.currentTimeMillis();
        ProfileCapability ret = null;
        try{
            JSONObject jsonObject = new JSONObject(data);
            ret = new ProfileCapability(context);
            ret.mJSONObject = jsonObject;
            ret.mEventTriggerJArray = jsonObject.getJSONArray("event_trigger_capabilities");

            for (int i = 0; i < ret.mEventTriggerJArray.length(); i++) {
                JSONObject eventObject = ret.mEventTriggerJArray.getJSONObject(i);
                ret.mEventList.add(eventObject.getString("event_name"));
            }
            Utils.logi(TAG, "parseJSONStringToObject ret.mEventList:" + ret.mEventList.toString());
        } catch (JSONException e) {
            ret = null;
            Utils.loge(TAG, "parseJSONStringToObject JSONException e:" + e.getMessage());
        }
        // The elapsed time is only logged.
        long costTime = (System.currentTimeMillis() - startTime);
        Utils.logd(TAG, "parseJSONStringToObject cost:" + costTime + " ms");
        return ret;
    }
}
