/*
 * Deprecated stubs that return fixed values and never query storage: no path, not usable, full,
 * busy, unavailable, and zero available bytes.
 */
package com.xiaomi.channel.commonutils.file;

/**
 * Deprecated stubs that always report no usable SD card.
 */
public class SDCardUtils {

    @Deprecated
    public static String getSDCardPath() {
        // Returns an empty string rather than null.
        return "";
    }

    @Deprecated
    public static boolean isSDCardUseful() {
        return false;
    }

    @Deprecated
    public static boolean isSDCardFull() {
        return true;
    }

    @Deprecated
    public static boolean isSDCardBusy() {
        return true;
    }

    @Deprecated
    public static boolean isSDCardUnavailable() {
        return true;
    }

    @Deprecated
    public static long getSDCardAvailableBytes() {
        return 0L;
    }
}
