// Stand-in for the vendor framework's miui.securityspace.CrossUserUtils.
package miui.securityspace;

import android.app.ActivityManager;

public class CrossUserUtils {
    public static int getCurrentUserId() {
        return ActivityManager.getCurrentUser();
    }
}
