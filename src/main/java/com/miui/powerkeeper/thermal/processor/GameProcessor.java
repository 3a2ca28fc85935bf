/*
 * Broadcasts a sticky action_game_optimize_state intent with game_id 0 or 1 whenever the current
 * scenario is one of the tgame ids. execute records the scenario and broadcasts; updateCloudData
 * rereads key_is_enable_optimize_game from settings and broadcasts again, and init collects the
 * tgame ids, registers with DBObserver under that key and makes the first such call.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;
import android.content.Intent;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.resource.DBObserver;
import com.miui.powerkeeper.thermal.resource.ScenarioConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameProcessor extends ThermalProcessor {
    //模式调节阈值
    private static final int POWER_MODE_BOUNDARY = ScenarioConfig.NEW_DEVICES ? 50 : 30;
    private final Set<Integer> mGameSet = new HashSet<>();
    private final DBObserver mDBObserver = DBObserver.getInstance();
    private int mCurrentScenario = 0;
    private boolean mIsEnableOptimize = false;
    private static final int FLAG_MGAME_STATE = 0;
    private static final int FLAG_TGAME_STATE = 1;
    private static final int DEFAULT_UNFOLD_MODE_BOUNDARY = 100;

    @Override
    public void execute(int scenario) {
        mCurrentScenario = scenario;
        sendBroadcast();
    }

    private void sendBroadcast() {
        if (mGameSet != null && mGameSet.contains(mCurrentScenario)) {
            int gameState = FLAG_TGAME_STATE;
            boolean foldStateId = PowerKeeperManager.getInstance().getEventsAggregator().getFoldedStatus();
            int currentGameScenario = mCurrentScenario;
            // When not folded, 100 is subtracted before the comparison, so unfolded id 125 counts
            // as 25.
            if (!foldStateId) {
                currentGameScenario = mCurrentScenario - DEFAULT_UNFOLD_MODE_BOUNDARY;
            }
            // Example with boundary 30: unfolded 125 becomes 25 and, with optimization off, gives
            // 0; folded 125 stays 125 and gives 1, as does any id when optimization is on.
            if (currentGameScenario <= POWER_MODE_BOUNDARY && !mIsEnableOptimize) {
                gameState = FLAG_MGAME_STATE;
            }
            Intent intent = new Intent("action_game_optimize_state");
            intent.putExtra("game_id", gameState);
            AutoRegister.getContext().sendStickyBroadcast(intent);
        }
    }

    @Override
    public void init(Map<String, Set<Integer>> scenariosMap) {
        scenariosMap.entrySet().stream()
                .filter((set) -> set.getKey().equals("tgame"))
                .forEach((e) -> mGameSet.addAll(e.getValue()));
        mDBObserver.registerUser("key_is_enable_optimize_game", this);
        // Broadcasts once here with the scenario still at 0, which only sends if 0 is a tgame id.
        updateCloudData();
    }


    @Override
    public void uninstall() {
        mDBObserver.unregisterUser("key_is_enable_optimize_game", this);
    }


    @NonNull
    @Override
    public String toString() {
        return "--- GameProcessor ---\n" +
                "gameSet: " + mGameSet + "\n" +
                "currentScenario: " + mCurrentScenario + "\n" +
                "isEnableOptimize: " + mIsEnableOptimize + "\n";
    }

    @Override
    public void updateCloudData() {
        String isEnableOptimize = SimpleSettings.Misc.getString(AutoRegister.getContext(), "key_is_enable_optimize_game", "");
        // An empty setting keeps the previous flag; any non-empty value other than true, ignoring
        // case, sets it false.
        if (!isEnableOptimize.isEmpty()) {
            mIsEnableOptimize = Boolean.parseBoolean(isEnableOptimize);
        }
        sendBroadcast();
    }
}
