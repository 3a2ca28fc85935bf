package com.miui.powerkeeper.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Slog;

/**
 * Tells the fingerprint sensor that the phone is in non-UI (pocket) mode, so that it stops
 * waking the phone. The switch is the vendor property that the fingerprint service reads.
 */
public class FingerPrintUtils {
    private static final String TAG = "FingerPrintUtils";
    static final String PROP_FP_NONUI = "sys.fingerprint.nonui";

    private FingerPrintUtils() {
    }

    public static void setNonUiMode(Context context, boolean enable, String caller) {
        Slog.d(TAG, caller + " setNonUiMode " + enable);
        SystemProperties.set(PROP_FP_NONUI, enable ? "1" : "0");
    }
}
