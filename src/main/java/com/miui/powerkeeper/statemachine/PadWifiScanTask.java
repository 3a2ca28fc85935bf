/*
 * Sets the global wifi_scan_always_enabled setting to the value captured at construction. It reads
 * the current value (1 is on, and missing counts as off), logs both values through the controller,
 * and writes only when they differ.
 */
package com.miui.powerkeeper.statemachine;

import android.provider.Settings;

class PadWifiScanTask implements Runnable {
    final PadSleepModeController controller;
    final boolean previous;

    PadWifiScanTask(PadSleepModeController padSleepModeController, boolean previous) {
        this.controller = padSleepModeController;
        this.previous = previous;
    }

    public void run() {
        boolean now = Settings.Global.getInt(PadSleepModeController.getContext(this.controller).getContentResolver(), "wifi_scan_always_enabled", 0) == 1;
        this.controller.logWithsLocal("run setWlanScanEnable:" + this.previous + " now=" + now);
        if (this.previous != now) {
            Settings.Global.putInt(PadSleepModeController.getContext(this.controller).getContentResolver(), "wifi_scan_always_enabled", this.previous ? 1 : 0);
        }
    }
}
