/*
 * Static helpers that switch the Wi-Fi hotspot on and off through tethering, and register soft AP
 * callbacks with WifiManager. The nested SoftApCallback reduces the connected-client list to a
 * count and gives default empty bodies for the per-station methods, so an implementer only needs
 * onNumClientsChanged.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerExecutor;

import java.util.List;

public class WifiApAdapter {

    private WifiApAdapter() {}

    /**
     * Lets callers implement WifiManager.SoftApCallback without referring to WifiManager. The
     * connected-client list is reported to them as a client count.
     */
    public interface SoftApCallback extends WifiManager.SoftApCallback {
        void onNumClientsChanged(int numClients);

        /**
         * Empty default, so implementers that only care about the count need not override it.
         */
        default void onStaConnected(String mac, int macCount) {
        }

        default void onStaDisconnected(String mac, int macCount) {
        }

        @Override
        default void onConnectedClientsChanged(List<WifiClient> clients) {
            // A null list is reported as zero clients.
            onNumClientsChanged(clients == null ? 0 : clients.size());
        }
    }

    public static void setWifiApEnabled(Context context, boolean enabled) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (enabled) {
            // Starts Wi-Fi tethering with false for the provisioning UI flag; the callback is
            // empty, so the result of the start request is not reported.
            manager.startTethering(ConnectivityManager.TETHERING_WIFI, false, new ConnectivityManager.OnStartTetheringCallback() {
            });
        } else {
            manager.stopTethering(ConnectivityManager.TETHERING_WIFI);
        }
    }

    /**
     * Events run on the handler, or on the main thread when it is null.
     */
    public static void registerSoftApCallback(Context context, SoftApCallback callback, Handler handler) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A null handler means callbacks run on the context's main executor; otherwise they run on
        // that handler's thread.
        wifiManager.registerSoftApCallback(
                handler == null ? context.getMainExecutor() : new HandlerExecutor(handler), callback);
    }

    public static void unregisterSoftApCallback(Context context, SoftApCallback callback) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Pass the same callback object that was registered.
        wifiManager.unregisterSoftApCallback(callback);
    }

}
