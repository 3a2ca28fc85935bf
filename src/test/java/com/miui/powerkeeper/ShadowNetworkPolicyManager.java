/*
 * Both stores are static, so every manager instance in a test sees what any other one stored until
 * the resetter empties them. Each method locks on the uid map, and that lock also guards replacing
 * the policy array.
 */
package com.miui.powerkeeper;

import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.util.SparseIntArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The network policy service under Robolectric, whose stand-in binder answers null: it keeps the
 * network policies and the per-uid policies it is given.
 */
@Implements(value = NetworkPolicyManager.class, isInAndroidSdk = false)
public class ShadowNetworkPolicyManager {
    private static NetworkPolicy[] sPolicies = new NetworkPolicy[0];
    private static final SparseIntArray sUidPolicies = new SparseIntArray();

    @Implementation
    protected NetworkPolicy[] getNetworkPolicies() {
        synchronized (sUidPolicies) {
            // Hands out a copy, so a caller that edits the returned array leaves the stored
            // policies unchanged.
            return sPolicies.clone();
        }
    }

    @Implementation
    protected void setNetworkPolicies(NetworkPolicy[] policies) {
        synchronized (sUidPolicies) {
            // A null argument is stored as an empty array, so getNetworkPolicies never returns
            // null.
            sPolicies = policies == null ? new NetworkPolicy[0] : policies.clone();
        }
    }

    @Implementation
    protected void setUidPolicy(int uid, int policy) {
        synchronized (sUidPolicies) {
            sUidPolicies.put(uid, policy);
        }
    }

    @Implementation
    protected int getUidPolicy(int uid) {
        synchronized (sUidPolicies) {
            // A uid that was never set answers POLICY_NONE.
            return sUidPolicies.get(uid, NetworkPolicyManager.POLICY_NONE);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (sUidPolicies) {
            sPolicies = new NetworkPolicy[0];
            sUidPolicies.clear();
        }
    }
}
