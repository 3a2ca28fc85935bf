/*
 * Keeps the cloud-pushed dim configuration string in settings and in memory, and forwards each
 * change to the power-keeper policy object. That object is reached through the
 * "whetstone.activity" service, and the method is called by reflection only when the device
 * feature flag is set.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import miui.util.FeatureParser;

import org.json.JSONObject;

public class DimController {
    private static final String TAG = "PowerKeeper.Dim";
    /**
     * Set only when a new value arrives in this process, so dump shows "" until then, even if
     * settings already hold a value.
     */
    private static String mDimConfig = "";
    private static boolean SUPPPORT_CLOUD_DIM = FeatureParser.getBoolean("support_cloud_dim", false);
    public static final String CLOUD_DIM_CONFIG = "dim_config";

    public static boolean isSupportDevice() {
        return SUPPPORT_CLOUD_DIM;
    }

    public static void onCloudFunctionUpdated(Context context, JSONObject cloud) {
        String oldCloud = SimpleSettings.Misc.getString(context, CLOUD_DIM_CONFIG,"");
        String newCloud = cloud.optString(CLOUD_DIM_CONFIG, "");
        // A missing key reads as "". An unchanged value returns before anything is stored or sent.
        // A change to "" is stored, but notifyDimConfigChanged skips empty strings, so the policy
        // object is not told.
        if (oldCloud.equals(newCloud)) {
            return;
        }
        PowerLog.d(TAG,"onCloudFunctionUpdated newCloud=",newCloud);
        SimpleSettings.Misc.putString(context, CLOUD_DIM_CONFIG,newCloud);
        mDimConfig = newCloud;
        notifyDimConfigChanged(newCloud);
    }

    public static void notifyDimConfigChanged(String config) {
        if (isSupportDevice() && !config.isEmpty()) {
            try {
                // Looks up the method by name at runtime. If it is absent, getDeclaredMethod
                // throws and the catch below logs it.
                Method notifyEvent = IPowerKeeperPolicy.class.getDeclaredMethod("notifyCloudDimChanged", new Class[]{String.class});
                if (notifyEvent == null) {
                    PowerLog.d(TAG, "notifyCloudDimChanged return for no method");
                    return;
                }

                IWhetstoneActivityManager mWSProxy = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
                if (mWSProxy == null) {
                    PowerLog.d(TAG, "notifyCloudDimChanged return for mWSProxy");
                    return;
                }
                IPowerKeeperPolicy instance = mWSProxy.getPowerKeeperPolicy();
                if (instance == null) {
                    PowerLog.d(TAG, "notifyCloudDimChanged return for null instance");
                    return;
                }
                // Any failure along the way, including a remote error from the service, is caught
                // and only logged.
                notifyEvent.invoke(instance, config);
            } catch (Exception e) {
                Log.d(TAG, "notifyCloudDimChanged excecption", e);
            }
        }
    }

    public static void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("DimControllerDump");
        pw.println("config="+mDimConfig);
    }
}
