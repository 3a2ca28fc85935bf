/*
 * Adds a C-game broadcast on top of GameProcessor: init maps wechatGame and callGame scenario ids
 * to scenario names, and each execute first runs the parent's game broadcast, then sends
 * com.miui.powerkeeper.Thermal_C_GAME. The broadcast goes out while the scenario is in the map,
 * and once more with name leave on the first scenario after leaving it.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;
import android.content.Intent;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CGameProcessor extends GameProcessor {
    private static final String EXTRA_NAME = "scenario_name";
    private static final String EXTRA_LEVEL = "leave";
    private static final String EXTRA_CALL = "GameAndCall";
    private static final String EXTRA_WECHAT = "GameAndWechat";
    private boolean mInCGame = false;
    private final Map<Integer, String> mExtraInfo = new HashMap<>(2);

    private void onScenarioChange(int scenario) {
        Intent intent = new Intent("com.miui.powerkeeper.Thermal_C_GAME");
        boolean isCScenarioId = mExtraInfo.containsKey(scenario);
        if (isCScenarioId) {
            intent.putExtra(EXTRA_NAME, mExtraInfo.get(scenario));
        } else {
            intent.putExtra(EXTRA_NAME, EXTRA_LEVEL);
        }

        // Example: ids 5 (mapped), 8 and 9 in turn send the mapped name, then leave, then nothing,
        // since mInCGame is already false.
        if (isCScenarioId || mInCGame) {
            AutoRegister.getContext().sendBroadcast(intent);
        }

        mInCGame = isCScenarioId;
    }

    @Override
    public void execute(int scenario) {
        super.execute(scenario);
        onScenarioChange(scenario);
    }

    @Override
    public void init(Map<String, Set<Integer>> scenariosMap) {
        for (Integer s : scenariosMap.get("wechatGame")) {
            mExtraInfo.put(s, EXTRA_WECHAT);
        }
        // Filled after the wechatGame ids, so an id in both sets ends up with GameAndCall.
        for (Integer s : scenariosMap.get("callGame")) {
            mExtraInfo.put(s, EXTRA_CALL);
        }
        super.init(scenariosMap);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() +
                "@c_game \n" +
                "extraInfo: " +
                mExtraInfo.toString();
    }
}
