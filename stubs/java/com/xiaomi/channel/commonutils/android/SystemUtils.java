// Stand-in for com.xiaomi.channel.commonutils.android.SystemUtils (push service host): the process's application
// context and class loading.
package com.xiaomi.channel.commonutils.android;

import android.app.ActivityThread;
import android.content.Context;

public class SystemUtils {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }

    public static Class<?> loadClass(Context context, String name) throws ClassNotFoundException {
        return Class.forName(name, true, context.getClassLoader());
    }
}
