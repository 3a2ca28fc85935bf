/*
 * Adds an activity list from thermal_highfps_group_activities on top of TopActivityListener. When
 * a top-activity event (-29) names a listed activity, it sets state 2 directly; any other activity
 * is passed to the parent's handling. Messages with other what values are ignored.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class HighFpsTopActivityListener extends TopActivityListener {
    private final Map<String, Integer> mHighFpsActivityMap = new HashMap<>(1);

    @Override
    public void updateCloudData() {
        // The parent reloads its own data first, then this map is rebuilt from scratch.
        super.updateCloudData();
        mHighFpsActivityMap.clear();
        String activities = SimpleSettings.Misc.getString(getContext(),
                "thermal_highfps_group_activities", "");
        String[] split = activities.split(",");
        for (String activity : split) {
            mHighFpsActivityMap.put(activity, 2);
        }
    }

    @Override
    public void elementChanged(int what, Object obj, int arg1, int arg2) {
        switch (what) {
            case -29:
                String name = (String) obj;
                // Unlisted activities fall through to the parent's mapping.
                if (!mHighFpsActivityMap.containsKey((name))) {
                    super.elementChanged(what, obj, arg1, arg2);
                } else {
                    // containsKey was checked above, so this always yields the stored 2.
                    super.modifyCurrentState(mHighFpsActivityMap.getOrDefault(name,
                            97));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("\tmHighFpsActivityMap: " + mHighFpsActivityMap);
    }
}
