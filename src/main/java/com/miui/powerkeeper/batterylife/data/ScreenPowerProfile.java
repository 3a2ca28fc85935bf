/*
 * A Gson target holding one package's screen values under the names pkg_name, screen_low,
 * screen_full and screen_hbm.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

public class ScreenPowerProfile {
    @SerializedName(value = "pkg_name")
    public String pkgName;

    @SerializedName(value = "screen_low")
    public double screenLowMah;

    @SerializedName(value = "screen_full")
    public double screenFullMah;

    @SerializedName(value = "screen_hbm")
    public double screenHbm;

    /**
     * The empty constructor leaves the name null and all values at 0.0 until deserialization or
     * direct assignment fills them.
     */
    public ScreenPowerProfile() {
    }

    @Override
    public String toString() {
        return "ScreenPowerProfile{" +
                "pkgName='" + pkgName + '\'' +
                ", screenLow=" + screenLowMah +
                ", screenFull=" + screenFullMah +
                ", screenHbm=" + screenHbm +
                '}';
    }
}
