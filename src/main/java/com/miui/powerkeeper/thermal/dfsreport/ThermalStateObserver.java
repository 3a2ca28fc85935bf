/*
 * Watches three thermal files with FileObserver and checks board temperature against a scene
 * limit, sending event codes to the handler that init takes from AbnormalStateAnalyze.
 * checkAbnormal decides whether to start or stop watching, based on a device allow-list that a
 * settings string can replace. Starting runs init before anything else, because init creates the
 * listeners and fetches the handler and shared helpers that every later call uses. A report-file
 * change is split into tokens kept in mReportSplit and signalled as code 103. A sconfig change
 * updates the scene data and limit, and an ambient change updates the ambient temperature.
 * updateBoardTemp sends code 101 once each time temperature rises above the limit.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;

import cloud.CloudConfigKeys;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.dfscheck.CheckHightTemp;
import com.miui.powerkeeper.thermal.dfscheck.CheckUtils;
import com.miui.powerkeeper.thermal.dfscheck.CollectionData;
import com.miui.powerkeeper.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ThermalStateObserver extends AutoRegister {

    private static final String TAG = "powerkeeper.dfsobserve";
    private static final boolean DEBUG = Build.IS_USERDEBUG;
    private final String mReportNodePath = "/data/vendor/thermal/report.dump"; //fixed path
    private final String mCpuHotPlugPath = "/sys/devices/system/cpu/offline";  //fixed path

    /**
     * Read on every updateBoardTemp call and turned into a number with CheckUtils.transToInteger.
     */
    private final String mBoardSensorPath = "/sys/class/thermal/thermal_message/board_sensor_temp";

    /**
     * Its text is stored in CollectionData and also used as the key for the scene limit lookup.
     */
    private final String mSconfigPath = "/sys/class/thermal/thermal_message/sconfig";

    private final String mAmbitionPath = "/sys/class/thermal/thermal_message/ambient_sensor_temp";
    /**
     * Checked against mDfsDeviceArray to set mAllowDfsDevice.
     */
    private String mDeviceName = Build.DEVICE;
    private static ThermalStateObserver mThermalStateObserverInstance;
    private EventsAggregator mEventsAggregator;
    private EventNotifier mEventNotifier;
    private OtherDfsReportListener mOtherDfsReportListener;
    private ReportNodeFileListener mReportNodeFileListener = null;
    private SconfigFileListener mSconfigFileListener = null;

    private AmbitionFileListener mAmbitionFileListener = null;

    private CollectionData mCollectionData = null;
    private CheckUtils mCheckUtils = null;
    private CheckHightTemp mCheckHightTemp;
    private ThermalDfsThreadPool mThermalDfsThreadPool;
    private SceneAndNTCTemperatureData mSceneAndNTCTemperatureData;

    /**
     * The AbnormalStateAnalyze handler, set in init; every notifyBoardTempAbnormal call here and
     * the CheckHightTemp callback send to it.
     */
    private Handler mObservehandler;

    /**
     * Tokens from the last report file that could be read, shared through getReportSplit and
     * setReportSplit.
     */
    private ArrayList<String> mReportSplit;
    /**
     * Latch so code 101 is sent only on the first call above the limit; it clears once neither
     * board nor battery value is above it.
     */
    private boolean mBoardSensorTempHightReport = false;
    //For DFS analyze start
    private Set<String> mDfsDeviceArray;
    public boolean mAllowDfsDevice;
    private boolean board_sensor_temp_up_fast_checked = false;
    private boolean module_func_abnormal_checked = false;
    /**
     * Set when checkAbnormal starts observation and cleared when it stops, so init and the
     * registrations do not run twice.
     */
    private boolean mDfsIsWorking = false;

    /**
     * Current scene limit: set to the default at start, replaced on each sconfig change, and
     * compared in updateBoardTemp.
     */
    private int mScencLimitTemp;

    private ThermalStateObserver() {
        mDfsDeviceArray = new HashSet<>(Arrays.asList("zorn",
                "miro",
                "rodin",
                "babylon",
                "garnet",
                "degas",
                "shennong",
                "houji",
                "vermeer",
                "duchamp",
                "manet",
                "rothko",
                "aurora",
                "ruyi",
                "chenfeng",
                "peridot",
                "goku",
                "sheng",
                "uke",
                "muyu",
                "dada",
                "haotian",
                "dijun",
                "amethyst"
        ));
        // Decided here, and again whenever updateFromMisc finds a usable setting.
        mAllowDfsDevice = mDfsDeviceArray.contains(mDeviceName);
        // These collaborators stay null until init runs, so the listeners and updateBoardTemp
        // depend on checkAbnormal having started observation first.
        mSceneAndNTCTemperatureData = null;
        mThermalDfsThreadPool = null;
        mCheckHightTemp = null;
        mEventsAggregator = null;
        mEventNotifier = null;
        mOtherDfsReportListener = null;
        Log.d(TAG, "ThermalStateObserve6.0");
    }

    private class ReportNodeFileListener extends FileObserver {
        ReportNodeFileListener(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, String path) {
            // Uses an exact match, so events whose mask combines MODIFY with other bits are
            // ignored.
            if (event == (FileObserver.MODIFY)) {
                ArrayList<String> arrayList = getReportMessage(mReportNodePath);
                // The list is empty when the file is unreadable or holds a single token, and then
                // no message is sent.
                if (arrayList.isEmpty()) {
                    Log.e(TAG, path + " the obtained content is illegal");
                    return;
                }
                notifyBoardTempAbnormal(mObservehandler, 103);
            }
        }
    }

    private class SconfigFileListener extends FileObserver {
        SconfigFileListener(String path, int mask) {
            super(path, mask);
        }

        public void onEvent(int event, String path) {
            if (event == (FileObserver.MODIFY)) {
                String val = FileUtil.getFileString(mSconfigPath);
                if (val != null) {
                    if (DEBUG) {
                        Log.d(TAG, "sconfig modify to " + val);
                    }
                    // Order matters: the current scene temperature is saved as the last one before
                    // the scenario changes, and updateBoardTemp later compares that saved value
                    // with the new limit.
                    mCollectionData.setSconfig(val);
                    mCollectionData.setLastSceneTemp(mCollectionData.getSceneTemp());
                    mCollectionData.convertScenarioName();
                    // The limit is looked up from the raw sconfig text, not from the converted
                    // scenario name.
                    mScencLimitTemp = mSceneAndNTCTemperatureData.getCurSceneLimitTemp(val);
                    if (DEBUG) {
                        Log.d(TAG, "scencLimitTemp modify to " + mScencLimitTemp);
                    }
                }
            }

        }
    }

    private class AmbitionFileListener extends FileObserver {
        AmbitionFileListener(String path, int mask) {
            super(path, mask);
        }

        public void onEvent(int event, String path) {
            if (event == (FileObserver.MODIFY)) {
                String val = FileUtil.getFileString(mAmbitionPath);
                if (val != null) {
                    if (DEBUG) {
                        Log.d(TAG, "ambition modify to " + val);
                    }
                    // Uses the same conversion helper as the board temperature.
                    int IntVal = mCheckUtils.transToInteger(TAG, val);
                    mCollectionData.setAmbientTemp(IntVal);
                }
            }
        }
    }

    /**
     * Trims the file text and splits it on single spaces, so "a b c" gives three tokens, "abc"
     * gives one and is dropped, and double spaces give empty tokens. A null read returns early and
     * leaves mReportSplit as it was; any other read replaces mReportSplit, even with an empty
     * list.
     */
    private ArrayList<String> getReportMessage(String file) {
        ArrayList<String> all_message = new ArrayList<>();
        String report_message = FileUtil.getFileString(file);
        if (report_message != null) {
            report_message = report_message.trim();
            String[] split_message = report_message.split(" ");
            if (split_message.length > 1) {
                for (String mdata : split_message) {
                    all_message.add(mdata);
                }
            }
        } else {
            Log.e(TAG, "get " + file + "is null");
            return all_message;
        }
        mReportSplit = all_message;
        return all_message;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ThermalStateObserver getThermalStateObserverInstance() {

        if (mThermalStateObserverInstance == null) {
            mThermalStateObserverInstance = new ThermalStateObserver();
        }
        return mThermalStateObserverInstance;
    }

    @Override
    protected int getModel() {
        return CloudConfigKeys.MODEL_THERMAL_DFS;
    }

    @Override
    public void updateCloudData() {
        // Each cloud config update runs the start/stop decision again.
        checkAbnormal();
    }


    /**
     * Refreshes the allow-list first, then handles the four running/allowed cases: running but not
     * allowed stops, not running but allowed starts, and the other two do nothing. Synchronized so
     * that two callers cannot both start.
     */
    public synchronized void checkAbnormal() {
        updateFromMisc();

        if (mDfsIsWorking && !mAllowDfsDevice) {
            stopObserve();
            mDfsIsWorking = false;

        } else if (mDfsIsWorking && mAllowDfsDevice) {
            //already running, so not to stat
            //do nothing;
        } else if (!mDfsIsWorking && mAllowDfsDevice) {

            mDfsIsWorking = true;
            // Must run before startWatching and the registrations below, because it creates the
            // listeners and fetches mObservehandler.
            init();
            mReportNodeFileListener.startWatching();
            mSconfigFileListener.startWatching();
            mAmbitionFileListener.startWatching();
            mCollectionData.startGetAverageTemp();
            mCollectionData.registerBatteryChange();
            // The scene map is parsed before the default limit is read from it.
            mSceneAndNTCTemperatureData.parseSceneTempToMap();
            mSceneAndNTCTemperatureData.printMapInDump();
            mScencLimitTemp = mSceneAndNTCTemperatureData.getDefaultSceneTemp();
            mEventsAggregator.registerForForegroundInfo(mObservehandler);
            mEventsAggregator.registerForScreenOn(mObservehandler, null);
            mEventsAggregator.registerForScreenOff(mObservehandler, null);
            mEventsAggregator.registerForBoardTemperature(mObservehandler);
            mOtherDfsReportListener = OtherDfsReportListener.getOtherDfsReportListenerInstance();
            mEventNotifier.registerListener(mOtherDfsReportListener);
        }
    }

    public Handler getObservehandler() {
        return mObservehandler;
    }

    public ArrayList<String> getReportSplit() {
        return mReportSplit;
    }


    /**
     * Builds new listeners on each call and fetches the shared singletons. The NTC map and the
     * check callback are registered after the handler has been fetched, because the callback needs
     * it.
     */
    public void init() {

        mReportNodeFileListener = new ReportNodeFileListener(mReportNodePath, FileObserver.MODIFY);
        mSconfigFileListener = new SconfigFileListener(mSconfigPath, FileObserver.MODIFY);
        mAmbitionFileListener = new AmbitionFileListener(mAmbitionPath, FileObserver.MODIFY);
        mObservehandler = AbnormalStateAnalyze.getAbnormalStateAnalyzeInstance().getAbnormalAnalyzeHandler();
        mCollectionData = CollectionData.getCollectionDataInstance();
        mCheckUtils = CheckUtils.getCheckUtilsInstance();
        mCheckHightTemp = CheckHightTemp.getCheckHighTempInstance();
        mSceneAndNTCTemperatureData = SceneAndNTCTemperatureData.getSceneTemperatureDataInstance();
        mThermalDfsThreadPool = ThermalDfsThreadPool.getThermalDfsThreadPoolInstance();
        mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        mCheckUtils.registerNtcAndDeviceMap();
        mCheckHightTemp.rgisterCheckCallback(mObservehandler);
        mEventNotifier = EventNotifier.getDfsEventNotifierInstance();
    }


    /**
     * Sends an empty message whose what field is the event code, for example 103 after a
     * report-file change or 101 for high temperature.
     */
    public void notifyBoardTempAbnormal(Handler handler, int event) {
        Log.d(TAG, "send " + event);
        handler.sendMessage(handler.obtainMessage(event));
    }

    /**
     * Same as above, but with the list attached as the message obj.
     */
    public void notifyBoardTempAbnormal(Handler handler, int event, ArrayList messetlist) {
        Log.d(TAG, "send " + event);
        handler.sendMessage(handler.obtainMessage(event, messetlist));
    }


    public void setReportSplit(ArrayList<String> reportSplit) {
        mReportSplit = reportSplit;
    }

    /**
     * Undoes a start: stops the three watchers, data collection and thread-pool tasks, then
     * unregisters the handler from the aggregator and clears the notifier's listeners. The guard
     * only checks that the singleton exists, so this expects init to have run.
     */
    public void stopObserve() {
        Log.d(TAG, "stop observe");
        if (mThermalStateObserverInstance != null) {
            mReportNodeFileListener.stopWatching();
            mSconfigFileListener.stopWatching();
            mAmbitionFileListener.stopWatching();
            if (mCollectionData != null) {
                mCollectionData.stopCollectionData();
            }
            if (mThermalDfsThreadPool != null) {
                mThermalDfsThreadPool.stopThreadTask();
            }
            mEventsAggregator.unregisterForForegroundInfo(mObservehandler);
            mEventsAggregator.unregisterForScreenOn(mObservehandler);
            mEventsAggregator.unregisterForScreenOff(mObservehandler);
            mEventsAggregator.unregisterForBoardTemperature(mObservehandler);
            mEventNotifier.clearListener();
        }
    }

    /**
     * Reads the board temperature, stores it as the scene temperature, and adds it to the list
     * with a timestamp. Example with a limit of 45 and the latch false: a reading of 47 re-enables
     * high-temp reports and sends 101. If the last scene temperature was also above 45, it blocks
     * further high-temp reports and sends the last-high event, then sets the latch. A later
     * reading of 46 only logs in debug builds. Once both values are 45 or below, the latch clears
     * and the next rise reports again.
     */
    public void updateBoardTemp() {
        String boardTemprature = FileUtil.getFileString(mBoardSensorPath);
        int boardTempratureValue = mCheckUtils.transToInteger(TAG, boardTemprature);
        mCollectionData.setSceneTemp(boardTempratureValue);
        long currentTimeMillis = System.currentTimeMillis();
        mCollectionData.putTemperatureList(currentTimeMillis, boardTempratureValue);
        // The board value or the battery value above the limit is enough to count.
        if ((boardTempratureValue > mScencLimitTemp) || mCollectionData.getBattery() > mScencLimitTemp) {
            if (!mBoardSensorTempHightReport) {
                Log.d(TAG, boardTempratureValue + " temp or battery temp " + mCollectionData.getBattery() + " is higt to limit " + mScencLimitTemp);
                mCheckHightTemp.resetAllowReportHighTempToTrue();
                notifyBoardTempAbnormal(mObservehandler, 101);
                if (mCollectionData.getLastSceneTemp() > mScencLimitTemp) {
                    mCheckHightTemp.notAllowReportHighTemp();
                    mCollectionData.lastBoardTempHighReportSendEvent();
                }
                mBoardSensorTempHightReport = true;
            } else {
                if (DEBUG) {
                    Log.d(TAG, boardTempratureValue + " temp or battery temp " + mCollectionData.getBattery() + " temp is higt to limit " + mScencLimitTemp + " but already report");
                }
            }
        } else if (mBoardSensorTempHightReport) {
            Log.d(TAG, boardTempratureValue + " temp is low to limit " + mScencLimitTemp + " set false");
            mBoardSensorTempHightReport = false;
        }
    }


    /**
     * Reads comma-separated names from the "thermal_dfs_device" setting. Values shorter than two
     * characters, including the empty default, leave the list unchanged. Otherwise the set is
     * replaced with the trimmed names, so "x, y" gives {"x","y"}.
     */
    public void updateFromMisc() {
        String deviceData = SimpleSettings.Misc.getString(PowerKeeperApplication.getContext(), "thermal_dfs_device", "");
        if (deviceData.length() > 1) {
            String[] deviceArray = deviceData.split(",");
            // Catches a value made only of commas, which splits into an empty array and would
            // otherwise clear the list.
            if (deviceArray.length > 0) {
                mDfsDeviceArray.clear();
                for (int i = 0; i < deviceArray.length; i++) {
                    mDfsDeviceArray.add(deviceArray[i].trim());
                    Log.d(TAG, "dfs device add " + deviceArray[i]);
                }
                mAllowDfsDevice = mDfsDeviceArray.contains(mDeviceName);
            }

        }
    }

}
