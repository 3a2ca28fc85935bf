/*
 * Subtracts 900 from scenario ids of 900 or more before SwitchProcessor handles them, so 925
 * becomes 25.
 */
package com.miui.powerkeeper.thermal.processor;

public class MiShowSwitchProcessor extends SwitchProcessor {

    @Override
    public void execute(int scenarioId) {
        super.execute(scenarioId >= 900 ? scenarioId - 900 : scenarioId);
    }

}
