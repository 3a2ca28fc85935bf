/*
 * Puts a timestamp followed by a colon and two spaces into the shared cache, through insert rather
 * than append. Unlike the other collectors, it runs without checking whether collection should
 * continue.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.Tools;

public class Timestamp extends LogCollector {

    private final String TAG = "TimestampCollector";

    public Timestamp(Context context) {
        super(context);

        mLog.d(TAG, "create");
    }

    @Override
    public void collect() {
        mLog.d(TAG, "collect");

        final String timestamp = Tools.getTimestamp();

        mCache.insert(timestamp + ":" + "  ");
    }

    @Override
    public void logout() {
        mLog.d(TAG, "logout");
    }
}
