/*
 * Static helpers that read battery values from the extras of a battery-status intent and read
 * display and location state from system settings.
 */
package com.miui.powerkeeper.infocollect;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class BatteryInfoUtils {
    public static int getBatteryPercent(Intent intent) {
        int level = intent.getIntExtra("level", -1);
        // Float division, then truncation toward zero: level 45 with scale 50 gives 4500 / 50 =
        // 90.
        return (int) (((float) (level * 100)) / ((float) intent.getIntExtra("scale", -1)));
    }

    public static int getTemperature(Intent intent) {
        // The extra is in tenths of a degree, and integer division truncates, so 365 becomes 36; a
        // missing extra gives 0.
        return intent.getIntExtra("temperature", 0) / 10;
    }

    public static int getScreenBrightness(Context context) {
        int value = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            value = Settings.System.getInt(cr, "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            // setting absent: report 0
        }
        return value;
    }

    public static String getGpsState(Context context) {
        // A location_mode of 0, or no setting at all (the default is 0), reports "off"; any other
        // mode reports "on".
        if (Settings.Secure.getInt(context.getContentResolver(), "location_mode", 0) == 0) {
            return "off";
        }
        return "on";
    }
}
