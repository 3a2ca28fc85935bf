/*
 * Asks the system, through a reflective NotificationManager call, whether pull-down monitoring is
 * supported and whether the pull-down broadcast can be subscribed. Both questions go through
 * requestSystemFlag, which encodes the flag into a path string.
 */
package com.xiaomi.push.pulldown;

import android.app.NotificationManager;
import android.content.Context;

import com.xiaomi.channel.commonutils.reflect.JavaCalls;

class PullDownSupport {
    private static final String PATH_PREFIX = "xmsf_fake_panel_status_path";
    private static final int FLAG_CHECK = -1;
    private static final int FLAG_HIDDEN = 1;
    private static final int FLAG_REVEAED = 2;
    /**
     * Caches the support check: null until first asked, then reused and never recomputed.
     */
    private static Boolean sIsSystemSupportMonitorPullDown;

    public static boolean isSystemSupportMonitorPullDown(Context context) {
        if (sIsSystemSupportMonitorPullDown == null) {
            sIsSystemSupportMonitorPullDown = requestSystemFlag(context, FLAG_CHECK);
        }

        PullDownLog.d("is system support pulldown " + sIsSystemSupportMonitorPullDown);
        return sIsSystemSupportMonitorPullDown;
    }

    private static boolean requestSystemFlag(Context context, int flag) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The path is the bare prefix for FLAG_CHECK and the prefix plus a slash and the flag
        // otherwise; for example, FLAG_REVEAED gives the prefix followed by "/2".
        String path = PATH_PREFIX;
        if (flag != FLAG_CHECK) {
            path += "/" + flag;
        }

        Object isSystemSupport = JavaCalls.callMethod(notificationManager, "isSystemConditionProviderEnabled", path);
        // Only a Boolean TRUE result counts; null, false or any other object gives false.
        return Boolean.TRUE.equals(isSystemSupport);
    }

    public static boolean subscribePullDownBroadcast(Context context) {
        // Not cached, so every call queries the system again.
        boolean subscribe = requestSystemFlag(context, FLAG_REVEAED);

        PullDownLog.d("subscribe pulldown " + subscribe);
        return subscribe;
    }
}
