// Stand-in for the vendor framework's android.miui.AppOpsUtils: the vendor's auto-start permission.
package android.miui;

import android.app.AppOpsManager;
import android.content.Context;
import android.util.ArrayMap;

/**
 * The auto-start mode of each package as the security center set it; a package never set reads
 * MODE_DEFAULT (not allowed).
 */
public class AppOpsUtils {
    public static final ArrayMap<String, Integer> sAutoStartModes = new ArrayMap<>();

    public static int getApplicationAutoStart(Context context, String packageName, int uid) {
        synchronized (sAutoStartModes) {
            Integer mode = sAutoStartModes.get(packageName);
            return mode != null ? mode : AppOpsManager.MODE_DEFAULT;
        }
    }
}
