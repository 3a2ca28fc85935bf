/*
 * Turns scenario ids into thermal config ids and writes each new id to the kernel sconfig file.
 * init copies the scene groups and runs updateCloudData, which loads three settings into the
 * nested Policy and recomputes the id. It then registers with DBObserver, so a change to
 * key_is_enable_optimize_game reruns updateCloudData. execute stores the latest scenario and
 * recomputes, and calculateThermalId writes only when the mapped id differs from the last one.
 * mapToThermalId combines mGroups and Policy to pick the replacement scene, and uninstall drops
 * the DBObserver registration.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;
import android.os.Build;
import android.util.Slog;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.resource.DBObserver;
import com.miui.powerkeeper.thermal.resource.ScenarioConfig;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.collector.ScenarioCollectorUtils;
import com.miui.powerkeeper.utils.FileUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SwitchProcessor extends ThermalProcessor {

    /**
     * Scenario 0 maps straight to thermal id 0, which is also the start value of both fields
     * below, so a first mapping to 0 writes nothing.
     */
    private static final int NORMAL_SCENARIO = 0;

    private static final String TAG = "SwitchProcessor";

    private static final String THERMAL_SCONFIG = "/sys/class/thermal/thermal_message/sconfig";

    private final Policy mPolicy = new Policy();
    /**
     * Group name to a set of scene numbers, which are the last two decimal digits of a scenario
     * id; filled by init.
     */
    private final Map<String, Set<Integer>> mGroups = new HashMap<>();
    private final DBObserver mDBObserver = DBObserver.getInstance();
    /**
     * Compared against each new mapping so that the file is written only when the id changes.
     */
    protected int mCurrentThermalId = NORMAL_SCENARIO;
    /**
     * Kept so that updateCloudData can recompute the id for the same scenario after a setting
     * changes.
     */
    protected int mCurrentScenario = NORMAL_SCENARIO;

    /**
     *  needOptimize判断
     **/
    private void getDefaultNeedOptimize() {
        // A missing setting arrives as an empty string and stores null, so Policy falls back to
        // the boundary rule in getGameModeDefault. Any other text goes through
        // Boolean.parseBoolean, so only "true", in any letter case, gives true.
        String data = SimpleSettings.Misc.getString(AutoRegister.getContext() ,
                ScenarioConfig.KEY_NEED_CLOUD_OPTIMIZE,"");
        if (data.isEmpty()) {
            Policy.setNeedOptimize(mPolicy, null);
        } else {
            Policy.setNeedOptimize(mPolicy, Boolean.parseBoolean(data));
        }
    }

    /**
     *  KEY_IS_ENABLE_OPTIMIZE_GAME的判断
     **/
    private void getEnableOptimize() {
        // Uses the same null-or-parse rule as getDefaultNeedOptimize, but this value takes
        // precedence over needOptimize in Policy.getConfigMode.
        String data = SimpleSettings.Misc.getString(AutoRegister.getContext() ,
                "key_is_enable_optimize_game","");
        if (data.isEmpty()) {
            Policy.setEnableOptimize(mPolicy, null);
        } else {
            Policy.setEnableOptimize(mPolicy, Boolean.parseBoolean(data));
        }
    }
                
    /**
     * for videochat collection
     */
    private void getVideoChatConfig() {
        String data = CloudFunctionConfig.getFunctionParameters(AutoRegister.getContext(),
                "thermal_videochat_config_enable" , "");

        // This is a substring match on the cloud parameter; when neither the device name nor
        // ALL_DEVICES appears, the previous flag is kept rather than reset.
        if (data.contains(Build.DEVICE) || data.contains("ALL_DEVICES")) {
            Policy.setVideochatConfigEnable(mPolicy, SimpleSettings.Misc.getBoolean(AutoRegister.getContext()
                    ,"thermal_videochat_config_enable", false));
        }
    }

    protected void calculateThermalId(int scenarioId) {
        int thermalId = mapToThermalId(scenarioId);
        // The field is updated even if the write then fails, so a failed write is not retried
        // until the mapping changes.
        if (mCurrentThermalId != thermalId) {
            mCurrentThermalId = thermalId;
            writeThermalId(mCurrentThermalId);
        }
    }

    @Override
    public void execute(int message) {
        // Stored before mapping so that a later updateCloudData recomputes the id for this
        // scenario.
        mCurrentScenario = message;
        calculateThermalId(mCurrentScenario);
    }

    @Override
    public void init(Map<String, Set<Integer>> groups) {
        // Entries are added alongside any already present, and the Set values are stored by
        // reference, not copied.
        groups.forEach(mGroups::put);
        // Runs before the DBObserver registration, so Policy is filled before any settings
        // callback can arrive.
        updateCloudData();
        mDBObserver.registerUser("key_is_enable_optimize_game", this);
    }

    protected int mapToThermalId(int scenarioId) {
        if (scenarioId == NORMAL_SCENARIO) {
            return NORMAL_SCENARIO;
        }

        // Splits the id into a hundreds part that is kept and a two-digit scene that may be
        // replaced; for example, 203 gives type 2 and scene 3. The scene takes its replacement
        // from the first matching group, in the order game, performance_boost_game, yuanshen,
        // camera, unperfromance.
        int type = scenarioId / 100;
        int scene = scenarioId % 100;

        //命中needmap
        if (!mGroups.getOrDefault("need_map", Collections.emptySet()).contains(scene)) {
            // Scenes outside need_map return the whole id unchanged.
            return scenarioId;
        }

        //普通游戏
        if (mGroups.getOrDefault("game", Collections.emptySet()).contains(scene)) {
            // Worked example on a device in ScenarioConfig.DEVICES with no settings stored:
            // scenario 235 gives 35, which is below 50, so MGAME (19) is chosen and the result is
            // 219. With key_is_enable_optimize_game set to true, TGAME (18) is chosen and the
            // result is 218.
            if(mPolicy.getConfigMode(scenarioId)) {
                scene = ScenarioConfig.SCONFIG_TGAME;
            } else {
                scene = ScenarioConfig.SCONFIG_MGAME;
            }

            //游戏加速场景
        } else if  (mGroups.getOrDefault("performance_boost_game", Collections.emptySet()).contains(scene)) {
            if(mPolicy.getConfigMode(scenarioId)) {
                scene = ScenarioConfig.SCONFIG_PERFORMANCE_BOOST_GAME;
            } else {
                scene = ScenarioConfig.SCONFIG_MGAME;
            }

            //原神
        } else if (mGroups.getOrDefault("yuanshen", Collections.emptySet()).contains(scene)) {
            if(mPolicy.getConfigMode(scenarioId)) {
                scene = ScenarioConfig.SCONFIG_YUANSHEN;
            } else {
                scene = ScenarioConfig.SCONFIG_MGAME;
            }
            //相机
        } else if (mGroups.getOrDefault("camera", Collections.emptySet()).contains(scene)) {
            // Camera scenes depend only on the cloud-gated video chat flag, never on the optimize
            // settings.
            if (Policy.isVideochatConfigEnable(mPolicy)) {
                scene = ScenarioConfig.SCONFIG_VIDEO_CHAT;
            } else {
                scene = ScenarioConfig.SCONFIG_CAMERA;
            }

        } else if (mGroups.getOrDefault("unperfromance", Collections.emptySet()).contains(scene)) {
            // Shifts the scene down by the boundary; for example, scene 65 on a listed device,
            // where the boundary is 50, becomes 15.
            scene = scene - Policy.mPowerModeBoundary;
        }
        // Rebuilds the id with the original hundreds part; for example, type 2 and scene 18 give
        // 218.
        return type * 100 + scene;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("--- SwitchProcessor ---").append("\n");
        builder.append("mCurrentThermalId").append(mCurrentThermalId).append("\n");
        builder.append("groups: ").append("\n");
        mGroups.forEach((s, integers) -> builder.append(s).append(" : ").append(integers).append("\n"));
        return builder.append(mPolicy).toString();
    }

    @Override
    public void uninstall() {
        mDBObserver.unregisterUser("key_is_enable_optimize_game", this);
    }

    @Override
    public void updateCloudData() {
        // All three reads finish before the recompute, so the new id reflects every updated
        // setting together.
        getVideoChatConfig();
        getDefaultNeedOptimize();
        getEnableOptimize();
        calculateThermalId(mCurrentScenario);
    }

    protected void writeThermalId(int thermalId) {
        // Only for a compound scenario id under the compound collector is the board temperature
        // pushed to the events aggregator before the write; a reading of -1 is skipped.
        if(CollectorManager.getInstance().isCompoundScenarioCollector()
                && ScenarioCollectorUtils.getInstance().isCompoundScenarioId(thermalId)) {
            int boardTemp = ThermalManager.ThermalTempInfoHelper.getVirtualBoardSensorTemp();
            if(boardTemp != -1) {
                PowerKeeperManager.getInstance().getEventsAggregator()
                    .notifyForBoardTemperature(boardTemp);
            }
        }
        if (!FileUtil.writeToFile(THERMAL_SCONFIG, thermalId)) {
            // Logs mCurrentThermalId, which calculateThermalId has already set equal to thermalId.
            Slog.e(TAG, "writeThermalId failed id=" + mCurrentThermalId);
        }
    }

    /**
     * Holds the settings that decide how game scenes are remapped; the Boolean fields are
     * tri-state, with null meaning no setting is stored.
     */
    private static class Policy {
        private Boolean mNeedOptimize;
        private Boolean mIsEnableOptimize;
        /**
         * A threshold on the scene number: 50 on devices in ScenarioConfig.DEVICES and 30
         * otherwise. getGameModeDefault compares against it, and the unperfromance group subtracts
         * it.
         */
        static final int mPowerModeBoundary = ScenarioConfig.NEW_DEVICES ? 50 : 30;
        private boolean mVideochatConfigEnable;

        /**
         * Precedence is mIsEnableOptimize when set, else mNeedOptimize, else the boundary test.
         */
        boolean getConfigMode(int scene) {
            if (mIsEnableOptimize != null) {
                return mIsEnableOptimize;
            }
            return getGameModeDefault(scene);
        }

        boolean getGameModeDefault(int scene) {
            if (mNeedOptimize != null) {
                return mNeedOptimize;
            }
            // Only the last two digits are compared, so callers may pass the full scenario id.
            return (scene % 100) >= mPowerModeBoundary;
        }

        static boolean isVideochatConfigEnable(Policy policy) {
            return policy.mVideochatConfigEnable;
        }

        static void setEnableOptimize(Policy policy,Boolean enable) {
            policy.mIsEnableOptimize = enable;
        }

        static void setNeedOptimize(Policy policy, Boolean enable) {
            policy.mNeedOptimize = enable;
        }

        static void setVideochatConfigEnable(Policy policy, boolean enable) {
            policy.mVideochatConfigEnable = enable;
        }

        @Override
        public String toString() {
            return "Policy{" +
                    "mPowerModeBoundary=" + mPowerModeBoundary +
                    ", mIsEnableOptimize=" + mIsEnableOptimize +
                    ", mNeedOptimize=" + mNeedOptimize +
                    ", mVideochatConfigEnable=" + mVideochatConfigEnable +
                    '}';
        }
    }
}
