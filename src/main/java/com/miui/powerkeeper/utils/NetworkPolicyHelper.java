/*
 * Sets network policies and marks a policy active through reflection, looking up a
 * NetworkPolicyManager method and a NetworkPolicy field by name. The static initializer resolves
 * the setter once, trying setNetworkPoliciesForWifi first and then setNetworkPolicies. Failures
 * are logged as warnings rather than thrown.
 */
package com.miui.powerkeeper.utils;

import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.util.Log;

import java.lang.reflect.Method;

import miui.util.ReflectionUtils;

public class NetworkPolicyHelper {
    public static final String TAG = NetworkPolicyHelper.class.getName();
    /**
     * Set once when the class loads, and stays null if neither setter name resolves.
     */
    private static Method sSetNetworkPolicies = null;

    static {
        Class<?> clz = null;
        try {
            clz = ReflectionUtils.findClass("android.net.NetworkPolicyManager", null);
            sSetNetworkPolicies = ReflectionUtils.findMethodExact(clz, "setNetworkPoliciesForWifi",
                    new Class[]{NetworkPolicy[].class});
        } catch (Exception e) {
            sSetNetworkPolicies = null;
        }

        // Fall back to the generic setter when the Wi-Fi specific one is not available
        if (sSetNetworkPolicies == null) {
            try {
                sSetNetworkPolicies = ReflectionUtils.findMethodExact(clz, "setNetworkPolicies",
                        new Class[]{NetworkPolicy[].class});
            } catch (Exception e) {
            }
        }
    }

    public static void setNetworkPolicies(NetworkPolicyManager nspm, NetworkPolicy[] policies) {
        try {
            // If no setter was resolved, the invoke fails and ends in the catch, so the caller
            // gets only a log line.
            sSetNetworkPolicies.invoke(nspm, new Object[]{policies});
        } catch (Exception e) {
            Log.w(TAG, "setNetworkPolicies, FAILED!");
        }
    }

    public static void setNetworkActive(NetworkPolicy policy) {
        try {
            // Writes the policy's "active" field by name.
            ReflectionUtils.setObjectField(policy, "active", true);
        } catch (Exception e) {
            Log.w(TAG, "setNetworkActive, FAILED!");
        }
    }
}
