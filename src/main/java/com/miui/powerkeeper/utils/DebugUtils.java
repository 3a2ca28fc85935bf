/*
 * Holds dial-code constants and decides whether debug features apply. A device qualifies when its
 * account is in a fixed set, loaded once by the static initializer, or when auto feedback is
 * enabled.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DebugUtils {
    private static final String TAG = "DebugUtils";
    public static final String FRAME_RATE_URL_SECRET_CODE ="37263";
    public static final String CURRENT_URL_SECRET_CODE = "2877";
    public static final String CLOUD_TEST_CHANGE_URL_SECRET_CODE = "76937";

    public static final String POWER_HOST = "76937";

    public static final String CALLER = "caller";
    private static Set<String> sSpecialMiAccounts;

    /**
     * True when the account name from Utils is in the set or Utils reports auto feedback enabled;
     * a null name simply misses the set. The result is logged at debug level on every call.
     */
    public static boolean isSpecialAccount(Context context) {
        String xiaomiAccountName = Utils.getXiaomiAccountName(context);
        boolean result = sSpecialMiAccounts.contains(xiaomiAccountName)
                || Utils.isAutoFeedbackEnabled(context);
        Log.d(TAG, "isSpecialAccount--->" + result);
        return result;
    }

    static {
        // The static initializer runs before isSpecialAccount can be called, so the set is never
        // null when it is read.
        sSpecialMiAccounts = new HashSet<>();
        sSpecialMiAccounts.add("100000001");
        sSpecialMiAccounts.add("100000002");
        sSpecialMiAccounts.add("100000003");
        sSpecialMiAccounts.add("100000004");
        sSpecialMiAccounts.add("100000005");
        sSpecialMiAccounts.add("100000006");
        sSpecialMiAccounts.add("100000007");
        sSpecialMiAccounts.add("100000008");
        sSpecialMiAccounts.add("100000009");
        sSpecialMiAccounts.add("100000010");
        sSpecialMiAccounts.add("100000011");
        sSpecialMiAccounts.add("100000012");
    }
}
