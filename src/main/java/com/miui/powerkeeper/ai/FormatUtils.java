package com.miui.powerkeeper.ai;

public class FormatUtils {
    private static final String TAG = "FormatUtils";

    // round to 2 decimal places
    public static float keepLast2(float a) {
        // Example: 1.2345 becomes 123.45, rounds to 123, and returns 1.23.
        return (float)(Math.round(a * 100))/100;
    }

    // round to 3 decimal places
    public static float keepLast3(float a) {
        return (float) (Math.round(a * 1000))/1000;
    }
}
