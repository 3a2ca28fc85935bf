/*
 * Applies a cloud-delivered screen resolution policy string by passing it to a policy object
 * obtained from the whetstone activity service. The cloud hook stores a changed value in
 * SimpleSettings and applies it, while the service start passes null so the stored value is
 * applied again. When the device lists no supported resolutions, both entry points do nothing.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.lang.reflect.Method;

import miui.util.FeatureParser;

import org.json.JSONObject;

public class ResolutionPolicyHandler {
    private static final String CLOUD_RESOLUTION_POLICY = "resolution_policy";
    private static final String TAG = "ResolutionPolicyHandler";

    /**
     * The feature is on only when the int array exists and has at least one entry; a null or empty
     * array turns both entry points off.
     */
    private static boolean isFeatureOn() {
        int[] _config = FeatureParser.getIntArray("screen_resolution_supported");
        return _config != null && _config.length > 0;
    }

    public static void onCloudFunctionUpdated(Context context, JSONObject policy) {
        if (!isFeatureOn()) return;
        // A missing key reads as "", which is stored and applied like any other value. For
        // example, stored "a" and no key gives "", which differs, so it is written and applied.
        String _policy_config = policy.optString(CLOUD_RESOLUTION_POLICY, "");
        String _last_policy_config = SimpleSettings.Misc.getString(context, CLOUD_RESOLUTION_POLICY, "");
        // An unchanged value skips both the write and the apply, so repeated pushes do not call
        // setParam again.
        if (!_policy_config.equals(_last_policy_config)) {
            SimpleSettings.Misc.putString(context, CLOUD_RESOLUTION_POLICY, _policy_config);
            updateResolutionIfNeeded(_policy_config, context);
        }
    }

    public static void updateResolutionIfNeeded(String config, Context context) {
        // A non-null config skips the feature check here, since the cloud hook has already checked
        // it.
        if (config == null) {
            if (!isFeatureOn()) return;
            config = SimpleSettings.Misc.getString(context, CLOUD_RESOLUTION_POLICY, "");
        }
        try {
            // Looked up by reflection; if the interface has no setParam(int, String, Bundle), the
            // NoSuchMethodException is caught below and nothing is applied.
            Method mSetParam = IPowerKeeperPolicy.class.getDeclaredMethod("setParam",
                    Integer.TYPE, String.class, Bundle.class);
            if (mSetParam == null) {
                Log.d(TAG, "updateResolutionIfNeeded return for setParam");
                return;
            }

            IWhetstoneActivityManager mWSProxy = IWhetstoneActivityManager.Stub.asInterface(
                    ServiceManager.getService("whetstone.activity"));
            if (mWSProxy == null) {
                Log.d(TAG, "updateResolutionIfNeeded return for mWSProxy");
                return;
            }

            IPowerKeeperPolicy instance = mWSProxy.getPowerKeeperPolicy();
            if (instance == null) {
                Log.d(TAG, "updateResolutionIfNeeded return for null instance");
                return;
            }

            Log.d(TAG, "updateResolutionIfNeeded call setParam config=" + config);
            // The policy string is passed with mode 0 and a null Bundle.
            int mode = 0;
            mSetParam.invoke(instance, mode, config, null);

        } catch (Exception e) {
            // Failures are only logged, with no retry; the stored value is applied again at the
            // next service start.
            Log.d(TAG, "updateResolutionIfNeeded excecption", e);
        }
    }
}
