/*
 * Reports whether the same payload was already seen from the same SDK within the last minute. Each
 * key is the payload's MD5 joined with the SDK name, and each value is the elapsedRealtime at
 * first sighting. All reads and writes happen under the map's lock, and every checked call also
 * purges expired entries.
 */
package com.xiaomi.push.service;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.string.XMStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateSDKMsgChecker {
    private static final Map<String, Long> sMsgFromSdkMap = new HashMap();
    private static final long MAX_HOLD_TIME_MILLISEC = 60000 ;

    /**
     * Returns false for null or empty payload, an empty SDK name or an empty MD5, and such input
     * is never recorded. For valid input the first sighting records the key and returns false, and
     * a repeat inside the window returns true.
     */
    public static boolean isMsgDuplicated(byte[] payload, String sdkName) {
        boolean isDuplicated = false;

        if (payload != null && payload.length > 0 && !TextUtils.isEmpty(sdkName)) {
            String payloadMd5 = XMStringUtils.getMd5(payload);
            if (!TextUtils.isEmpty(payloadMd5)) {
                synchronized (sMsgFromSdkMap) {
                    // A duplicate does not refresh the stored time, so the window runs from the
                    // first sighting and not from the latest repeat.
                    if (sMsgFromSdkMap.get(payloadMd5 + sdkName) != null) {
                        isDuplicated = true;
                    } else {
                        sMsgFromSdkMap.put(payloadMd5 + sdkName, SystemClock.elapsedRealtime());
                    }
                    // Runs after the insert so a key is purged no earlier than its next call past
                    // the window.
                    removeTimeOutMsg();
                }
            }
        }
        return isDuplicated;
    }

    /**
     * Called only while holding the map's lock, so it takes no lock of its own.
     */
    private static void removeTimeOutMsg() {
        List<String> timeOutList = new ArrayList<String>(sMsgFromSdkMap.size());
        long curr = SystemClock.elapsedRealtime();
        for (Map.Entry<String, Long> item : sMsgFromSdkMap.entrySet()) {
            // The test is strict. An entry stored at 1000 and checked at 61000 gives 60000, which
            // stays, so a repeat then is still a duplicate. At 61001 the entry is removed.
            if (curr - item.getValue() > MAX_HOLD_TIME_MILLISEC) {
                timeOutList.add(item.getKey());
            }
        }

        // Keys are collected first and removed in a second loop, because removing during the
        // entrySet iteration would fail.
        for (String key: timeOutList) {
            sMsgFromSdkMap.remove(key);
        }
    }
}
