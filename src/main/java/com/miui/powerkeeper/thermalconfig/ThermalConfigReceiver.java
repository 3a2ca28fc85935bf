/*
 * Opens ThermalConfigActivity when a broadcast arrives whose data URI host equals MAGIC_NUMBER and
 * whose ro.product.device property appears in one of the two device lists. Any other broadcast is
 * only logged.
 */
package com.miui.powerkeeper.thermalconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.ui.ThermalConfigActivity;

import java.util.ArrayList;
import java.util.List;

public class ThermalConfigReceiver extends BroadcastReceiver {
    private static final String MAGIC_NUMBER = "8437625";
    private static final String TAG = "ThermalConfigReceiver";
    private static List<String> mSupportDeviceList = new ArrayList<>();
    public static List<String> mSupportIndiaDeviceList = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lists are static and are appended to on every broadcast, so names repeat. contains()
        // needs only one copy to match.
        mSupportDeviceList.add("renoir");
        mSupportDeviceList.add("courbet");
        mSupportDeviceList.add("gauguinpro");
        mSupportIndiaDeviceList.add("courbetin");
        mSupportIndiaDeviceList.add("gauguininpro");
        // getData() must be non-null; a broadcast without data throws here.
        String host = intent.getData().getHost();
        Log.d(TAG, "receive broadcast\n");
        if (MAGIC_NUMBER.equals(host)) {
            // "UNKNOWN" is returned when the property is unset, and it matches no list entry.
            String device = SystemProperties.get("ro.product.device", "UNKNOWN");
            Log.d(TAG, "device name is " + device);
            if (mSupportDeviceList.contains(device) || mSupportIndiaDeviceList.contains(device)) {
                Intent activityIntent = new Intent(context, ThermalConfigActivity.class);
                try {
                    Log.d(TAG, "secrete code matched\n");
                    activityIntent.setFlags(268435456);
                    // A start failure is printed and swallowed, so the receiver still returns
                    // normally.
                    context.startActivity(activityIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
