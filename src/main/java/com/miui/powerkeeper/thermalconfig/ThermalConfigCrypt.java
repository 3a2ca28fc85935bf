/*
 * Exposes a native routine that reads a source path and writes a destination path in the given
 * mode. The library load failure is only logged, so a later call throws UnsatisfiedLinkError.
 */
package com.miui.powerkeeper.thermalconfig;

import android.util.Log;

public class ThermalConfigCrypt {
    private static final String TAG = "ThermalConfigCrypt";

    public static native int en_de_crypt(String source, String destination, int mode);

    private ThermalConfigCrypt() {
        throw new IllegalStateException("Utility class");
    }

    static {
        try {
            System.loadLibrary("powerkeeper_jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "load powerkeeper_jni failed", e);
        }
    }
}
