/*
 * Static readers for free memory, swap and battery temperature, with the total-memory figure
 * cached after its first nonzero read.
 */
package com.miui.powerkeeper.ai;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.SystemProperties;

public final class Environment {
    public static boolean IS_MIUI_BUILD = SystemProperties.getBoolean("ro.build.host", false);
    private static long sTotalMemory;

    public static long getFreeMemory() {
        return Process.getFreeMemory() / 1024;
    }

    public static long getSwapFreeMemory() {
        long[] sysMemSpace = new long[1];
        // readProcLines fills the one-slot array from the "SwapFree:" line of /proc/meminfo, so
        // the loop just returns that single value.
        Process.readProcLines("/proc/meminfo", new String[]{"SwapFree:"}, sysMemSpace);
        long swapTotal = 0;
        for (long totalSpace : sysMemSpace) {
            swapTotal += totalSpace;
        }
        return swapTotal;
    }

    public static long getSwapTotalMemory() {
        long[] sysMemSpace = new long[1];
        Process.readProcLines("/proc/meminfo", new String[]{"SwapTotal:"}, sysMemSpace);
        long swapTotal = 0;
        for (long totalSpace : sysMemSpace) {
            swapTotal += totalSpace;
        }
        return swapTotal;
    }

    public static int getTemperature(Context context) {
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing. Its temperature is in tenths of a degree, so 356 becomes 35 by integer
        // division; with no broadcast the result is 0.
        Intent batteryChangedIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryChangedIntent == null ? 0 : batteryChangedIntent.getIntExtra("temperature", 0) / 10;
    }

    public static long getTotalMemory() {
        // Zero marks "not read yet", so a read that yields 0 is tried again on the next call.
        if (sTotalMemory == 0) {
            sTotalMemory = Process.getTotalMemory() / 1024;
        }
        return sTotalMemory;
    }
}
