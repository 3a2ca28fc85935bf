/*
 * Collects thermal data for each foreground-app session and commits it as batched reports when the
 * foreground changes. parseParameters configures, from cloud extra info, which collector names
 * feed each bucket and which of the four inner IRule triggers are active. updateData then routes
 * (collector name, JSON) pairs by trigger name into the start, end and temperature buffers. A
 * foreground change commits or discards the buffered session before recording start data for the
 * next one. The rules share outer state: the temperature rules set trigger flags that
 * ForegroundRule.shouldBeCollect consumes, and a foreground change resets the other rules'
 * reference temperatures.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;
import com.miui.powerkeeper.thermalcollector.DTO.GenAppsCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.GenAppsReportDTO;
import com.miui.powerkeeper.thermalcollector.collector.ScenarioCollectorUtils;
import com.miui.powerkeeper.thermalcollector.trigger.IRule;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.process.ForegroundInfo;

import org.json.JSONObject;

public class GenApps extends BaseEvent {
    private static final String TAG = GenApps.class.getSimpleName();
    private final String version = CollectorManager.getDataCollectorVersion();
    /**
     * Read once at construction; "2.0" selects tighter board thresholds and routing of board
     * snapshots by trigger id.
     */
    private final boolean isV2 = version.equals("2.0");
    private final ForegroundRule mForegroundRule = new ForegroundRule();
    private final BroadRule mBroadRule = new BroadRule();
    private final AmbientRule mAmbientRule = new AmbientRule();
    private final FlashTempRule mFlashTempRule = new FlashTempRule();
    /**
     * These snapshot objects are reused for the life of the instance: saveJson writes into the
     * same object and toString captures it at each trigger, and nothing in this class empties
     * them.
     */
    private final JSONObject mBroadData = new JSONObject();
    private final JSONObject mAmbientTempData = new JSONObject();
    private final JSONObject mFlashTempData = new JSONObject();
    private final JSONObject mEndData = new JSONObject();
    private final JSONObject mStartData = new JSONObject();
    /**
     * General bucket for the genApps report: every board snapshot when not 2.0, and 2.0 snapshots
     * whose trigger id is neither "3" nor "4".
     */
    private final List<String> mProcessData = new ArrayList<>();
    private final List<String> mProcessAmbientData = new ArrayList<>();
    private final List<String> mProcessFlashData = new ArrayList<>();
    private final List<String> mProcessPopupWindowData = new ArrayList<>();
    private final List<String> mProcessCompoundScenarioData = new ArrayList<>();
    private final GenAppsReportDTO mDTO = new GenAppsReportDTO(mProcessData);
    /**
     * Filled by parseParameters from the cloud config; the numbers are only initial capacities.
     */
    private final Set<String> mForegroundStartCollectorNames = new HashSet<>(4);
    private final Set<String> mForegroundEndCollectorNames = new HashSet<>(7);
    private final Set<String> mBroadCollectorNames = new HashSet<>(4);
    private final Set<String> mAmbientCollectorNames = new HashSet<>(4);
    private final Set<String> mFlashCollectorNames = new HashSet<>(4);
    /**
     * Last flash state seen by FlashTempRule, so a flip is detected only once.
     */
    private boolean mPrevFlashState = false;
    /**
     * Pending trigger flags set by the rules; shouldBeCollect resets all four together and, if any
     * was set, forces the next session to be committed whatever its duration.
     */
    private boolean mFlashStateTrigger = false;
    private boolean mPopUpWindowTrigger = false;
    private boolean mCompoundScenarioTrigger = false;
    private boolean mUndefCScenarioTrigger = false;
    /**
     * -1 until a scenario id is recorded; updated by shouldBeCollect at each session boundary and
     * by BroadRule when a new compound scenario fires.
     */
    private int mPrevCompoundScenarioId = -1;
    private static final String KEY_PKN = "pkn";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Resets the report DTO and the four side lists after a commit or a discarded session;
     * mStartData and mEndData are left as they are.
     */
    private void clearCache() {
        mDTO.clear();
        mProcessFlashData.clear();
        mProcessCompoundScenarioData.clear();
        mProcessPopupWindowData.clear();
        mProcessAmbientData.clear();
    }

    /**
     * The main genApps report is committed even when it holds no process data, while each side
     * report is sent only when its list has entries; clearing comes last so nothing is dropped
     * before it is serialized.
     */
    private void commitData() {
        mDTO.setStart(mStartData.toString());
        mDTO.setEnd(mEndData.toString());
        commitData("genApps", mGson.toJson(mDTO));

        String str = "genAppsFlashTemp";
        if (mProcessFlashData != null && mProcessFlashData.size() != 0) {
            commitData(str, postProcessCommitData(mProcessFlashData).toString());
        }

        String str1 = "genAppsAmbientTemp";
        if (mProcessAmbientData != null && mProcessAmbientData.size() != 0) {
            commitData(str1, postProcessCommitData(mProcessAmbientData).toString());
        }

        String str2 = "genAppsPopupWindow";
        if (mProcessPopupWindowData != null && mProcessPopupWindowData.size() != 0) {
            commitData(str2, postProcessCommitData(mProcessPopupWindowData).toString());
        }

        String str3 = "genAppsCompoundScenario";
        if (mProcessCompoundScenarioData != null && mProcessCompoundScenarioData.size() != 0) {
            commitData(str3, postProcessCommitData(mProcessCompoundScenarioData).toString());
        }

        clearCache();
    }

    /**
     * Wraps a side list as {pkn, timestamp, process_trigger_params}, taking pkn from the session
     * start and timestamp from the session end, with the string "null" when either is missing or
     * empty. The list goes through List.toString, so two snapshots become one string value such as
     * "[{...}, {...}]" rather than a JSON array.
     */
    private JSONObject postProcessCommitData(List<String> list) {
        JSONObject res = new JSONObject();
        try {
            if (!mStartData.optString(KEY_PKN, "").isEmpty()) {
                res.put(KEY_PKN, mStartData.getString(KEY_PKN));
            } else {
                res.put(KEY_PKN, "null");
            }

            if (!mEndData.optString(KEY_TIMESTAMP, "").isEmpty()) {
                res.put(KEY_TIMESTAMP, mEndData.getString(KEY_TIMESTAMP));
            } else {
                res.put(KEY_TIMESTAMP, "null");
            }

            res.put("process_trigger_params", list.toString());
        } catch (Exception e) {
            Log.e(TAG, "postProcessCommitData error!");
        }
        return res;
    }

    /**
     * Routes a 2.0 board snapshot by its trigger id: "3" goes to the popup-window list, "4" to the
     * compound-scenario list, and any other or missing id to the main list. These are the same
     * strings BroadRule passes to setBoardProcessTriggerId.
     */
    private void processDataToDeal(JSONObject json) {
        try {
            if (!json.optString("process_trigger_id", "").isEmpty()) {
                // Removing the key from the shared mBroadData keeps a stale id from routing the
                // next snapshot; if the value is not a String, the cast fails after removal and
                // the snapshot is logged and dropped.
                String triggerId = (String) json.remove("process_trigger_id");
                if ("3".equals(triggerId)) {
                    mProcessPopupWindowData.add(json.toString());
                } else if ("4".equals(triggerId)) {
                    mProcessCompoundScenarioData.add(json.toString());
                } else {
                    mProcessData.add(json.toString());
                }
            } else {
                mProcessData.add(json.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "processDataToDeal error!");
        }
    }

    /**
     * Called after ForegroundRule has switched, so the recorded pkn is the app that is starting
     * its session.
     */
    private void putPkn(JSONObject startData) {
        try {
            startData.put(KEY_PKN, mForegroundRule.getCurrentForeground());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only pairs from configured ambient collectors, strips the trigger id so it is not
     * reported, then appends a snapshot to the ambient list.
     */
    private void saveDataForAmbient(List<Couple<String, JSONObject>> dataList) {
        dataList.stream()
                .filter(jsonObjectKCouple -> mAmbientCollectorNames.contains(jsonObjectKCouple.getK()))
                .forEach(jsonObjectKCouple -> saveJson(mAmbientTempData, jsonObjectKCouple.getV()));
        if (!mAmbientTempData.optString("process_trigger_id", "").isEmpty()) {
            mAmbientTempData.remove("process_trigger_id");
        }
        // 把数据放到deal列表里
        mProcessAmbientData.add(mAmbientTempData.toString());
    }

    /**
     * Board snapshots are routed by trigger id in 2.0 and otherwise go straight to the main list.
     */
    private void saveDataFormBroad(List<Couple<String, JSONObject>> dataList) {
        dataList.stream()
                .filter(jsonObjectKCouple -> mBroadCollectorNames.contains(jsonObjectKCouple.getK()))
                .forEach(jsonObjectKCouple -> saveJson(mBroadData, jsonObjectKCouple.getV()));
        if (isV2) {
            processDataToDeal(mBroadData);
        } else {
            mProcessData.add(mBroadData.toString());
        }
    }

    /**
     * Same flow as the ambient path, writing into the flash buffers.
     */
    private void saveDataFormFlash(List<Couple<String, JSONObject>> dataList) {
        dataList.stream()
                .filter(jsonObjectKCouple -> mFlashCollectorNames.contains(jsonObjectKCouple.getK()))
                .forEach(jsonObjectKCouple -> saveJson(mFlashTempData, jsonObjectKCouple.getV()));
        if (!mFlashTempData.optString("process_trigger_id", "").isEmpty()) {
            mFlashTempData.remove("process_trigger_id");
        }
        // 把数据放到deal列表里
        mProcessFlashData.add(mFlashTempData.toString());
    }

    /**
     * End must run before start: the commit uses the old mStartData pkn for the finished session,
     * and start then overwrites it with the new foreground; reversed, the old session would carry
     * the new app's name.
     */
    private void saveDataFromForeground(List<Couple<String, JSONObject>> objs) {
        saveForegroundEndData(objs);
        saveForegroundStartData(objs);
    }

    private void saveForegroundEndData(List<Couple<String, JSONObject>> objs) {
        // The session maxima are zeroed at every foreground change, whether or not the session is
        // committed, so they track only the new session.
        ScenarioCollectorUtils.getInstance().setMaxFlashTempInfo(0, 0);
        ScenarioCollectorUtils.getInstance().setMaxBoardTempInfo(0, 0);
        if (mForegroundRule.shouldBeCollect()) {
            //EndTrigger
            objs.stream()
                    .filter(jsonObjectKCouple -> mForegroundEndCollectorNames.contains(jsonObjectKCouple.getK()))
                    .forEach(jsonObjectKCouple -> saveJson(mEndData, jsonObjectKCouple.getV()));
            // Cleared after a real commit; a discarded session leaves the state unchanged.
            ScenarioCollectorUtils.getInstance().setFirstBootState(false);
            commitData();
        } else {
            // Session too short, or no previous app: buffered data is dropped without a report.
            clearCache();
        }
    }

    private void saveForegroundStartData(List<Couple<String, JSONObject>> dataList) {
        putPkn(mStartData);
        dataList.stream()
                .filter(kvs -> mForegroundStartCollectorNames.contains(kvs.getK()))
                .forEach(kvs -> saveJson(mStartData, kvs.getV()));
    }

    /**
     * Writes rule state and configured collector names for diagnostics.
     */
    @Override
    public void dump(PrintWriter writer) {
        writer.println("<<< Event GenApps >>>");
        writer.println(mForegroundRule);
        writer.println(mBroadRule);
        writer.println(mAmbientRule);
        writer.println(mForegroundStartCollectorNames);
        writer.println(mForegroundEndCollectorNames);
        writer.println(mBroadCollectorNames);
        writer.println(mAmbientCollectorNames);
        writer.println(mFlashCollectorNames);
        writer.println();
    }

    /**
     * Rejects other event names and extra info that parses to null with a RuntimeException. Each
     * name set is replaced, and a null set from the DTO leaves it empty.
     */
    @Override
    public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter) {
        if (!parameter.getEventName().equals("genApps")) {
            throw new RuntimeException("error data in GenAppsCloudDto");
        }

        String extraInfo = parameter.getExtraInfo();
        Set<String> rule = parameter.getRule();

        GenAppsCloudDTO dto = mGson.fromJson(extraInfo, GenAppsCloudDTO.class);
        if (dto == null) {
            throw new RuntimeException("error data in GenAppsCloudDto");
        }
        Set<String> foregroundStartCollectors = dto.getStartNames();
        Set<String> foregroundEndCollectors = dto.getEndNames();
        Set<String> broadCollectors = dto.getTempNames();
        Set<String> ambientCollectors = dto.getAmbientNames();
        Set<String> flashTempCollector = dto.getFlashTempNames();

        mForegroundStartCollectorNames.clear();
        if (foregroundStartCollectors != null) {
            mForegroundStartCollectorNames.addAll(foregroundStartCollectors);
        }

        mForegroundEndCollectorNames.clear();
        if (foregroundEndCollectors != null) {
            mForegroundEndCollectorNames.addAll(foregroundEndCollectors);
        }

        mBroadCollectorNames.clear();
        if (broadCollectors != null) {
            mBroadCollectorNames.addAll(broadCollectors);
        }

        mAmbientCollectorNames.clear();
        if (ambientCollectors != null) {
            mAmbientCollectorNames.addAll(ambientCollectors);
        }

        mFlashCollectorNames.clear();
        if (flashTempCollector != null) {
            mFlashCollectorNames.addAll(flashTempCollector);
        }

        // Seconds to milliseconds: 30 becomes 30000, and zero or negative becomes 0, so any
        // positive duration passes the length check.
        mForegroundRule.setInterval(dto.getInterval() > 0 ? dto.getInterval() * 1000 : 0);

        // Rules are keyed by getName, which matches the config key; unknown keys are ignored, and
        // a repeated key maps to the same rule once.
        HashMap<String, IRule> map = new HashMap<>(2);
        for (String key : rule) {
            switch (key) {
                case "genApps_broad":
                    map.put(mBroadRule.getName(), mBroadRule);
                    break;
                case "genApps_foreground":
                    map.put(mForegroundRule.getName(), mForegroundRule);
                    break;
                case "genApps_ambient":
                    map.put(mAmbientRule.getName(), mAmbientRule);
                    break;
                case "genApps_flash":
                    map.put(mFlashTempRule.getName(), mFlashTempRule);
                    break;
            }
        }
        return new EventInfoDTO(parameter, map);
    }

    @Override
    public void updateData(Set<String> triggerNames, @NonNull List<Couple<String, JSONObject>> dataList) {
        if (triggerNames.contains("genApps_broad")) {
            saveDataFormBroad(dataList);
        } else if (triggerNames.contains("genApps_foreground")) {
            saveDataFromForeground(dataList);
        } else if (triggerNames.contains("genApps_ambient")) {
            saveDataForAmbient(dataList);
        } else if (triggerNames.contains("genApps_flash")) {
            saveDataFormFlash(dataList);
        }
    }

    /**
     * Tracks the foreground app and decides whether a finished session is worth reporting.
     */
    private class ForegroundRule implements IRule {
        /**
         * The string "null" marks that no foreground has been seen; shouldBeCollect refuses a
         * session whose previous app still has this value.
         */
        private String mCurrentForeground = "null";
        private String mLastForeground = "null";
        private long mLastChangeTime = 0;
        private long mDuration = 0;
        private long mInterval;

        @Override
        public String getName() {
            return "genApps_foreground";
        }

        /**
         * Message -9 carries a ForegroundInfo, -5 maps to "SCREEN_OFF", and -4 switches back to
         * the previous name. Example: current "A", last "B"; after -4 the foreground is "B", so
         * last becomes "A" and current "B".
         */
        @Override
        public boolean isTriggerRule(Message msg) {
            String foreground = "";
            switch (msg.what) {
                case -9:
                    foreground = ((ForegroundInfo) msg.obj).mForegroundPackageName;
                    break;
                case -4:
                    foreground = mLastForeground;
                    break;
                case -5:
                    foreground = "SCREEN_OFF";
                    break;
            }
            boolean isForegroundChanged = !mCurrentForeground.equals(foreground);
            if (isForegroundChanged) {
                mLastForeground = mCurrentForeground;
                mCurrentForeground = foreground;
                // Each temperature rule restarts its threshold from its latest reading, so the new
                // session measures change from its own start.
                BroadRule.refreshReference(mBroadRule);
                mAmbientRule.setReference();
                mFlashTempRule.setReference();
                long temp = System.currentTimeMillis();
                // Length of the session just ended; the first change subtracts 0, giving the full
                // epoch milliseconds, which passes any interval.
                mDuration = temp - mLastChangeTime;
                mLastChangeTime = temp;
                return true;
            }
            return false;
        }

        /**
         * Snapshots the scenario id at the session boundary, so BroadRule only fires for a
         * compound scenario that differs from it. With no pending flag, interval 60000 and a
         * duration of 45000 return false, and 61000 returns true if the previous app is known.
         */
        public boolean shouldBeCollect() {
            mPrevCompoundScenarioId = ScenarioCollectorUtils.getCurrentScenarioId();
            if (mPopUpWindowTrigger || mFlashStateTrigger || mCompoundScenarioTrigger || mUndefCScenarioTrigger) {
                mPopUpWindowTrigger = false;
                mFlashStateTrigger = false;
                mCompoundScenarioTrigger = false;
                mUndefCScenarioTrigger = false;
                return true;
            }
            return mDuration > mInterval && !mLastForeground.equals("null");
        }

        private String getCurrentForeground() {
            return mCurrentForeground;
        }

        @Override
        @NonNull
        public String toString() {
            return "ForegroundRule" +
                "{mInterval=" + mInterval +
                ", mCurrentForeground='" + mCurrentForeground + '\'' +
                ", mLastForeground='" + mLastForeground + '\'' +
                ", mLastChangeTime=" + mLastChangeTime +
                ", mDuration=" + mDuration +
                '}';
        }

        private void setInterval(long time) {
            mInterval = time;
        }
    }

    /**
     * Watches board temperature and the scenario, popup, camera and microphone states, tagging
     * each hit with a trigger id.
     */
    private class BroadRule implements IRule {
        int mReference = 0;
        int mCurrentBoardTemp = 0;
        int mCurrentPopUpWindowState = 0;

        private void setReference() {
            mReference = mCurrentBoardTemp;
        }

        @Override
        public String getName() {
            return "genApps_broad";
        }

        /**
         * The -37 payload is divided by 1000 with truncation, so 42500 becomes 42. The checks run
         * in priority order, each returning at once: popup change "3", new compound scenario "4",
         * pending upload scenario "4", camera "5", microphone "6", then the temperature threshold
         * "0".
         */
        @Override
        public boolean isTriggerRule(Message msg) {
            if (msg == null) {
                return false;
            }

            if (msg.what == -37) {
                boolean hit = false;
                int broadTemp = (Integer) msg.obj / 1000;

                ScenarioCollectorUtils scenarioCollectorUtils = ScenarioCollectorUtils.getInstance();
                // Raises the session maximum before any early return, so every reading counts
                // toward it.
                if (broadTemp > scenarioCollectorUtils.getMaxBoardTemp()) {
                    scenarioCollectorUtils.setMaxBoardTempInfo(broadTemp, System.currentTimeMillis());
                }
                mCurrentBoardTemp = broadTemp;

                if (CollectorManager.getInstance().isPopUpWindowCollector()) {
                    int currentPopUpWindowState = scenarioCollectorUtils.getPopUpWindowStatus();
                    // A popup state change triggers and moves the reference, so the threshold
                    // check does not fire again on the same reading.
                    if (currentPopUpWindowState != mCurrentPopUpWindowState) {
                        mCurrentPopUpWindowState = currentPopUpWindowState;
                        mReference = broadTemp;
                        mPopUpWindowTrigger = true;
                        CollectorManager.getInstance().setBoardProcessTriggerId("3");
                        return true;
                    }
                }

                if (CollectorManager.getInstance().isCompoundScenarioCollector()) {
                    int currentScenarioId = ScenarioCollectorUtils.getCurrentScenarioId();
                    if (scenarioCollectorUtils.isCompoundScenarioId(currentScenarioId)
                            && mPrevCompoundScenarioId != currentScenarioId) {
                        mReference = broadTemp;
                        mPrevCompoundScenarioId = currentScenarioId;
                        mCompoundScenarioTrigger = true;
                        CollectorManager.getInstance().setBoardProcessTriggerId("4");
                        return true;
                    }
                    // A pending upload scenario triggers without moving the reference or the
                    // stored scenario id.
                    if (!ScenarioCollectorUtils.getInstance().peekUploadScenarioId().isEmpty()) {
                        mUndefCScenarioTrigger = true;
                        CollectorManager.getInstance().setBoardProcessTriggerId("4");
                        return true;
                    }
                }

                if (CollectorManager.getInstance().isCameraStateCollector()
                        && ScenarioCollectorUtils.getInstance().getCameraTrigger()) {
                    // The flag is consumed here, so one camera event triggers once; the microphone
                    // branch works the same way.
                    ScenarioCollectorUtils.getInstance().setCameraTrigger(false);
                    mReference = broadTemp;
                    CollectorManager.getInstance().setBoardProcessTriggerId("5");
                    return true;
                }

                if (CollectorManager.getInstance().isMicroPhoneStateCollector()
                        && ScenarioCollectorUtils.getInstance().getMicroPhoneTrigger()) {
                    ScenarioCollectorUtils.getInstance().setMicroPhoneTrigger(false);
                    mReference = broadTemp;
                    CollectorManager.getInstance().setBoardProcessTriggerId("6");
                    return true;
                }

                // Screen off needs a change above 5. Otherwise, with a reference of 11–36, 2.0
                // needs 3 and older versions 4; 37–43 needs 2 or 3; 44–54 needs 2; 10 or below and
                // 55 or above need 5. Example: reference 40 and reading 42 hit in 2.0 but need 43
                // otherwise.
                if (mForegroundRule.getCurrentForeground().equals("SCREEN_OFF")) {
                    hit = Math.abs(broadTemp - mReference) > 5;
                } else {
                    if (mReference > 10 && mReference < 55) {
                        if (mReference <= 36) {
                            hit = isV2 ? (Math.abs(broadTemp - mReference) >= 3) : (Math.abs(broadTemp - mReference) >= 4);
                        } else if (mReference <= 43) {
                            hit = isV2 ? (Math.abs(broadTemp - mReference) >= 2) : (Math.abs(broadTemp - mReference) >= 3);
                        } else {
                            hit = mReference < 55 ? Math.abs(broadTemp - mReference) >= 2 : false;
                        }
                    } else {
                        hit = Math.abs(broadTemp - mReference) >= 5;
                    }
                }

                // The reference moves only on a hit, so slow drift builds up until it crosses the
                // threshold.
                if (hit) {
                    CollectorManager.getInstance().setBoardProcessTriggerId("0");
                    mReference = broadTemp;
                }
                return hit;
            }
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "BroadRule state: \n\t" +
                    "mReference: " + mReference + '\n' +
                    "\tmCurrentBoardTemp: " + mCurrentBoardTemp;
        }

        static void refreshReference(BroadRule rule) {
            rule.setReference();
        }

    }

    /**
     * Watches ambient temperature from -38 messages, with a finer threshold above 35.
     */
    private class AmbientRule implements IRule {
        int mReference = 0;
        int mCurrentAmbientTemp = 0;

        @Override
        public String getName() {
            return "genApps_ambient";
        }

        @Override
        public boolean isTriggerRule(Message msg) {
            if (msg == null) {
                return false;
            }

            if (msg.what == -38) {
                int broadTemp = (Integer) msg.obj;
                String broadTempStr = String.valueOf(broadTemp);

                // A four-digit payload drops its first digit and divides by 10: 1352 becomes
                // "352", then 35. A screen-off session needs a change above 3; otherwise a
                // reference of 35 or below needs 2 and above it needs 1.
                if (broadTemp >= 1000 && broadTempStr.length() == 4) {
                    int broadTempSub = Integer.parseInt(broadTempStr.substring(1)) / 10;
                    mCurrentAmbientTemp = broadTempSub;
                    boolean hit = false;
                    if (mForegroundRule.getCurrentForeground().equals("SCREEN_OFF")) {
                        hit = Math.abs(broadTempSub - mReference) > 3;
                    } else {
                        hit = mReference <= 35 ? Math.abs(broadTempSub - mReference) >= 2 : Math.abs(broadTempSub - mReference) >= 1;
                    }

                    if (hit) {
                        mReference = broadTempSub;
                    }
                    return hit;
                } else if (mCurrentAmbientTemp != broadTemp) {
                    mCurrentAmbientTemp = broadTemp;
                    return true;
                }
            }
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "AmbientRule state: \n\t" +
                "mReference: " + mReference + '\n' +
                "\tmCurrentAmbientTemp: " + mCurrentAmbientTemp;
        }

        public void setReference() {
            mReference = mCurrentAmbientTemp;
        }

    }

    /**
     * Watches flash temperature from -39 messages and the flash on/off state.
     */
    private class FlashTempRule implements IRule {
        int mReference = 0;
        int mCurrentFlashTemp = 0;

        @Override
        public String getName() {
            return "genApps_flash";
        }

        @Override
        public boolean isTriggerRule(Message msg) {
            if (msg == null) {
                return false;
            }

            if (msg.what == -39) {
                boolean hit = false;
                int broadTemp = (Integer) msg.obj / 1000;

                ScenarioCollectorUtils scenarioCollectorUtils = ScenarioCollectorUtils.getInstance();
                mCurrentFlashTemp = broadTemp;
                boolean isOpenFlash = ScenarioCollectorUtils.getInstance().getFlashState();

                if (broadTemp > scenarioCollectorUtils.getMaxFlashTemp()) {
                    scenarioCollectorUtils.setMaxFlashTempInfo(broadTemp, System.currentTimeMillis());
                }

                // A state flip triggers only if the reading exceeds the stored maximum or that
                // maximum was recorded more than 30000 ms ago; it then sets mFlashStateTrigger to
                // force a commit. A flip that fails this test skips the threshold check for this
                // message.
                if (isOpenFlash != mPrevFlashState) {
                    mPrevFlashState = isOpenFlash;
                    if (broadTemp > scenarioCollectorUtils.getMaxFlashTemp() || System.currentTimeMillis() - scenarioCollectorUtils.getMaxFlashTempTimeStamp() > 30000) {
                        mFlashStateTrigger = true;
                        hit = true;
                    }
                } else if (mForegroundRule.getCurrentForeground().equals("SCREEN_OFF")) {
                    hit = Math.abs(broadTemp - mReference) > 5;
                } else {
                    // A screen-off session needs a change above 5. Otherwise a reference of 50 or
                    // below needs 5, 51–80 needs 2, and above 80 needs 1: reference 60 and reading
                    // 62 hit.
                    hit = mReference <= 50 ? Math.abs(broadTemp - mReference) >= 5 : mReference <= 80 ? Math.abs(broadTemp - mReference) >= 2 : Math.abs(broadTemp - mReference) >= 1;
                }
                if (hit) {
                    mReference = broadTemp;
                }

                // Checked again after the state logic, so the maximum and its timestamp follow
                // this reading when it is higher.
                if (broadTemp > scenarioCollectorUtils.getMaxFlashTemp()) {
                    scenarioCollectorUtils.setMaxFlashTempInfo(broadTemp, System.currentTimeMillis());
                }
                return hit;
            }
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "FlashTempRule state: \n\t" +
                    "mReference: " + mReference + '\n' +
                    "\tmCurrentFlashTemp: " + mCurrentFlashTemp;
        }

        public void setReference() {
            mReference = mCurrentFlashTemp;
        }

    }
}
