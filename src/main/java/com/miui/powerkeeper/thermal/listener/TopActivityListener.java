/*
 * Sets state 1 while the current activity is one named in the settings key
 * thermal_camera_group_activities, and 97 otherwise. updateCloudData fills the map from that
 * comma-separated setting, and init registers for activity-change events, whose id -29 triggers
 * the lookup.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.Context;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.util.HashMap;
import java.util.Map;

public class TopActivityListener extends ElementListener {
    private final Map<String, Integer> mActivityMap = new HashMap<>(1);
    @Override
    public void elementChanged(int elementId, Object newValue, int i, int i1) {

        switch (elementId) {
            case -29:
                String activityName = (String) newValue;
                modifyCurrentState(mActivityMap.getOrDefault(activityName, 97));
                break;
        }
    }

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerCurrentActivityChangeListener(mElementHandler);
    }

    @Override
    public int initCurrentState() {
        return 97;
    }

    @Override
    public void updateCloudData() {
        Context mContext = AutoRegister.getContext();
        String activityString = SimpleSettings.Misc.getString(mContext, "thermal_camera_group_activities", "");
        // No trimming is done, so a setting of "a, b" stores " b" with a leading space, and an
        // activity name must match an entry exactly.
        String[] activitys =  activityString.split(",");
        for (String activity : activitys) {
            mActivityMap.put(activity, 1);
        }
    }
}
