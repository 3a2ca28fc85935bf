/*
 * Maps the callGame scenario ids to ScenarioConfig.SCONFIG_MGAME ahead of CSwitchProcessor's
 * rules, so a call id of 750 still yields SCONFIG_MGAME. init copies and removes the callGame
 * entry before passing the map on; for compound scenarios it also pushes the virtual board
 * temperature to the events aggregator.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;
import com.miui.powerkeeper.thermal.resource.ScenarioConfig;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.collector.ScenarioCollectorUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallSwitchProcessor extends CSwitchProcessor {
    private static final String KEY_CALL_GAME = "callGame";
    private final Set<Integer> mCallScenarios = new HashSet<>(1);

    @Override
    public void init(Map<String, Set<Integer>> scenariosMap) {
        mCallScenarios.addAll(scenariosMap.get(KEY_CALL_GAME));
        // The removal changes the caller's map, so anything reading callGame from it afterwards
        // finds no entry.
        scenariosMap.remove(KEY_CALL_GAME);    // remove之后不会重复执行
        super.init(scenariosMap);
    }

    @Override
    protected int mapToThermalId(int scenarioId) {
        if (mCallScenarios.contains(scenarioId)) {
            // The temperature is read only when the collector manager runs in compound-scenario
            // mode and this id is a compound one; a reading of -1 is not forwarded.
            if (CollectorManager.getInstance().isCompoundScenarioCollector() &&
                    ScenarioCollectorUtils.getInstance().isCompoundScenarioId(scenarioId)) {
                // 叠加场景同步机身读取热信息
                int boardTemp = ThermalManager.ThermalTempInfoHelper.getVirtualBoardSensorTemp();
                if (boardTemp != -1) {
                    PowerKeeperManager.getInstance().getEventsAggregator().notifyForBoardTemperature(boardTemp);
                }
            }
            return ScenarioConfig.SCONFIG_MGAME;
        }
        return super.mapToThermalId(scenarioId);
    }

    @NonNull
    @Override
    public String toString() {
        return "--- CallSwitchProcessor " +
                "CallScenarios: " +
                mCallScenarios.toString() +
                "\n" +
                super.toString();
    }
}
