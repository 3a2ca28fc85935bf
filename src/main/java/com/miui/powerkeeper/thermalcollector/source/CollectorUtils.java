/*
 * Static helpers that read device state from a Context: night mode from the resource
 * configuration, the auto-brightness mode from system settings, and the Wi-Fi hotspot state
 * through reflection on WifiManager. The brightness and hotspot readers turn any exception into a
 * sentinel result, -1 or "e", instead of throwing.
 */
package com.miui.powerkeeper.thermalcollector.source;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CollectorUtils {
    // Whether dark mode is on
    public static boolean getNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode;
        context.getResources().getConfiguration();
        // Keeps only the night bits of uiMode; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // give false.
        return (mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // Get the mode of auto-brightness
    public static int getScreenBrightnessMode(Context context) {
        int mode = 0;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as a missing setting, -1 replaces the value.
            mode = -1;
        }
        return mode;
    }

    // Whether the WiFi AP is on
    public static String getWifiApStatus(Context context) {
        // "e" is returned unchanged if any lookup, cast or call below throws.
        String mWiFiApStatus = "e";
        try {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifiState = mWifiManager.getWifiState();
            Method mIsWifiApEnabled = mWifiManager.getClass().getDeclaredMethod("getWifiApState");
            int apState = (int)mIsWifiApEnabled.invoke(mWifiManager);
            Field mWifiEnable = mWifiManager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int stateEnable = (int)mWifiEnable.get(mWifiManager);
            // Gives "on" only when the current state equals the enabled constant; any other state
            // gives "off".
            if(apState == stateEnable){
                mWiFiApStatus = "on";
            } else {
                mWiFiApStatus = "off";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mWiFiApStatus;
    }
}
