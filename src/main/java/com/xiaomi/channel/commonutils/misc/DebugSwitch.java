/*
 * Debug flags: three compile-time constants, all false, and one non-final static flag that can
 * change at runtime.
 */
package com.xiaomi.channel.commonutils.misc;

public class DebugSwitch {
    public static final boolean DEBUG_CHECK_THREAD = false;
    public static final boolean DEBUG_COLLECTION = false;
    public static final boolean DEBUG_PUSH_ON_MINU = false;
    public static boolean sDebugServerHost = false;
}
