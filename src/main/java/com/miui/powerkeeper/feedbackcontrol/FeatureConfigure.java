/*
 * Bit flags for feedback features, combined with bitwise OR; FEATURE_DEFAULT and
 * FEATURE_BATTERY_TERMAL_FEEDBACK share bit 0.
 */
package com.miui.powerkeeper.feedbackcontrol;

public class FeatureConfigure {
    public static final int FEATURE_DEFAULT                     = 1 << 0;
    public static final int FEATURE_BATTERY_TERMAL_FEEDBACK     = 1 << 0;
    public static final int FEATURE_XO_THERMAL_FEEDBACK         = 1 << 1;
    public static final int FEATURE_INTERNET_STATUS_FEEDBACK    = 1 << 8;
    public static final int FEATURE_GOOGLE_NET_STATUS_FEEDBACK  = 1 << 9;
}
