/*
 * Mirrors the power mode from the events aggregator as 98 or 99. The starting value comes from
 * getPowerMode. Later -22 events update the state, but only while the
 * "thermal_enhance_mode_enable" setting loaded by updateCloudData is true.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.Context;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.provider.SimpleSettings;

public class PowerModeListener extends ElementListener {
    /**
     * Stays false until updateCloudData runs, so any event before that is dropped.
     */
    private boolean mEnable;

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerPowerModeListener(mElementHandler);
    }

    @Override
    public int initCurrentState() {
        // Power mode 2 gives 99; any other mode gives 98.
        return PowerKeeperManager.getInstance().getEventsAggregator()
                .getPowerMode() == 2 ? 99 : 98;
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
        if (!mEnable) {
            return;
        }
        switch (eventId) {
            case -22:
                // An event maps arg1 of 1 to 98 and any other arg1 to 99.
                modifyCurrentState(arg1 == 1 ? 98 : 99);
                break;
        }
    }

    @Override
    public void updateCloudData() {
        Context context = AutoRegister.getContext();
        mEnable = SimpleSettings.Misc.getBoolean(context, "thermal_enhance_mode_enable", true);
    }
}
