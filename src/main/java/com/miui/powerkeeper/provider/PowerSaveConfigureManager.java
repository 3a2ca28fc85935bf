/*
 * Translates between the four configuration strings exposed to callers and the values
 * UserConfigureHelper stores, and reads or writes one app's background-control record for one
 * user. Both public calls take their input from a Bundle and return 0 on success or -1 when a
 * field is missing or unmapped. The user comes from the UserId extra, or else from the calling
 * Binder uid. One process-wide instance is shared, and both calls are synchronized on it because
 * they reuse the mUserConfigureHelper field.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;

public class PowerSaveConfigureManager {

    private static final String TAG = PowerSaveConfigureManager.class.getSimpleName();

    public static final String KEY_APP = "App";
    public static final String KEY_APP_CONFIGURE = "AppConfigure";
    public static final String KEY_DELAY_MINUTES = "BgDelayMin";
    public static final String KEY_USER_ID = "UserId";

    public static final String CONFIGURE_RESTRICT_BG = "restrict_bg";
    public static final String CONFIGURE_NO_RESTRICT = "no_restrict";
    public static final String CONFIGURE_MIUI_AUTO = "miui_auto";
    public static final String CONFIGURE_NO_BG = "no_bg";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PowerSaveConfigureManager mPowerSaveConfigureManager = null;
    private Context mContext = null;
    /**
     * Holds the record loaded by the latest set or get call; each call overwrites it.
     */
    private UserConfigureHelper mUserConfigureHelper = null;

    /**
     * Only the Context from the first call is kept; later callers get the same instance whatever
     * context they pass.
     */
    public static PowerSaveConfigureManager getInstance(Context context) {
        if (mPowerSaveConfigureManager == null) {
            synchronized (PowerSaveConfigureManager.class) {
                if (mPowerSaveConfigureManager == null) {
                    mPowerSaveConfigureManager = new PowerSaveConfigureManager(context);
                }
            }
        }
        return mPowerSaveConfigureManager;
    }

    private PowerSaveConfigureManager(Context context) {
        mContext = context;
    }

    /**
     * Set app power-save configure.
     */
    public synchronized int setPowerSaveAppConfigure(Bundle extras) {
        if (extras == null) {
            return -1;
        }

        String app = extras.getString(KEY_APP, null);
        if (app == null) {
            return -1;
        }

        String interfaceConfigureValue = extras.getString(KEY_APP_CONFIGURE, null);
        if (interfaceConfigureValue == null) {
            return -1;
        }

        String userConfigureValue = getUserConfigureValue(interfaceConfigureValue);
        if (userConfigureValue == null) {
            return -1;
        }

        // -2 means no delay is written, and only restrictBg changes it. Example: restrict_bg with
        // no BgDelayMin reads -1, which becomes 10, so setBgDelayMin(10) runs; miui_auto keeps -2
        // and leaves the stored delay as it is.
        int bgDelayMin = -2;
        if (userConfigureValue.equals("restrictBg")) {
            bgDelayMin = extras.getInt(KEY_DELAY_MINUTES, -1);
            if (bgDelayMin < 0) {
                // set default delay 10 minutes
                bgDelayMin = 10;
            }
        }

        int userId;

        // containsKey is checked first because getInt returns 0 for a missing key, which would
        // silently select user 0.
        if (extras.containsKey(KEY_USER_ID)) {
            userId = extras.getInt(KEY_USER_ID);
        } else {
            // UserHandle.getUserId takes the user part of the uid, so the caller's own user is
            // targeted when no id is given.
            userId = UserHandle.getUserId(Binder.getCallingUid());
        }

        mUserConfigureHelper = UserConfigureHelper.getUserConfigureHelperByPkg(mContext, userId, app);
        // A negative id is treated as no record for this package and user, and nothing is written.
        if (mUserConfigureHelper.getId() < 0) {
            return -1;
        }

        mUserConfigureHelper.setBgControl(userConfigureValue);
        if (bgDelayMin >= 0) {
            mUserConfigureHelper.setBgDelayMin(bgDelayMin);
        }

        // The record is written back only after bgControl and, where set, the delay have been
        // updated on it.
        UserConfigureHelper.updateToTable(mContext, mUserConfigureHelper.toContentValues());

        return 0;
    }

    /**
     * Get app's power-save configure.
     */
    public synchronized int getPowerSaveAppConfigure(Bundle extras, Bundle results) {
        if (extras == null || results == null) {
            return -1;
        }

        String app = extras.getString(KEY_APP, null);
        if (app == null) {
            return -1;
        }

        int userId;
        if (extras.containsKey(KEY_USER_ID)) {
            userId = extras.getInt(KEY_USER_ID);
        } else {
            userId = UserHandle.getUserId(Binder.getCallingUid());
        }

        mUserConfigureHelper = UserConfigureHelper.getUserConfigureHelperByPkg(mContext, userId, app);
        if (mUserConfigureHelper.getId() < 0) {
            return -1;
        }

        String bgControl = mUserConfigureHelper.getBgControl();
        if (bgControl == null) {
            return -1;
        }

        // A stored value outside the four known ones maps to null and is reported as -1 rather
        // than passed through.
        String interfaceConfigureValue = getInterfaceConfigureValue(bgControl);
        if (interfaceConfigureValue == null) {
            return -1;
        }

        results.putString(KEY_APP_CONFIGURE, interfaceConfigureValue);
        return 0;
    }

    /**
     * Exact, case-sensitive match on the four interface constants; anything else, including null,
     * yields null. getInterfaceConfigureValue below is its inverse over the same four pairs.
     */
    private String getUserConfigureValue(String interfaceConfigureValue) {
        String userConfigureValue = null;
        if (interfaceConfigureValue != null) {
            if (interfaceConfigureValue.equals(CONFIGURE_NO_RESTRICT)) {
                userConfigureValue = "noRestrict";
            } else if (interfaceConfigureValue.equals(CONFIGURE_MIUI_AUTO)) {
                userConfigureValue = "miuiAuto";
            } else if (interfaceConfigureValue.equals(CONFIGURE_RESTRICT_BG)) {
                userConfigureValue = "restrictBg";
            } else if (interfaceConfigureValue.equals(CONFIGURE_NO_BG)) {
                userConfigureValue = "noBg";
            }
        }
        return userConfigureValue;
    }

    private String getInterfaceConfigureValue(String userConfigureValue) {
        String interfaceConfigureValue = null;
        if (userConfigureValue != null) {
            if (userConfigureValue.equals("noRestrict")) {
                interfaceConfigureValue = CONFIGURE_NO_RESTRICT;
            } else if (userConfigureValue.equals("miuiAuto")) {
                interfaceConfigureValue = CONFIGURE_MIUI_AUTO;
            } else if (userConfigureValue.equals("restrictBg")) {
                interfaceConfigureValue = CONFIGURE_RESTRICT_BG;
            } else if (userConfigureValue.equals("noBg")) {
                interfaceConfigureValue = CONFIGURE_NO_BG;
            }
        }
        return interfaceConfigureValue;
    }
}
