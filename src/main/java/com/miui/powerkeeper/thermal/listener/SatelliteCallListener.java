/*
 * Replaces call handling while the system setting "satellite_state" is 1. In that case the event
 * object is read as a Boolean, and true gives 1 while false gives 99. Otherwise the event goes
 * unchanged to the inherited call listener.
 */
package com.miui.powerkeeper.thermal.listener;

import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperApplication;

public class SatelliteCallListener extends CallListener {

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
        // The setting is read on every event, so a change to it takes effect from the next event
        // on.
        int state = Settings.System.getInt(PowerKeeperApplication.getAppContext().getContentResolver(), "satellite_state", 0);
        if (state == 1) {
            boolean isInService = (Boolean) obj;
            int tempState = 99;
            if (isInService) {
                tempState = 1;
            }
            modifyCurrentState(tempState);
        } else {
            super.elementChanged(eventId, obj, arg1, arg2);
        }
    }
}
