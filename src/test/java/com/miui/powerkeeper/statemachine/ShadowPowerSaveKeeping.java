package com.miui.powerkeeper.statemachine;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** The power manager service keeps the battery saver state a system app sets. */
@Implements(PowerManager.class)
public class ShadowPowerSaveKeeping extends ShadowPowerManager {
    @Implementation
    protected boolean setPowerSaveModeEnabled(boolean enabled) {
        setIsPowerSaveMode(enabled);
        return true;
    }
}
