/*
 * Watches Wi-Fi hotspot state broadcasts and reports typed usage events to registered
 * UsageCallback listeners as a type code plus a Bundle. One process-wide instance is made by
 * getInstance; its constructor registers the receiver and then seeds the cached hotspot state, and
 * later broadcasts notify only when that cached state flips. CPU and VPN events arrive through
 * public notify methods called by other components and go through the same dispatch loop.
 */
package com.miui.powerkeeper.dfs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class UsageMonitor {
    public static final String TAG="DFS-UsageMonitor";

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_CPU = 1;
    public static final int TYPE_VPN = 2;
    public static final int TYPE_WIFI_AP = 3;
    private static UsageMonitor sInstance;
    /**
     * Listeners are called in registration order; the list keeps duplicates, and unregistering
     * removes one occurrence.
     */
    private final ArrayList<UsageCallback> mCallbacks = new ArrayList<>();

    /**
     * Cached hotspot state that suppresses notifications for broadcasts which do not change it.
     */
    private boolean mWifiApEnabled;
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String actionBroadcast = intent.getAction();
            Bundle bundle;
            if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(actionBroadcast)) {
                int wifiApState =
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0);
                // ENABLING counts as enabled, so a hotspot going from ENABLING to ENABLED sends
                // one notification with state true, not two.
                boolean enabled = wifiApState == WifiManager.WIFI_AP_STATE_ENABLED
                        || wifiApState == WifiManager.WIFI_AP_STATE_ENABLING;
                if (enabled != mWifiApEnabled) {
                    Log.d(TAG, "wifiApChanged, enabled=" + enabled);
                    mWifiApEnabled = enabled;
                    bundle = new Bundle();
                    bundle.putBoolean("state", enabled);
                    notifyUsageCallback(TYPE_WIFI_AP, bundle);
                }
            }
        }
    };

    private UsageMonitor(Context context) {
        registerReceiver(context);
        // Reads the current hotspot state so the first broadcast notifies only if it differs.
        mWifiApEnabled = context.getSystemService(WifiManager.class).isWifiApEnabled();
    }

    /**
     * The context from the first call registers the receiver; later callers get the same instance
     * whatever context they pass.
     */
    public static synchronized UsageMonitor getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new UsageMonitor(context);
        }
        return sInstance;
    }

    private void notifyUsageCallback(int type, Bundle bundle) {
        Iterator<UsageCallback> ite = mCallbacks.iterator();
        while (ite.hasNext()) {
            ite.next().used(type, bundle);
        }
    }

    private void registerReceiver(Context context) {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    public void notifyAudioDisguise(int uid) {

    }

    /**
     * Listeners get TYPE_CPU with the uid under key uid.
     */
    public void notifyCpuAbnormal(int uid) {
        Log.d(TAG, "Cpu Abnormal, uid=" + uid);
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        notifyUsageCallback(TYPE_CPU, bundle);
    }

    /**
     * Listeners get TYPE_VPN with the state value under key status; the uid is only logged.
     */
    public void notifyVpnConnect(int uid, int state) {
        Log.d(TAG, "Vpn Connected, uid=" + uid);
        Bundle bundle = new Bundle();
        bundle.putInt("status", state);
        notifyUsageCallback(TYPE_VPN, bundle);
    }

    public void registerUsageCallback(UsageCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterUsageCallback(UsageCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * type is one of the TYPE_ constants, and the Bundle keys depend on it: state for
     * TYPE_WIFI_AP, uid for TYPE_CPU, status for TYPE_VPN.
     */
    interface UsageCallback {
        void used(int type, Bundle bundle);
    }
}
