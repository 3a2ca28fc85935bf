/*
 * Maps small integer ids to broadcast action strings, each id being a position in a fixed table.
 * Ids outside the table give null.
 */
package com.miui.powerkeeper.broadcastControl;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class BroadcastMapList {
    /**
     * The array order is the id mapping. Inserting or reordering entries changes what every stored
     * id means, while appending keeps existing ids valid. Position 0 is the entry bc_all_index
     * designates.
     */
    private static final String[] Broadcasts = {
            "a.jack.bc.1",
            "android.intent.action.SCREEN_ON",
            "android.intent.action.SCREEN_OFF",
            "android.net.wifi.RSSI_CHANGED",
            "android.net.wifi.SCAN_RESULTS",
            "android.intent.action.USER_PRESENT",
            ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED,
            "android.provider.Telephony.SMS_RECEIVED",
            "android.intent.action.NEW_OUTGOING_CALL",
            Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_MEDIA_BUTTON,
            Intent.ACTION_HEADSET_PLUG,
            BluetoothDevice.ACTION_ACL_DISCONNECTED,
            WifiManager.NETWORK_STATE_CHANGED_ACTION,
            WifiManager.WIFI_STATE_CHANGED_ACTION
    };
    public static final int bc_all_index = 0;

    public static String getBroadcast(int id) {
        // With the 20 entries here, valid ids are 0 to 19. Both -1 and 20 return null.
        if (id < 0 || id > Broadcasts.length - 1) {
            return null;
        }
        return Broadcasts[id];
    }

    public static String getBroadcastContentAll() {
        return Broadcasts[BroadcastMapList.bc_all_index];
    }
}
