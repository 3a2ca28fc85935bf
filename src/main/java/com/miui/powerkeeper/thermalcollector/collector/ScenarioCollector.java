/*
 * Keeps a running picture of the device scenario and writes it into the JSON object from getJson
 * on each collect: foreground package and its thermal group, floating window and its package,
 * screen state, and on/off flags such as camera, casting, download, audio and split. Events from
 * the events aggregator arrive on a ScenarioHandler bound to the collector thread's looper, which
 * updates the fields, while collect only copies them. The thermal group is looked up in a
 * package-to-group map that the cloud callback rebuilds from settings. The constructor sets
 * defaults, loads the map, then registers; prepareBeDestroy unregisters the same five events.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import android.annotation.NonNull;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cloud.CloudConfigKeys;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.utils.FloatSceneObserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioCollector extends BaseCollector {
    public static final String KEY_FOREGROUND_PACKAGE_NAME = "foreground_pkn";
    public static final String KEY_FLOAT_PACKAGE_NAME = "float_pkn";
    public static final String KEY_SCREEN = "screen";
    public static final String KEY_THERMAL_GROUP = "thermal_group";
    public static final String KEY_FLOAT_WINDOW = "float_window";
    public static final String KEY_CAMERA = "camera";
    public static final String KEY_CASTING = "casting";
    public static final String KEY_DOWNLOAD = "download";
    public static final String KEY_GPS = "gps";
    public static final String KEY_AUDIO = "audio";
    public static final String KEY_SPLIT = "split";
    private static final String VALUE_OFF = "OFF";
    private static final String VALUE_ON = "ON";
    private static final String VALUE_DEFAULT = "NULL";

    private static final String VALUE_GROUP_GAME = "game";
    private static final String VALUE_GROUP_CAMERA = "camera";
    private static final String VALUE_GROUP_NAVIGATION = "navigation";
    private static final String VALUE_GROUP_VIDEO = "video";
    private static final String VALUE_GROUP_OTHER = "other";
    private static final String VALUE_GROUP_CLASS0 = "class0";
    private static final String VALUE_GROUP_VIDEO_CHAT = "video_chat";
    private static final int MESSAGE_STATE_CAMERA_CHANGED = 0;
    private static final String TAG = "CollectorScenario";

    /**
     * Must stay above mForegroundPkn, whose initializer calls it, because field initializers run
     * top to bottom.
     */
    private final EventsAggregator mAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
    /**
     * Bound to the collector thread's looper, so every field update driven by an event runs on
     * that thread.
     */
    private final ScenarioHandler mHandler = new ScenarioHandler(CollectorManager.getThread().getLooper(), this);
    /**
     * Maps package name to thermal group and is filled only by updateCloudData; a package not in
     * it is grouped as other.
     */
    private final Map<String, String> mForegroundMap = new HashMap<>();

    /**
     * These initial values are overwritten by initDefaultValue in the constructor, which turns the
     * NULL flags into OFF and the group into other.
     */
    private String mForegroundPkn = mAggregator.getForegroundInfo().mForegroundPackageName;
    private String mFloatPkn = VALUE_DEFAULT;
    private String mScreen = VALUE_ON;
    private String mThermalGroup = VALUE_DEFAULT;
    private String mFloatWindow = VALUE_DEFAULT;
    private String mCamera = VALUE_DEFAULT;
    private String mCasting = VALUE_DEFAULT;
    private String mDownload = VALUE_DEFAULT;
    private String mGps = VALUE_DEFAULT;
    private String mAudio = VALUE_DEFAULT;
    private String mSplit = VALUE_DEFAULT;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if ("com.miui.powerkeeper.CAMERA_STATE".equals(intent.getAction())) {
                mHandler.obtainMessage(MESSAGE_STATE_CAMERA_CHANGED, intent).sendToTarget();
            }
        }
    };

    /**
     * mCloudUser is declared later in the class, but as a field initializer it is already set
     * before this body runs, so calling updateCloudData here works. The map is loaded before
     * registering, so the first foreground event already finds its group.
     */
    public ScenarioCollector() {
        super(TAG);
        initDefaultValue();
        mCloudUser.updateCloudData();
        registerListener();
    }

    private void initDefaultValue() {
        mForegroundPkn = mAggregator.getForegroundInfo().mForegroundPackageName;
        mFloatPkn = VALUE_DEFAULT;
        mScreen = VALUE_ON;
        // The group is set to other without looking up the initial foreground package, and stays
        // so until a foreground-change message calls setForegroundPackageName.
        mThermalGroup = VALUE_GROUP_OTHER;
        mFloatWindow = VALUE_OFF;
        mCamera = VALUE_OFF;
        mCasting = VALUE_OFF;
        mDownload = VALUE_OFF;
        mGps = VALUE_OFF;
        mAudio = VALUE_OFF;
        mSplit = VALUE_OFF;
    }

    private void registerListener() {
        // unregisterListener undoes these five registrations; adding an event here needs a
        // matching unregister there and a case in ScenarioHandler.
        mAggregator.registerForScreenOn(mHandler, null);
        mAggregator.registerForScreenOff(mHandler, null);
        mAggregator.registerForForegroundInfo(mHandler);
        mAggregator.registerForFloatSceneEvent(mHandler);
        mAggregator.registerSmartPowerScenarioIdChanged(mHandler);
    }

    private void setFloatWindow(FloatSceneObserver.FloatWindowState state) {
        // The package is kept only while the window is floated; when it stops floating, the
        // package resets to NULL.
        mFloatWindow = state.getIsFloated() ? VALUE_ON : VALUE_OFF;
        mFloatPkn = state.getIsFloated() ? state.getPkgName() : VALUE_DEFAULT;
    }

    private void setForegroundPackageName(String pknName) {
        mForegroundPkn = pknName;
        // For example, a package the map lists as video gets video, while an unlisted one gets
        // other.
        mThermalGroup = mForegroundMap.getOrDefault(mForegroundPkn, VALUE_GROUP_OTHER);
    }

    private void setScreen(String screenStatus) {
        mScreen = screenStatus;
    }

    // each flag is a bit of the smart power scenario id
    private void setSmartScenario(long scenario) {
        // Every flag is recomputed from the whole id on each call, so a bit missing from the new
        // id turns its flag OFF; an id of 0x400000L, for example, sets download ON and casting,
        // audio, split and camera OFF.
        if ((scenario & 0x2000000000000L) != 0) {
            mCasting = VALUE_ON;
        } else {
            mCasting = VALUE_OFF;
        }

        // Download is ON if any one of these three bits is set.
        if ((scenario & 0x200000L) != 0 ||
                (scenario & 0x400000L) != 0 ||
                (scenario & 0x800000L) != 0) {
            mDownload = VALUE_ON;
        } else {
            mDownload = VALUE_OFF;
        }

        if ((scenario & 0x100000000000000L) != 0) {
            mAudio = VALUE_ON;
        } else {
            mAudio = VALUE_OFF;
        }

        if ((scenario & 0x1000000000000L) != 0) {
            mSplit = VALUE_ON;
        } else {
            mSplit = VALUE_OFF;
        }

        if ((scenario & 0x800000000000L) != 0) {
            mCamera = VALUE_ON;
        } else {
            mCamera = VALUE_OFF;
        }
    }

    private void unregisterListener() {
        mAggregator.unregisterForScreenOn(mHandler);
        mAggregator.unregisterForScreenOff(mHandler);
        mAggregator.unregisterForForegroundInfo(mHandler);
        mAggregator.unregisterForFloatSceneEvent(mHandler);
        mAggregator.unregisterSmartPowerScenarioIdChanged(mHandler);
    }

    @Override
    protected void prepareBeDestroy() {
        unregisterListener();
    }

    @Override
    protected void collect() {
        JSONObject mJSONObject = getJson();
        try {
            // Only copies the cached strings, so the output reflects the latest events already
            // handled on the handler's thread.
            mJSONObject.put(KEY_FOREGROUND_PACKAGE_NAME, mForegroundPkn);
            mJSONObject.put(KEY_FLOAT_PACKAGE_NAME, mFloatPkn);
            mJSONObject.put(KEY_SCREEN, mScreen);
            mJSONObject.put(KEY_THERMAL_GROUP, mThermalGroup);
            mJSONObject.put(KEY_FLOAT_WINDOW, mFloatWindow);
            mJSONObject.put(KEY_CAMERA, mCamera);
            mJSONObject.put(KEY_CASTING, mCasting);
            mJSONObject.put(KEY_DOWNLOAD, mDownload);
            mJSONObject.put(KEY_GPS, mGps);
            mJSONObject.put(KEY_AUDIO, mAudio);
            mJSONObject.put(KEY_SPLIT, mSplit);
        }catch (JSONException ex) {
            // A failed put stops the remaining puts, and only the message is logged to the
            // collector history.
            CollectorManager.getHistory().log(ex.getMessage());
        }
    }

    /**
     * Holds the collector through a SoftReference, so the handler by itself does not keep the
     * collector strongly reachable.
     */
    private static class ScenarioHandler extends Handler {
        SoftReference<ScenarioCollector> mCollectorReference;

        public ScenarioHandler(@NonNull Looper looper, ScenarioCollector instance) {
            super(looper);
            mCollectorReference = new SoftReference<>(instance);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ScenarioCollector collector = mCollectorReference.get();
            // The negative what values are the event codes named in the case comments; msg.obj
            // carries a ForegroundInfo for -9, a Long id for -34 and a FloatWindowState for -31,
            // and the casts depend on those types.
            switch (msg.what) {
                case -5: // screen off
                    collector.setScreen(VALUE_OFF);
                    break;
                case -4: // screen on
                    collector.setScreen(VALUE_ON);
                    break;
                case -9: // foreground app changed
                    collector.setForegroundPackageName(((ForegroundInfo) msg.obj).mForegroundPackageName);
                    break;
                case -34: // smart power scenario changed
                    collector.setSmartScenario((Long) msg.obj);
                    break;
                case -31: // float window changed
                    collector.setFloatWindow((FloatSceneObserver.FloatWindowState) msg.obj);
                default:
                    break;
            }
        }
    }

    /**
     * Cloud callback whose updateCloudData is also called directly from the constructor to build
     * the first map.
     */
    private final AutoRegister mCloudUser = new AutoRegister() {
        @Override
        protected int getModel() {
            return CloudConfigKeys.MODEL_SCENARIO_COLLECTOR;
        }

        @Override
        public void updateCloudData() {
            // Read as a JSON object whose keys name groups and whose values are comma-separated
            // package lists.
            String cloudParams = SimpleSettings.Misc.getString(getContext(),
                    "thermal_group", "");
            String optimizeGameNames = SimpleSettings.Misc.getString(getContext(),
                    "key_optimize_game_names", "");
            String videoChatNames = CloudFunctionConfig.getFunctionParameters2(
                    getContext(), "thermal_videochat_config_enable", "");
            JSONObject mCloudParams = null;
            try {
                mCloudParams = new JSONObject(cloudParams);
            } catch (Exception e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                ScenarioManager.getHistory().log(writer.toString());
            }
            // If the stored string did not parse as JSON, the trace has been logged to the
            // scenario history and the method returns here with the previous map unchanged.
            if (mCloudParams == null) {
                return;
            }
            // Cleared only after a successful parse, then rebuilt in this order: game, pubg, game2
            // and yuanshen as game, then camera, class0, navigation and video, each with put so a
            // later key wins; a package listed under both game and video, for example, ends up as
            // video.
            mForegroundMap.clear();
            String mGame = mCloudParams.optString(VALUE_GROUP_GAME, "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_GAME);
                }
            }
            mGame = mCloudParams.optString("pubg", "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_GAME);
                }
            }
            mGame = mCloudParams.optString("game2", "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_GAME);
                }
            }
            mGame = mCloudParams.optString("yuanshen", "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_GAME);
                }
            }
            mGame = mCloudParams.optString(VALUE_GROUP_CAMERA, "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_CAMERA);
                }
            }
            mGame = mCloudParams.optString(VALUE_GROUP_CLASS0, "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_CLASS0);
                }
            }
            mGame = mCloudParams.optString(VALUE_GROUP_NAVIGATION, "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_NAVIGATION);
                }
            }
            mGame = mCloudParams.optString(VALUE_GROUP_VIDEO, "");
            if (!mGame.isEmpty()) {
                String[] modeList = mGame.split(",");
                for (int i = 0; i < modeList.length; i++) {
                    mForegroundMap.put(modeList[i], VALUE_GROUP_VIDEO);
                }
            }
            // putIfAbsent only adds packages no earlier key mapped, so a name already grouped as
            // video keeps video here.
            for (String pkn : optimizeGameNames.split(",")) {
                mForegroundMap.putIfAbsent(pkn, VALUE_GROUP_GAME);
            }
            // Applied last with put, so video_chat overrides any group set above for the same
            // package.
            for (String pkn : videoChatNames.split(",")) {
                mForegroundMap.put(pkn, VALUE_GROUP_VIDEO_CHAT);
            }
        }
    };
}
