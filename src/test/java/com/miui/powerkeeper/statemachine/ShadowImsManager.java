package com.miui.powerkeeper.statemachine;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the IMS service's user setting "Enhanced 4G LTE" (VoLTE), which android-all's
 * ImsManager does not keep: it keeps what it was told, on until told otherwise.
 */
@Implements(className = "com.android.ims.ImsManager", isInAndroidSdk = false)
public class ShadowImsManager {
    public static boolean sEnhanced4gLte = true;

    @Implementation
    protected static boolean isEnhanced4gLteModeSettingEnabledByUser(Context context) {
        return sEnhanced4gLte;
    }

    @Implementation
    protected static void setEnhanced4gLteModeSetting(Context context, boolean enabled) {
        sEnhanced4gLte = enabled;
    }
}
