// Stand-in for com.xiaomi.channel.commonutils.android.DeviceInfo (push service host): whether this process runs
// as the user in the foreground.
package com.xiaomi.channel.commonutils.android;

import android.app.ActivityManager;
import android.os.UserHandle;

public class DeviceInfo {
    public static boolean isSameSpace() {
        return UserHandle.myUserId() == ActivityManager.getCurrentUser();
    }
}
