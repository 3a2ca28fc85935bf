/*
 * Keeps scenario ids of 700 to 899, and of 1600 or more, as their own thermal ids; all other ids
 * go to the parent SwitchProcessor mapping. For example 750 and 1650 pass through while 950 is
 * delegated.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;

public class CSwitchProcessor extends SwitchProcessor {
    private static final int C_SCENARIO_BOUNDARY = 700;

    @Override
    protected int mapToThermalId(int scenarioId) {
        if (scenarioId >= 900) {
            if ((scenarioId - 900) >= C_SCENARIO_BOUNDARY) {
                return scenarioId;
            }
        } else if (scenarioId >= C_SCENARIO_BOUNDARY) {
            return scenarioId;
        }
        return super.mapToThermalId(scenarioId);
    }

    @NonNull
    @Override
    public String toString() {
        return "--- CSwitchProcessor \n" +
                super.toString();
    }
}
