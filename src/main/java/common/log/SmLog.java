package common.log;

import android.util.Log;

import com.miui.powerkeeper.siming.shaosi.SmartPower;

/**
 * Log for the SmartPower parts: debug lines only when SmartPower.Config.DEBUG is on.
 */
public class SmLog {
    public static void debug(String tag, String msg) {
        if (SmartPower.Config.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
