package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

public class WifiApAdapter {

    private WifiApAdapter() {}

    /**
     * Lets callers implement WifiManager.SoftApCallback without referring to WifiManager.
     */
    public interface SoftApCallback extends WifiManager.SoftApCallback {}

    public static void setWifiApEnabled(Context context, boolean enabled) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (enabled) {
            // Tethering starts without provisioning UI. The empty callback ignores whether it
            // started or failed.
            manager.startTethering(ConnectivityManager.TETHERING_WIFI, false, new ConnectivityManager.OnStartTetheringCallback() {
            });
        } else {
            manager.stopTethering(ConnectivityManager.TETHERING_WIFI);
        }
    }

    /**
     * Only logs an error. The callback is never registered and will receive no events.
     */
    public static void registerSoftApCallback(Context context, SoftApCallback callback, Handler handler) {
        Log.e("WifiApAdapter", "registerSoftApCallback should not enter here");
    }

    public static void unregisterSoftApCallback(Context context, SoftApCallback callback) {
        Log.e("WifiApAdapter", "unregisterSoftApCallback should not enter here");
    }

}
