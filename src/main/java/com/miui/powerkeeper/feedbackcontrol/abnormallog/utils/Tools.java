/*
 * Static time helpers: a display timestamp, a file-name-friendly timestamp built only from dashes,
 * and one day in milliseconds.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long A_DAY = 24 * 60 * 60 * 1000;

    private Tools() {}

    public static String getTimestamp() {
        // Each call makes its own formatter, so no SimpleDateFormat instance is shared between
        // threads; the output omits the year.
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    public static String getTimestampFile() {
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-HH-mm-ss");
        return formatter.format(new Date(System.currentTimeMillis()));
    }
}
