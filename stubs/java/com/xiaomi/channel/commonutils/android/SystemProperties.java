// Stand-in for com.xiaomi.channel.commonutils.android.SystemProperties (push service host): reads the system
// properties.
package com.xiaomi.channel.commonutils.android;

public class SystemProperties {
    public static String get(String key, String def) {
        try {
            return android.os.SystemProperties.get(key, def);
        } catch (Throwable e) {
            return def;
        }
    }
}
