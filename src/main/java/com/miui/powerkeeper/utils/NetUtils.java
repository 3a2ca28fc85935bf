/*
 * Static readers and setters over ConnectivityManager, WifiManager, TelephonyManager and the
 * network stats service. Transport checks all go through the capabilities of the current default
 * network. Each method answers false or null when a service or the network is absent, instead of
 * throwing.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Network state as the policies read it: which transport is up, mobile data on/off, and the
 * per-uid traffic of the mobile interfaces.
 */
public class NetUtils {
    private static final String TAG = "NetUtils";

    private NetUtils() {
    }

    /**
     * Null when there is no connectivity service or no active network; every caller then returns
     * false.
     */
    private static NetworkCapabilities getActiveCapabilities(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    public static boolean isNetConnected(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        // Checks only the INTERNET capability, so a network that is up but not validated still
        // counts.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** A metered wifi, that is another phone's hotspot. */
    public static boolean isMobileWifi(Context context) {
        NetworkCapabilities caps = getActiveCapabilities(context);
        // Wifi without NOT_METERED; a metered cellular network does not qualify, because the wifi
        // transport is required.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    public static boolean isWifi6(Context context) {
        WifiManager wm = context.getSystemService(WifiManager.class);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // WIFI_STANDARD_11AX is Wi-Fi 6; no wifi service or no connection info gives false.
        return info != null && info.getWifiStandard() == ScanResult.WIFI_STANDARD_11AX;
    }

    public static boolean getMobileDataEnabled(Context context, String writer) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        // A missing telephony service reads as disabled. The writer string only labels the log
        // line.
        boolean enabled = tm != null && tm.isDataEnabled();
        Log.d(TAG, writer + " getMobileDataEnabled " + enabled);
        return enabled;
    }

    public static void setMobileDataEnabled(Context context, boolean enabled, String writer) {
        Log.d(TAG, writer + " setMobileDataEnabled " + enabled);
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        if (tm != null) {
            // When there is no telephony service the change is only logged and not applied.
            tm.setDataEnabled(enabled);
        }
    }

    /** Per-uid traffic on the mobile interfaces, or null when the stats service does not answer. */
    public static NetworkStats getNetworkStats() {
        try {
            INetworkStatsService service = INetworkStatsService.Stub.asInterface(
                    ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
            if (service == null) {
                return null;
            }
            // Asks for per-uid stats on cellular transport only; any binder or other exception
            // becomes null.
            return service.getUidStatsForTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } catch (Exception e) {
            Log.e(TAG, "getNetworkStats", e);
            return null;
        }
    }
}
