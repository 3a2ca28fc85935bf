// Stand-in for com.xiaomi.channel.commonutils.android.Region, the push service's regions (push service host).
package com.xiaomi.channel.commonutils.android;

public enum Region {
    China,
    Global
}
