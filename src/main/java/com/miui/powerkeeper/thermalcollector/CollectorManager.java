/*
 * Builds and runs a thermal data-collection pipeline from a JSON config of named events, triggers
 * and collectors, held in three name-keyed registries by a lazily created singleton. The
 * constructor posts an init message, and each cloud update posts a restart, to a dedicated
 * HandlerThread; there the config is loaded from settings or from a versioned asset, diffed
 * against the installed events, applied by uninstalling then installing, and all triggers are
 * started. Triggers and collectors are shared by name across events and are removed only when they
 * report nothing left to serve. When a trigger fires it calls TriggerCallback, which gathers data
 * from the named collectors and hands it to every event.
 */
package com.miui.powerkeeper.thermalcollector;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.LocalLog;
import android.util.Log;
import android.util.Pair;

import cloud.CloudConfigKeys;

import com.google.gson.Gson;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;
import com.miui.powerkeeper.thermalcollector.collector.ICollector;
import com.miui.powerkeeper.thermalcollector.collector.ScenarioCollectorUtils;
import com.miui.powerkeeper.thermalcollector.event.IEvent;
import com.miui.powerkeeper.thermalcollector.source.CollectorConfig;
import com.miui.powerkeeper.thermalcollector.source.CollectorFactory;
import com.miui.powerkeeper.thermalcollector.trigger.ITrigger;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class CollectorManager extends AutoRegister {

    /**
     * Filled with the stored collector version: for example version "v2" gives
     * "thermal_collector_config/v2/thermal_collector.json".
     */
    private static final String COLLECT_DATA_CONFIG_PATH = "thermal_collector_config/%s/thermal_collector.json";

    private static CollectorManager sInstance;

    public static final String TAG = "collectorManager";
    /**
     * Read once when the class loads, so it gates the per-collection debug logging in
     * TriggerCallback for the life of the process.
     */
    private static final boolean DEBUG = ThermalInfoUtils.isTestMode();

    /**
     * A single static thread serves the manager's handler; the static block starts it before any
     * constructor asks for its looper.
     */
    private static final HandlerThread sThread = new HandlerThread("ThermalCollectorManager");
    /**
     * Ring of the last 16 entries; it is exposed through getHistory and printed by dump when no
     * subcommand is given.
     */
    private static final LocalLog sHistory = new LocalLog(16);

    private final Handler mHandler;

    /**
     * Keyed by event name; an event is present only if the factory produced something other than
     * the null-event sentinel.
     */
    private final Map<String, IEvent> mEvents;
    /**
     * Keyed by trigger name, and one trigger holds rules for every event that names it.
     */
    private final Map<String, ITrigger> mTriggers;
    /**
     * Keyed by collector name and shared across events; the null-collector sentinel is never
     * stored.
     */
    private final Map<String, ICollector> mCollectors;
    private final TriggerCallback mCallback;

    private final SharedPrefUtil mSp;

    /**
     * May be null, in which case prepareData falls back to an empty config.
     */
    Gson mGson = CollectorConfig.sGson;

    /**
     * Starts as "0" and changes only through setBoardProcessTriggerId.
     */
    private String mBoardProcessTriggerId;


    public static String getCollectedCompoundScenarios() {
        return SimpleSettings.Misc.getString(getContext(), "thermal_collector_compound_scenarios", "");
    }

    public static String getDataCollectorVersion() {
        return SimpleSettings.Misc.getString(getContext(), "thermal_collector_version", "");
    }

    public static LocalLog getHistory() {
        return sHistory;
    }

    /**
     * Synchronized so that only one instance is ever built; that first construction also schedules
     * the asynchronous init.
     */
    public static synchronized CollectorManager getInstance() {
        if (null == sInstance) {
            sInstance = new CollectorManager();
        }
        return sInstance;
    }

    public static HandlerThread getThread() {
        return sThread;
    }

    static {
        sThread.start();
    }

    private CollectorManager() {
        mEvents = new ArrayMap<>();
        mTriggers = new ArrayMap<>();
        mCollectors = new ArrayMap<>();

        mCallback = new TriggerCallback();
        mSp = SharedPrefUtil.getInstance(AutoRegister.getContext(), "Thermal");
        mBoardProcessTriggerId = "0";

        mHandler = new ManagerHandler(sThread.getLooper());
        // Init runs later on the handler thread, so the registries are still empty when
        // getInstance first returns and the is* queries answer false until it has run.
        mHandler.sendEmptyMessage(ManagerHandler.MESSAGE_INIT);
    }

    private void dumpHistory(PrintWriter writer) {
        writer.println("<<< CollectorManager History >>>");
        writer.println();
        sHistory.dump(writer);
        writer.println();
    }

    /**
     * Fills both sets from three inputs, for example current {A,B}, target {B,C} and changed
     * parameters {B}: uninstall gets {A,B} and install gets {C,B}, so B is rebuilt with its new
     * parameters, A goes and C is added.
     */
    private void getBothEvents(Set<String> unInstallEvents, Set<String> installEvents, EventCloudDTO cloudDTO) {
        List<String> currentEvents = new ArrayList<>(mEvents.keySet());
        List<String> targetEvents = getTargetEvents(cloudDTO);
        List<String> targetEventsForChange = getParametersChanged(cloudDTO);

        currentEvents.stream()
                .filter(event -> !targetEvents.contains(event))
                .forEach(unInstallEvents::add);
        targetEvents.stream()
                .filter(event -> !currentEvents.contains(event))
                .forEach(installEvents::add);

        // Every event with changed parameters is uninstalled, but it is reinstalled only if it is
        // still targeted; uninstalling a name that is not installed does nothing.
        unInstallEvents.addAll(targetEventsForChange);
        targetEventsForChange.stream()
                .filter(targetEvents::contains)
                .forEach(installEvents::add);
    }

    /**
     * Hashes each parameter's text and compares the hash with the one saved under its event name.
     * The new hash is saved at once, so a second call with the same data returns nothing. On first
     * run nothing is saved yet, so every parameter counts as changed.
     */
    private List<String> getParametersChanged(EventCloudDTO cloudDTO) {
        List<String> changes = new ArrayList<>();
        Set<EventCloudDTO.EventParameter> parameters = cloudDTO.getParameters();
        for (EventCloudDTO.EventParameter parameter : parameters) {
            String md5 = Utils.MD5(parameter.toString());
            String event = parameter.getEventName();
            if (!md5.equals(mSp.getStringValue(event, ""))) {
                changes.add(event);
                mSp.save(event, md5);
            }
        }
        return changes;
    }

    /**
     * Only the "cloud" and "local" statuses supply events; any other status empties the target,
     * which uninstalls everything currently installed.
     */
    private List<String> getTargetEvents(EventCloudDTO cloudDTO) {
        switch (cloudDTO.getStatus()) {
            case "cloud":
            case "local":
                return new ArrayList<>(cloudDTO.getEventNames());
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Config is parsed first and triggers are started last, so no trigger fires before all events
     * have set their rules. On a restart stopWork has already run, so every trigger is started
     * again, including ones left untouched.
     */
    private void init() {
        CollectorFactory factory = new CollectorFactory();
        EventCloudDTO cloudDTO = prepareData();
        initEvents(factory, cloudDTO);
        startWork();
    }

    /**
     * Uninstalls run before installs so that a changed event's old rules leave the shared triggers
     * and collectors before its new rules are added; the sets drop duplicate names.
     */
    private void initEvents(CollectorFactory factory, EventCloudDTO cloudDTO) {
        Set<String> uninstallEvents = new HashSet<>();
        Set<String> installEvents = new HashSet<>();
        getBothEvents(uninstallEvents, installEvents, cloudDTO);
        uninstallEvents.forEach(this::uninstallEvent);
        installEvents.forEach(e -> installEvent(e, factory, cloudDTO));
    }

    /**
     * Reuses a registered collector if there is one; a new collector is stored unless it is the
     * null sentinel, yet setEvent is still called on the sentinel.
     */
    private void installCollector(String name, CollectorFactory factory, EventInfoDTO eventInfoDTO) {
        ICollector collector;
        if (mCollectors.containsKey(name)) {
            collector = mCollectors.get(name);
        } else {
            collector = factory.createCollector(name);
        }

        if (collector != ICollector.sNullCollector) {
            mCollectors.put(name, collector);
        }

        Objects.requireNonNull(collector).setEvent(eventInfoDTO.getName());
    }

    /**
     * Unknown names yield the null-event sentinel and are skipped entirely, so no triggers or
     * collectors are set up for them.
     */
    private void installEvent(String name, CollectorFactory factory, EventCloudDTO cloudDTO) {
        IEvent event = factory.createEvent(name);
        if (event == IEvent.sNullEvent) {
            return;
        }
        mEvents.put(name, event);
        EventInfoDTO eventInfoDTO = event.parseParameters(cloudDTO.getParameterByEvent(name));
        eventInfoDTO.getTriggerNames().forEach(trigger -> installTrigger(trigger, factory, eventInfoDTO));
        eventInfoDTO.getAllCollectorNames().forEach(collector -> installCollector(collector, factory, eventInfoDTO));
    }

    /**
     * A new trigger gets the shared callback once, when it is created and registered; every event
     * that uses it then adds its own rule under the trigger name.
     */
    private void installTrigger(String name, CollectorFactory factory, EventInfoDTO eventInfoDTO) {
        ITrigger trigger;
        if (mTriggers.containsKey(name)) {
            trigger = mTriggers.get(name);
        } else {
            trigger = factory.createTrigger(name);
            trigger.setCallback(mCallback);
            mTriggers.put(name, trigger);
        }
        Objects.requireNonNull(trigger).setRule(name, eventInfoDTO);
    }

    /**
     * Each of the four info fields is a semicolon-separated list of "code:value" pairs, and an
     * entry without exactly one colon is dropped. For example foregroundInfo
     * "0001:com.a;0002:com.b" gives {0001→com.a, 0002→com.b}, and the listener receives the values
     * joined by ':' in HashMap order. Any parse error is only logged, and values already handed to
     * ScenarioCollectorUtils stay set.
     */
    private void prepareCompoundScenarioData() {
        String data = getCollectedCompoundScenarios();
        if (!data.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(data);
                String uploadId = obj.optString("uploadId", "");
                String uploadScenarios = obj.optString("uploadScenarios", "");
                String foreGroundInfo = obj.optString("foregroundInfo", "");
                String callInfo = obj.optString("callInfo", "");
                String floatwindowInfo = obj.optString("floatwindowInfo", "");
                String backgroundInfo = obj.optString("backgroundInfo", "");
                Map<String, String> foreGroundSceneCodeMap = new HashMap<>();
                Map<String, String> callSceneCodeMap = new HashMap<>();
                Map<String, String> floatwindowSceneCodeMap = new HashMap<>();
                Map<String, String> backgroundSceneCodeMap = new HashMap<>();
                List<Pair<String, Map<String, String>>> features = new ArrayList<>();

                for (String item : foreGroundInfo.split(";")) {
                    String[] info = item.split(":");
                    if (info.length == 2) {
                        foreGroundSceneCodeMap.put(info[0], info[1]);
                    }
                }
                for (String item : callInfo.split(";")) {
                    String[] info = item.split(":");
                    if (info.length == 2) {
                        callSceneCodeMap.put(info[0], info[1]);
                    }
                }
                for (String item : floatwindowInfo.split(";")) {
                    String[] info = item.split(":");
                    if (info.length == 2) {
                        floatwindowSceneCodeMap.put(info[0], info[1]);
                    }
                }
                for (String item : backgroundInfo.split(";")) {
                    String[] info = item.split(":");
                    if (info.length == 2) {
                        backgroundSceneCodeMap.put(info[0], info[1]);
                    }
                }

                /**
                 * 上传目标和前台、通话、悬浮窗、后台的映射关系不可随意改动。
                 * 如需添加采集项，只允许在后面添加。
                 * */
                features.add(new Pair<>("foregroundInfo", foreGroundSceneCodeMap));
                // Listener values are pushed only for non-empty maps, but the empty pair is still
                // added so that positions in features stay fixed.
                if (foreGroundSceneCodeMap.size() > 0) {
                    ScenarioCollectorUtils utils = ScenarioCollectorUtils.getInstance();
                    utils.setUndefListenForeGroundPkgs(String.join(":", foreGroundSceneCodeMap.values()));
                }

                features.add(new Pair<>("callInfo", callSceneCodeMap));
                if (callSceneCodeMap.size() > 0) {
                    ScenarioCollectorUtils.getInstance().setUndefListenCallStates(String.join(":", callSceneCodeMap.values()));
                }

                features.add(new Pair<>("floatwindowInfo", floatwindowSceneCodeMap));
                if (floatwindowSceneCodeMap.size() > 0) {
                    ScenarioCollectorUtils.getInstance().setUndefListenFloatWindows(String.join(":", floatwindowSceneCodeMap.values()));
                }

                features.add(new Pair<>("backgroundInfo", backgroundSceneCodeMap));
                if (backgroundSceneCodeMap.size() > 0) {
                    ScenarioCollectorUtils.getInstance().setUndefListenBackGroundPkgs(String.join(":", backgroundSceneCodeMap.values()));
                }

                // 两个校验字段都存在，才处理上传目标数据
                if (!uploadId.isEmpty() && !uploadScenarios.isEmpty()) {
                    for (String item : uploadScenarios.split(";")) {
                        String[] info = item.split(":");
                        if (info.length == 2) {
                            // With uploadId "U" and item "7:0001000000020000", compoundId is "U7"
                            // and the code splits into four 4-character chunks in feature order:
                            // foreground "0001", call "0000" (skipped), floatwindow "0002",
                            // background "0000" (skipped). Leftover characters short of four,
                            // chunks past the fourth feature and codes missing from their map are
                            // ignored.
                            String compoundId = uploadId + info[0];
                            String sceneCode = info[1];
                            // 场景识别码每 4 位对应 features 中的一项
                            int featureNum = sceneCode.toCharArray().length / 4;

                            Map<String, String> scenarios = new HashMap<>();
                            for (int i = 0; i < featureNum; i++) {
                                if (i < features.size()) {
                                    Pair<String, Map<String, String>> feature = features.get(i);
                                    String curFeatureId = sceneCode.substring(i * 4, (i + 1) * 4);
                                    if (!"0000".equals(curFeatureId) && feature.second.containsKey(curFeatureId)) {
                                        scenarios.put(feature.first, feature.second.get(curFeatureId));
                                    }
                                }
                            }

                            // Called for every well-formed item, even when no chunk matched and
                            // the map is empty.
                            ScenarioCollectorUtils.getInstance().setUndefCompoundScenarios(compoundId, scenarios);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "parse compoundScenarios error !");
            }
        }
    }

    /**
     * Fallback order: the stored "thermal_collector" setting, then the versioned asset, then the
     * default asset. The compound-scenario data is re-read on every init, and a missing Gson or a
     * null parse result gives an empty config.
     */
    private EventCloudDTO prepareData() {
        String json = SimpleSettings.Misc.getString(
                getContext(), "thermal_collector", "");
        if (json.isEmpty()) {
            String version = getDataCollectorVersion();
            if (version.isEmpty()) {
                json = Utils.getJsonFromAssert(PowerKeeperApplication.getAppContext(),
                        "thermal_collector.json");
            } else {
                json = Utils.getJsonFromAssert(PowerKeeperApplication.getAppContext(),
                        String.format(Locale.CHINA, COLLECT_DATA_CONFIG_PATH, version));
            }
        }

        prepareCompoundScenarioData();

        EventCloudDTO cloudDTO = (mGson != null) ? mGson.fromJson(json, EventCloudDTO.class) : null;
        return (cloudDTO == null) ? new EventCloudDTO() : cloudDTO;
    }

    private void startWork() {
        mTriggers.values().forEach(ITrigger::startWork);
    }

    private void stopWork() {
        mTriggers.values().forEach(ITrigger::stopWork);
    }

    /**
     * The event's rule is removed from every trigger and collector, and those left ready for
     * destruction are gathered first and then removed, so the maps are not changed while they are
     * being iterated.
     */
    private void uninstallEvent(String name) {
        IEvent event = mEvents.get(name);
        mEvents.remove(name);
        if (event == null) {
            return;
        }

        List<String> destroyTriggers = new ArrayList<>();
        for (Map.Entry<String, ITrigger> entry : mTriggers.entrySet()) {
            String key = entry.getKey();
            ITrigger value = entry.getValue();
            value.removeRule(name);
            if (value.readyBeDestroy()) {
                destroyTriggers.add(key);
            }
        }
        destroyTriggers.forEach(mTriggers::remove);

        List<String> destroyCollector = new ArrayList<>();
        for (Map.Entry<String, ICollector> entry : mCollectors.entrySet()) {
            String key = entry.getKey();
            ICollector value = entry.getValue();
            value.removeEvent(name);
            if (value.readyBeDestroy()) {
                destroyCollector.add(key);
            }
        }
        destroyCollector.forEach(mCollectors::remove);
    }

    /**
     * args[index] picks "event", "trigger" or "collect"; a missing or unknown argument prints the
     * history instead.
     */
    public void dump(PrintWriter writer, String[] args, int index) {
        String command = (index < args.length) ? args[index] : "";
        switch (command) {
            case "event":
                mEvents.values().forEach(event -> event.dump(writer));
                break;

            case "trigger":
                mTriggers.values().forEach(trigger -> trigger.dump(writer));
                break;

            case "collect":
                mCollectors.values().forEach(collector -> collector.dump(writer));
                break;

            default:
                dumpHistory(writer);
                break;
        }
    }

    public String getBoardProcessTriggerId() {
        return mBoardProcessTriggerId;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected int getModel() {
        return CloudConfigKeys.MODEL_THERMAL_COLLECTOR;
    }

    /**
     * Reports only what the current config installed, and changes after each restart.
     */
    public boolean isAmbientTempTrigger() {
        return mTriggers.containsKey("AmbientTempTrigger");
    }

    public boolean isCameraStateCollector() {
        return mCollectors.containsKey("CollectorCameraState");
    }

    public boolean isCompoundScenarioCollector() {
        return mCollectors.containsKey("CollectorCompoundScenario");
    }

    public boolean isFlashTempTrigger() {
        return mTriggers.containsKey("FlashTempTrigger");
    }

    public boolean isMicroPhoneStateCollector() {
        return mCollectors.containsKey("CollectorMicroPhoneState");
    }

    public boolean isPopUpWindowCollector() {
        return mCollectors.containsKey("CollectorPopUpWindow");
    }

    public void setBoardProcessTriggerId(String id) {
        mBoardProcessTriggerId = id;
    }

    /**
     * Forwards settlement to every installed event; it runs on the caller's thread, not the
     * manager's handler thread.
     */
    public void settlement() {
        mEvents.values().forEach(IEvent::settlement);
    }

    @Override
    public void updateCloudData() {
        // Posting the restart to the handler serializes reconfiguration with any init that is
        // still pending.
        mHandler.sendEmptyMessage(ManagerHandler.MESSAGE_RESTART);
    }

    private class ManagerHandler extends Handler {
        private static final int MESSAGE_INIT = 0;
        private static final int MESSAGE_RESTART = 1;

        public ManagerHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Stops every trigger and then falls through to init.
                case MESSAGE_RESTART:
                    stopWork();
                    // fall through: a restart re-initializes after stopping
                case MESSAGE_INIT:
                    init();
                    break;
                default:
                    break;
            }
        }
    }

    public class TriggerCallback {
        /**
         * Unknown collector names are dropped, and each remaining collector is read once. Every
         * event receives the same list of results together with needUpdateSets and decides for
         * itself what to use; this runs on the calling trigger's thread.
         */
        public void collect(Set<String> needUpdateSets, Set<String> needsCollect) {
            List<Couple<String, JSONObject>> collectData = needsCollect.stream()
                    .map(mCollectors::get)
                    .filter(Objects::nonNull)
                    .map(ICollector::collectData)
                    .collect(Collectors.toList());

            if (DEBUG) {
                collectData.forEach(couple -> Log.d(TAG, couple.getK() + " " + couple.getV()));
            }

            mEvents.values().forEach(event -> event.updateData(needUpdateSets, collectData));
        }
    }
}
