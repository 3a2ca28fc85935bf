/*
 * Like CGameProcessor, sends com.miui.powerkeeper.Thermal_C_GAME after the parent's game broadcast
 * on each execute, while the scenario is a wechatGame or callGame id, and once with name leave on
 * leaving. For wechatGame ids it also reads the aggregator's thermal scenario id to choose a video
 * call, voice call or plain name. init tolerates a null map or missing keys.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;
import android.content.Intent;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.event.EventsAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenCGameProcessor extends GameProcessor {
    private final static String TAG = "GenCGameProcessor";

    private static final String EXTRA_NAME = "scenario_name";
    private static final String EXTRA_LEVEL = "leave";
    private static final String EXTRA_CALL = "GameAndCall";
    private static final String EXTRA_WECHAT = "GameAndWechat";
    private static final String EXTRA_WECHAT_VIDEO_CALL = "GameAndWechatVideoCall";
    private static final String EXTRA_WECHAT_VOICE_CALL = "GameAndWechatVoiceCall";

    private boolean mInCGame = false;
    private final Map<Integer, String> mExtraInfo = new HashMap<>(2);

    private void onScenarioChange(int scenario) {
        Intent intent = new Intent("com.miui.powerkeeper.Thermal_C_GAME");
        boolean isCScenarioId = mExtraInfo.containsKey(scenario);
        if (isCScenarioId) {
            if (EXTRA_WECHAT.equals(mExtraInfo.get(scenario))) {
                // 添加发送延展字段：进一步判断微信是否处于通话场景
                EventsAggregator eventsAggregator = EventsAggregator.getInstance(AutoRegister.getContext());
                long thermalScenarioId = eventsAggregator.getThermalScenarioId();
                // Bit 12 is tested before bit 2, so an id with both set is reported as a video
                // call.
                if ((thermalScenarioId & (1<<12)) != 0) {
                    intent.putExtra(EXTRA_NAME, EXTRA_WECHAT_VIDEO_CALL);
                } else if ((thermalScenarioId & (1<<2)) != 0) {
                    intent.putExtra(EXTRA_NAME, EXTRA_WECHAT_VOICE_CALL);
                } else {
                    intent.putExtra(EXTRA_NAME, EXTRA_WECHAT);
                }
            } else {
                intent.putExtra(EXTRA_NAME, mExtraInfo.get(scenario));
            }
        } else {
            intent.putExtra(EXTRA_NAME, EXTRA_LEVEL);
        }

        // Sent for every mapped scenario and for the first unmapped one after them; later unmapped
        // ones send nothing.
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
        if (scenariosMap == null) {
            // A null map returns before super.init, so no tgame ids are collected and no
            // DBObserver registration or initial game broadcast happens.
            return;
        }
        Set<Integer> wechatGames = scenariosMap.get("wechatGame");
        if (wechatGames != null) {
            wechatGames.forEach(integer -> mExtraInfo.put(integer, EXTRA_WECHAT));
        }
        Set<Integer> callGames = scenariosMap.get("callGame");
        if (callGames != null) {
            // Added after the wechatGame ids, so an id in both maps to GameAndCall.
            callGames.forEach(integer -> mExtraInfo.put(integer, EXTRA_CALL));
        }
        super.init(scenariosMap);
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() +
                "@gen_c_game \n" +
                "extraInfo: " +
                mExtraInfo.toString();
    }
}
