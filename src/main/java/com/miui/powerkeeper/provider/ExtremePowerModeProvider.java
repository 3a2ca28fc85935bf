/*
 * Handles one provider call, changeExtremePowerMode, by reading two boolean flags from the
 * argument bundle and passing them to ExtremePowerUtils.switchExtremePowerMode. checkMethod tells
 * a caller whether a method name belongs here. call returns an empty bundle whether or not the
 * name matches.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.os.Bundle;

import com.miui.powerkeeper.utils.ExtremePowerUtils;

import java.util.HashSet;

public class ExtremePowerModeProvider {

    public static final String METHOD_CHANGE_EXTREME_POWER_MODE = "changeExtremePowerMode";
    private static final String KEY_EXTREME_POWER_MODE_OPEN = "EXTREME_POWER_SAVE_MODE_OPEN";
    private static final String KEY_IS_NOTIFY = "IS_NOTIFY";

    private static HashSet<String> sMethods = new HashSet<>();

    private Context mContext;

    static {
        sMethods.add(METHOD_CHANGE_EXTREME_POWER_MODE);
    }

    ExtremePowerModeProvider(Context context) {
        mContext = context;
    }

    public Bundle call(String method, String request, Bundle args) {
        Bundle bundle = new Bundle();
        if (METHOD_CHANGE_EXTREME_POWER_MODE.equals(method)) {
            // Bundle.getBoolean returns false for a missing key, so absent keys pass false for
            // both flags; args itself must not be null.
            boolean enterExtremePowerMode = args.getBoolean(KEY_EXTREME_POWER_MODE_OPEN);
            boolean isNotify = args.getBoolean(KEY_IS_NOTIFY);
            ExtremePowerUtils.switchExtremePowerMode(mContext, enterExtremePowerMode, isNotify);
        }
        return bundle;
    }

    public boolean checkMethod(String method) {
        return sMethods.contains(method);
    }
}
