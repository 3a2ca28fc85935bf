/*
 * Collects thermal and power readings into one shared singleton and turns them into MiSight events
 * and dump text. Setters called from elsewhere store board, ambient, battery, modem, wifi, GPU,
 * hotplug and NTC values. Battery callbacks derive an average drain per dropped level into a
 * three-entry history. GetAverageTemp averages timestamped samples every ten minutes, and
 * CollectionDataFunction refreshes CPU and temp-state readings before a delayed high-temperature
 * report. Each send method records its latest text in mDumpMap, keyed by event number, and dump
 * prints that map.
 */
package com.miui.powerkeeper.thermal.dfscheck;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.miui.misight.MiEvent;
import com.miui.misight.MiSight;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.thermal.dfscheck.scenejudge.EvaluationJudge;
import com.miui.powerkeeper.thermal.dfsreport.ReportEventNum;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsInterface;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsThreadPool;
import com.miui.powerkeeper.thermal.dfsreport.ThermalStateObserver;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import miui.process.ForegroundInfo;

public class CollectionData {
    public static final int BOARD_BATTERY_TEMP_GAP = 5000;
    private static final String TAG = "powerkeeper.dfscollect";
    private static final boolean DEBUG = Build.IS_USERDEBUG;
    private static CollectionData mCollectionDataInstance = null;
    private int mAmbientTemp;
    private int mBattery;
    private int mBrightness;
    private int mCurrent;
    private int mGpu;
    private int mLastSceneTemp;
    private int mModem;
    private int mSceneTemp;
    private int mTempState;
    private int mWifi;
    private final String TEMPSTATEPATH = "/sys/class/thermal/thermal_message/temp_state";
    private final String CPUFREQHEADPATH = "/sys/devices/system/cpu/cpufreq";
    private final String CURRENT_NOW_PATH = "/sys/class/power_supply/battery/current_now";
    private final int CURRENT_LIST_SIZE = 3;
    private CollectionDataFunction mCollectionDataFunctionInstance = null;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback = null;
    private ThermalDfsThreadPool mThermalDfsThreadPool = null;
    private ScheduledExecutorService mScheduledExecutorService = null;
    private PowerManager mPowerManager = null;
    private CheckUtils mCheckUtils = null;
    private CheckHightTemp mCheckHightTemp = null;
    private EvaluationJudge mEvaluationJudge = null;
    /**
     * Set by convertScenarioName each time the scene is re-derived; setPreScenarioName passes it
     * on when an evaluation or arvr scene ends.
     */
    private long mSceneStartTimeStamp;
    private int mLastBatteryLevel = 0;
    private boolean mScreenOn = false;
    /**
     * Chooses how convertScenarioName reads sconfig: a direct map lookup when true, a split into
     * digit groups when false.
     */
    private boolean isOdmXml = false;
    private String mCpu = "";
    /**
     * Raw scene config string; "-1" until setSconfig is called.
     */
    private String mSconfig = "-1";
    private String mPackageName = "";
    private String mScenarioName = "";
    private String mPreScenarioName = "";
    private String mGpuFreqPath = "";
    private String mSceneNamePrefix = "";
    /**
     * Holds at most CURRENT_LIST_SIZE drain entries, oldest first; putCurrentList drops the head
     * before appending.
     */
    private List<String> mCurrentList = null;
    private Map<Integer, String> mScenarioMap = null;
    /**
     * Hundreds digits of sconfig (sconfig / 100) that add the "unfold-" prefix in
     * convertScenarioName.
     */
    private final ArrayList<Integer> mUnfoldList = new ArrayList<>(Arrays.asList(1, 3, 6, 8));
    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver =
            new PowerKeeperInterface.BatteryStatusListener() {
                @Override
                public void onBatteryChanged(int status, int plug_type, int level, int battery, int scale, int temp) {
                    Date date;
                    setBattery(battery);
                    if (level != mLastBatteryLevel) {
                        // A zero last level means no baseline yet, at first start or after
                        // stopCollectionData, so this change only records the level.
                        if (mLastBatteryLevel == 0) {
                            mLastBatteryLevel = level;
                            return;
                        }
                        double aveMa = 0.0;
                        long currentTimeStamp = System.currentTimeMillis();
                        if (mLastTimeStamp > 0) {
                            // capacity per percent times dropped levels, divided by elapsed hours
                            aveMa = mCacuCapacity * (mLastBatteryLevel - level) / (currentTimeStamp - mLastTimeStamp) * 1000.0 * 3600.0;
                        }
                        mLastTimeStamp = currentTimeStamp;
                        mLastBatteryLevel = level;
                        date = new Date(currentTimeStamp);
                        if (mSimpleDateFormat != null) {
                            if (DEBUG) {
                                Log.d(TAG, "Average current during last battery level: " + aveMa + " time " + mSimpleDateFormat.format(date));
                            }
                            putCurrentList(mSimpleDateFormat.format(date) + " " + aveMa);
                        } else {
                            putCurrentList("" + aveMa);
                            if (DEBUG) {
                                Log.d(TAG, "Average current during last battery level: " + aveMa);
                            }
                        }
                    }
                }
            };

    /**
     * Sample timestamp in milliseconds mapped to a temperature; GetAverageTemp averages and
     * empties it.
     */
    private Map<Long, Integer> mTemperatureList = new HashMap<>();
    private Map<String, Integer> mNtcDataMap = new HashMap<>();
    private Map<String, Integer> mHotPlugDataMap = new HashMap<>();
    /**
     * Keyed by event number string, so each event type keeps only its latest text for dump.
     */
    private Map<String, String> mDumpMap = new HashMap<>();
    private Map<String, String> mDevicemap = null;
    private GetAverageTemp mGetAverageTemp;
    private long mLastTimeStamp;
    private double mCapacity;
    /**
     * One percent of the total battery capacity, the amount one level step stands for in the drain
     * formula.
     */
    private double mCacuCapacity;
    public SimpleDateFormat mSimpleDateFormat;

    private CollectionData() {

        mCheckUtils = CheckUtils.getCheckUtilsInstance();
        mDevicemap = mCheckUtils.getDeviceMap();
        mCheckHightTemp = CheckHightTemp.getCheckHighTempInstance();
        mEvaluationJudge = EvaluationJudge.getEvaluationJudgeInstance();
        mGpuFreqPath = mDevicemap.get("gpu");
        mCurrentList = new ArrayList<String>();
        mScenarioMap = new HashMap<Integer, String>();
        // The field initializer has already set isOdmXml to false, so this default table is always
        // filled; putScenarioMap can add or overwrite entries later.
        if (!isOdmXml) {
            mScenarioMap.put(0, "normal");
            mScenarioMap.put(1, "huanji");
            mScenarioMap.put(2, "abnormal");
            mScenarioMap.put(3, "nightvideo");
            mScenarioMap.put(4, "dolbyvision");
            mScenarioMap.put(5, "phone");
            mScenarioMap.put(6, "evaluation");
            mScenarioMap.put(7, "class0");
            mScenarioMap.put(8, "video");
            mScenarioMap.put(9, "evaluation");
            mScenarioMap.put(10, "navigation");
            mScenarioMap.put(11, "video");
            mScenarioMap.put(12, "demo");
            mScenarioMap.put(13, "sptm");
            mScenarioMap.put(14, "videochat");
            mScenarioMap.put(15, "camera");
            mScenarioMap.put(16, "4k");
            mScenarioMap.put(17, "4k");
            mScenarioMap.put(18, "game");
            mScenarioMap.put(19, "game");
            mScenarioMap.put(20, "game");
        }
        // Start point for the first drain interval, so the first computed average covers the time
        // since construction.
        mLastTimeStamp = System.currentTimeMillis();
        mPowerManager = (PowerManager) PowerKeeperApplication.getContext().getSystemService(Context.POWER_SERVICE);
        mCapacity = BSHelper.getTotalBatteryCapacity(PowerKeeperApplication.getContext());
        // Example: a capacity of 5000 gives 50 per level.
        mCacuCapacity = mCapacity / 100;
        mThermalDfsThreadPool = ThermalDfsThreadPool.getThermalDfsThreadPoolInstance();
        mScheduledExecutorService = mThermalDfsThreadPool.getScheduledExecutorService();
        mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        if (DEBUG) {
            Log.d(TAG, "get capacity is " + mCapacity);
        }
    }

    /**
     * Locks on the class, so concurrent first calls still build one instance.
     */
    public static synchronized CollectionData getCollectionDataInstance() {
        if (mCollectionDataInstance == null) {
            mCollectionDataInstance = new CollectionData();
        }
        return mCollectionDataInstance;
    }

    public void ambientTempSendEvent(String time) {
        MiEvent event = new MiEvent(ReportEventNum.AmbitionTempReportNum.getDataNum());
        event.addStr("time", time);
        event.addInt("ambitiom", mAmbientTemp);
        MiSight.sendEvent(event);
        // Overwrites the previous ambient entry in the dump map.
        setDumpMap(ReportEventNum.AmbitionTempReportNum.getDataNum() + "",
                "time: " + time + " ambition: " + mAmbientTemp);
    }

    public void auxiliaryInfoSendEvent() {
        MiEvent event = new MiEvent(ReportEventNum.AuxiliaryInformationNum.getDataNum());
        String hotplugDatas = "";
        // HashMap order is unspecified, so hotplug pairs can appear in any order.
        for (Map.Entry<String, Integer> entry : mHotPlugDataMap.entrySet()) {
            hotplugDatas = hotplugDatas + entry.getKey() + ":" + entry.getValue() + " ";
        }
        event.addStr("hotplug", hotplugDatas);
        event.addInt("gpu", mGpu);
        MiSight.sendEvent(event);
        setDumpMap(ReportEventNum.AuxiliaryInformationNum.getDataNum() + "",
                printAuxiliaryInfo());
    }

    public void boardTempInaccurateSendEvent() {
        MiEvent event = new MiEvent(ReportEventNum.BoardTempInaccurateNum.getDataNum());
        event.addStr("packageName", mPackageName);
        event.addStr("scenarioName", mScenarioName);
        event.addInt("broadTemp", mSceneTemp);
        event.addInt("batteryTemp", mBattery);
        MiSight.sendEvent(event);
        setDumpMap(ReportEventNum.BoardTempInaccurateNum.getDataNum() + "",
                " sceneTemp:" + mSceneTemp + " battery:" + mBattery);
    }

    public void boardTempReportSendEvent(String time, int temp) {
        MiEvent event = new MiEvent(ReportEventNum.BoardTempReport.getDataNum());
        event.addStr("time", time);
        event.addInt("broadTemp", temp);
        event.addStr("packageName", mPackageName);
        event.addStr("scenarioName", mScenarioName);
        MiSight.sendEvent(event);
        setDumpMap(ReportEventNum.BoardTempReport.getDataNum() + "",
                "time:" + time + " temp:" + temp + " packageName:" + mPackageName
                        + " scenarioName:" + mScenarioName);
    }

    public synchronized void clearModem() {
        // -1 is the cleared value that reports and dump text show until setModem stores a reading.
        mModem = -1;
    }

    public void clearTemperatureList() {
        // Skips taking the lock when there is nothing to clear.
        if (mTemperatureList.size() > 0) {
            synchronized (mTemperatureList) {
                mTemperatureList.clear();
            }
        }
    }

    public synchronized void clearWifi() {
        mWifi = -1;
    }

    /**
     * Derives a scene name from mSconfig. In the digit form the last two digits pick the scene, 50
     * or more adds "pre-", and the hundreds part may add "unfold-". Example: "351" gives
     * configTemp 51, so "pre-" and 1; unfoldTemp 3 adds "unfold-"; 351 < 400 looks up 1, giving
     * "pre-unfold-huanji".
     */
    public synchronized String convertScenarioName() {
        // Runs before the name is reset, so the old name is handed on while mSceneStartTimeStamp
        // still holds that scene's start time.
        setPreScenarioName(mScenarioName);
        mScenarioName = "normal";
        mSceneNamePrefix = "";
        int sconfigInt = mCheckUtils.transToInteger(TAG, mSconfig);
        if (isOdmXml) {
            if (mScenarioMap.containsKey(sconfigInt)) {
                mScenarioName = mScenarioMap.get(sconfigInt);
            }
        } else {
            int configTemp = sconfigInt % 100;
            int unfoldTemp = sconfigInt / 100;
            if (configTemp >= 50) {
                mSceneNamePrefix = mSceneNamePrefix + "pre-";
                configTemp = configTemp - 50;
            }
            if (mUnfoldList.contains(unfoldTemp)) {
                mSceneNamePrefix = mSceneNamePrefix + "unfold-";
            }
            if (DEBUG) {
                Log.d(TAG, "get configTemp and unfoldTemp is " + configTemp + " " + unfoldTemp);
            }
            // Below 400 the map is used; 401 gives "hp-game" and 702 gives "comp". A 700+ config
            // with last digits above 2 keeps "normal" plus any prefix.
            if (sconfigInt < 400) {
                if (mScenarioMap.containsKey(configTemp)) {
                    mScenarioName = mScenarioMap.get(configTemp);
                }
            } else if (sconfigInt < 700) {
                if (configTemp == 1) {
                    mScenarioName = "hp-game";
                } else {
                    mScenarioName = "hp-normal";
                }
            } else {
                if (configTemp == 0) {
                    mScenarioName = "cgame";
                } else if (configTemp == 1) {
                    mScenarioName = "cclassvideo";
                } else if (configTemp == 2) {
                    mScenarioName = "comp";
                }
            }
            mScenarioName = mSceneNamePrefix + mScenarioName;
        }
        // Marks the start of the new scene for the next setPreScenarioName call.
        mSceneStartTimeStamp = System.currentTimeMillis();
        Log.d(TAG, "get scenarioname is " + mScenarioName);

        return mScenarioName;
    }

    public void dump(PrintWriter writer) {
        writer.println("<<< DFS >>>");
        CheckUtils utils = CheckUtils.getCheckUtilsInstance();
        // Refreshes the NTC and device entry so each dump shows current values next to the stored
        // event texts.
        setDumpMap("device Ntc", utils.printNtcAndDevice());
        if (mDumpMap != null) {
            for (Map.Entry<String, String> entry : mDumpMap.entrySet()) {
                writer.print(entry.getKey());
                writer.print(":");
                writer.println(entry.getValue() + " ");
            }
            writer.println();
            writer.flush();

        }
    }

    public synchronized int getAmbientTemp() {
        return mAmbientTemp;
    }

    public synchronized int getBattery() {
        return mBattery;
    }

    /**
     * Returns -1 if the setting is missing, 0 when the stored screen flag is off, otherwise the
     * system brightness setting.
     */
    public int getBrightness() {
        mBrightness = -1;
        try {
            if (isScreenOn()) {
                mBrightness =
                        Settings.System.getInt(
                                PowerKeeperApplication.getContext().getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS);
            } else {
                mBrightness = 0;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Settings.SettingNotFoundException in get SCREEN_BRIGHTNESS");
        }
        return mBrightness;
    }

    public String getCpu() {
        return mCpu;
    }

    /**
     * Reads the current_now node on each call; a non-numeric value returns 0 and leaves mCurrent
     * unchanged.
     */
    public int getCurrent() {
        int current;
        synchronized (this) {
            try {
                current = mCurrent = Integer.parseInt(FileUtil.getFileString(CURRENT_NOW_PATH));
            } catch (NumberFormatException e) {
                Log.e(TAG, "can not get current");
                return 0;
            }
        }
        return current;
    }

    public int getGpu() {
        return mGpu;
    }

    public Map<String, Integer> getHotPlugDataMap() {
        return mHotPlugDataMap;
    }

    /**
     * Lazily creates the one inner check object bound to this instance.
     */
    public synchronized CollectionDataFunction getInCollectionDataFunctionInstance() {
        if (mCollectionDataFunctionInstance == null) {
            mCollectionDataFunctionInstance = new CollectionDataFunction();
        }
        return mCollectionDataFunctionInstance;
    }

    public synchronized int getLastSceneTemp() {
        return mLastSceneTemp;
    }

    public synchronized int getModem() {
        return mModem;
    }

    /**
     * Returns null rather than an empty map, so callers must check for null before iterating.
     */
    public Map<String, Integer> getNtcDataMap() {
        if (mNtcDataMap != null && mNtcDataMap.size() > 0) {
            return mNtcDataMap;
        } else {
            return null;
        }

    }

    public synchronized String getPackageName() {
        return mPackageName;
    }

    public synchronized String getScenarioName() {
        return mScenarioName;
    }

    public synchronized int getSceneTemp() {
        return mSceneTemp;
    }

    public String getSconfig() {
        return mSconfig;
    }

    public int getTempState() {
        return mTempState;
    }

    public Map<Long, Integer> getTemperatureList() {
        return mTemperatureList;
    }

    public synchronized int getWifi() {
        return mWifi;
    }

    public void highTempDataColltSendEvent() {
        MiEvent event = new MiEvent(ReportEventNum.HighTempDataColltNum.getDataNum());
        event.addStr("packageName", mPackageName);
        event.addStr("scenarioName", mScenarioName);
        event.addInt("broadTemp", mSceneTemp);
        event.addInt("ambientTemp", mAmbientTemp);
        event.addInt("startTemp", mLastSceneTemp);
        event.addInt("modem", mModem);
        event.addInt("wifi", mWifi);
        event.addInt("tempState", mTempState);
        event.addInt("gpu", mGpu);
        // Reads the brightness live at send time, not a stored value.
        event.addInt("brightness", getBrightness());
        event.addStr("cpu", mCpu);
        String datas = "battery:" + mBattery + " ";
        // Puts the battery value first, then every NTC name and value, into one space-separated
        // string.
        for (Map.Entry<String, Integer> entry : mNtcDataMap.entrySet()) {
            datas = datas + entry.getKey() + ":" + entry.getValue() + " ";
        }
        event.addStr("ntc", datas);
        event.addStr("current", printCurrentToString());
        MiSight.sendEvent(event);
        setDumpMap(ReportEventNum.HighTempDataColltNum.getDataNum() + "",
                printToString());
    }

    public synchronized boolean isScreenOn() {
        return mScreenOn;
    }

    /**
     * Sends the scene's starting temperature next to the current board temperature for the same
     * package and scene.
     */
    public void lastBoardTempHighReportSendEvent() {
        MiEvent event = new MiEvent(ReportEventNum.LastBoardTempReport.getDataNum());
        event.addStr("packageName", mPackageName);
        event.addStr("scenarioName", mScenarioName);
        event.addInt("startTemp", mLastSceneTemp);
        event.addInt("broadTemp", mSceneTemp);
        MiSight.sendEvent(event);
        setDumpMap(ReportEventNum.LastBoardTempReport.getDataNum() + "",
                "startTemp:" + mLastSceneTemp + " packageName:" + mPackageName
                        + " scenarioName:" + mScenarioName);
    }

    public void ntcAbnormaSendEvent(String[] temps) {
        MiEvent event = new MiEvent(ReportEventNum.NtcAbnormalNum.getDataNum());
        event.addStrArray("ntcDatas", temps);
        MiSight.sendEvent(event);
        // Joins the readings with semicolons for the dump text; the event itself carries them as a
        // string array.
        setDumpMap(ReportEventNum.NtcAbnormalNum.getDataNum() + "", "ntcDatas:" + String.join(";", temps));
    }

    public String printAuxiliaryInfo() {
        String hotplugDatas = "";
        for (Map.Entry<String, Integer> entry : mHotPlugDataMap.entrySet()) {
            hotplugDatas = hotplugDatas + entry.getKey() + ":" + entry.getValue() + " ";
        }
        hotplugDatas = hotplugDatas + "gpu:" + mGpu;
        return hotplugDatas;
    }

    public String printCurrentToString() {
        String currents = "";
        // A value equal to the last entry gets no trailing ";"; for example "a", "b", "c" gives
        // "a;b;c".
        for (String string : mCurrentList) {
            if (!string.equals(mCurrentList.get(mCurrentList.size() - 1))) {
                currents = currents + string + ";";
            } else {
                currents = currents + string;
            }
        }
        return currents;
    }

    public String printToString() {
        // Carries the same fields as the high-temperature event, except that ambient temperature
        // is written as the literal text null.
        String string = "packageName:" + mPackageName + " scenarioName:" + mScenarioName
                + " boardTemp:" + mSceneTemp + " ambientTemp:null StartTemp:" + mLastSceneTemp
                + " modem:" + mModem + " wifi:" + mWifi + " tempState:" + mTempState
                + " cpu:" + mCpu + " gpu:" + mGpu + " brightness:" + getBrightness()
                + " battery:" + mBattery + " ";
        for (Map.Entry<String, Integer> entry : mNtcDataMap.entrySet()) {
            string = string + entry.getKey() + ":" + entry.getValue() + " ";
        }
        string = string + "current:" + printCurrentToString();
        return string;
    }

    public synchronized void putCurrentList(String string) {
        // Example: with three entries held, a fourth call removes the oldest, so the list keeps
        // the three newest.
        if (mCurrentList.size() >= CURRENT_LIST_SIZE) {
            String delet = mCurrentList.remove(0);
            if (DEBUG) {
                Log.d(TAG, "delet " + delet);
            }
        }
        mCurrentList.add(string);
        if (DEBUG) {
            Log.d(TAG, "add " + string + " the first is " + mCurrentList.get(0));
        }
    }

    public void putScenarioMap(int key, String value) {
        synchronized (mScenarioMap) {
            mScenarioMap.put(key, value);
        }
    }

    public void putTemperatureList(Long key, int temp) {
        if (mTemperatureList != null) {
            synchronized (mTemperatureList) {
                // Keeps only the first sample per timestamp and drops any value at or below
                // mCheckUtils.mTransError.
                if (!mTemperatureList.containsKey(key) && temp > mCheckUtils.mTransError) {
                    mTemperatureList.put(key, temp);
                }

            }
        }
    }

    public void registerBatteryChange() {
        // Creates the callback once, so later registrations pass the same object that
        // stopCollectionData unregisters.
        if (mBatteryChangedCallback == null) {
            mBatteryChangedCallback =
                    new PowerKeeperInterface.BatteryChangedCallback(
                            ThermalStateObserver.getThermalStateObserverInstance().getObservehandler(),
                            mBatteryStatusReceiver);
        }
        PowerKeeperManager.getInstance().registerBatteryChangedListener(mBatteryChangedCallback);
    }

    public synchronized void setAmbientTemp(int temp) {
        // Sends an event only on a change, so repeated equal readings produce neither a report nor
        // a dump entry.
        if(mAmbientTemp == temp){
            Log.d(TAG, "ambienttemp is not change");
            return;
        }
        mAmbientTemp = temp;
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        ambientTempSendEvent(mSimpleDateFormat.format(date));
        Log.d(TAG, "set ambition temp is " + temp);
    }

    public synchronized void setBattery(int Battery) {
        // Values below 100 are scaled by 1000, so 35 becomes 35000 while 35000 is kept as is.
        if(Battery < 100){
            mBattery = Battery * 1000;
        } else {
            mBattery = Battery;
        }
    }

    /**
     * Builds "policyN:maxfreq " pairs from each cpufreq subdirectory whose name contains policy;
     * listFiles order is unspecified, so the pairs may appear in any order.
     */
    public synchronized void setCpu() {
        String freqs = "";
        File headDir = new File(CPUFREQHEADPATH);
        String fname = "";
        // When the cpufreq directory is missing, mCpu keeps its previous value.
        if (!headDir.exists()) {
            Log.e(TAG, "cpu freq head is not exists");
        } else {
            for (File file : headDir.listFiles()) {
                if (file.isDirectory() && file.getName().contains("policy")) {
                    fname = file.getName();
                    String fileString = FileUtil.getFileString(CPUFREQHEADPATH + File.separator + fname + File.separator + "scaling_max_freq");
                    freqs += fname + ":" + fileString + " ";
                }
            }
            mCpu = freqs;
        }
    }

    public synchronized void setCurrent(int current) {
        mCurrent = current;
    }

    public void setDumpMap(String name, String data) {
        if (mDumpMap != null) {
            synchronized (mDumpMap) {
                mDumpMap.put(name, data);
            }
        }

    }

    /**
     * Returns true only when the frequency changed, so callers can act on changes alone.
     */
    public boolean setGpu(int freq) {
        synchronized (this) {
            if (mGpu == freq) {
                return false;
            } else {
                mGpu = freq;
            }
        }
        return true;
    }

    public boolean setHotPlugDataMap(String name, int value) {
        // Ignores names without hotplug and returns true only for a new name or a changed value.
        if (name.contains("hotplug")) {
            if (!mHotPlugDataMap.containsKey(name) || value != mHotPlugDataMap.get(name)) {
                synchronized (mHotPlugDataMap) {
                    mHotPlugDataMap.put(name, value);
                }
                return true;
            }
        }
        return false;
    }

    public synchronized void setIsOdmXml(boolean hasXml) {
        isOdmXml = hasXml;
    }

    public synchronized void setLastSceneTemp(int temp) {
        mLastSceneTemp = temp;
    }

    public synchronized void setModem(int modem) {
        mModem = modem;
    }

    public synchronized void setPackageName(ForegroundInfo foregroundInfo) {
        String foregroundPackageName = foregroundInfo.mForegroundPackageName;
        if (!TextUtils.isEmpty(foregroundPackageName)) {
            mPackageName = foregroundPackageName;
            if (DEBUG) {
                Log.d(TAG, "get package is " + mPackageName);
            }
        }
    }

    public synchronized void setPreScenarioName(String name) {
        // Acts only on a scene change; leaving an evaluation or arvr scene passes that scene's
        // start time and current board temperature to EvaluationJudge.
        if (!mPreScenarioName.equals(name)) {
            mPreScenarioName = name;
            if (mPreScenarioName.contains("evaluation") || mPreScenarioName.contains("arvr")) {
                mEvaluationJudge.setIsNolimit(mSceneStartTimeStamp, getSceneTemp());
            }
        }
    }

    public synchronized void setSceneTemp(int temp) {
        mSceneTemp = temp;
    }

    public void setSconfig(String sconfig) {
        mSconfig = sconfig;
    }

    public synchronized void setScreenOn(boolean screenOn) {
        mScreenOn = screenOn;
    }

    /**
     * Stores the value from the temp_state node, or -1 when it cannot be parsed.
     */
    public synchronized void setTempState() {
        int temp;
        try {
            temp = Integer.parseInt(FileUtil.getFileString(TEMPSTATEPATH));
        } catch (NumberFormatException e) {
            temp = -1;
            Log.e(TAG, "can not get tempstate " + e);
        }
        mTempState = temp;
    }

    public synchronized void setWifi(int wifi) {
        mWifi = wifi;
    }

    /**
     * Creates the averager on first use; starting an averager that is already running does
     * nothing.
     */
    public synchronized void startGetAverageTemp() {
        if (mGetAverageTemp == null) {
            mGetAverageTemp = new GetAverageTemp();
        }
        mGetAverageTemp.startCaculAverageTemp();
    }

    public void stopCollectionData() {
        PowerKeeperManager.getInstance().unregisterBatteryChangedListener(mBatteryChangedCallback);
        if (mGetAverageTemp != null) {
            mGetAverageTemp.stopCaculAverageTemp();
        }
        // Clears the baseline so the next battery change after a restart only records a level.
        mLastBatteryLevel = 0;

    }

    public void updateNtcDataMap(String name, int ntcTemp) {
        if (mNtcDataMap != null) {
            synchronized (mNtcDataMap) {
                mNtcDataMap.put(name, ntcTemp);
            }
        }
    }

    public class CollectionDataFunction implements ThermalDfsInterface.dfsCheck {

        /**
         * -1 so that the first run of runnableReport brings it to 0.
         */
        int retryCount = -1;
        Runnable runnableReport = new Runnable() {
            @Override
            public void run() {
                retryCount++;
                Log.d(TAG, "callback count is " + mCheckHightTemp.getCallbackCount() + " retry count is " + retryCount);
                if (retryCount <= 3) {
                    if (mCheckHightTemp.getCallbackCount() <= 0) {
                        if (mCheckHightTemp.getAllowReportHighTemp()) {
                            if (!(mEvaluationJudge.isInNolimitInflunce())) {
                                highTempDataColltSendEvent();
                                Log.d(TAG, printToString());
                            }
                        } else {
                            Log.d(TAG, "allow report hight is false not report");
                        }
                    } else if (mCheckHightTemp.getCallbackCount() > 0) {
                        Log.d(TAG, " wait 1s");
                        mScheduledExecutorService.schedule(runnableReport, 1, TimeUnit.SECONDS);
                    }
                }
            }
        };

        private CollectionDataFunction() {
        }

        @Override
        public boolean checkTarget() {
            if (DEBUG) Log.d(TAG, "collection");
            // Resets the retry budget so each check gets its own attempts.
            retryCount = -1;
            // Temp state and CPU frequencies are refreshed before the report is scheduled, so the
            // report carries current values.
            setTempState();
            setCpu();
            mCheckHightTemp.finshCallback(TAG);
            mScheduledExecutorService.schedule(runnableReport, 0, TimeUnit.SECONDS);
            return true;
        }
    }

    private class GetAverageTemp {
        private boolean startAverageTemp = false;
        private Date date;
        private String time = "";
        private ScheduledFuture<?> mFuture;

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                caculAverageTemp();
            }
        };

        /**
         * Averages samples stamped in the last 600000 ms (ten minutes) up to but not including
         * now. Example: 40000, 41000 and 42000 average to 41000, reported as an int after
         * truncation; with no samples, 0 is reported. The list is then emptied.
         */
        public float caculAverageTemp() {
            int count = 0;
            long currentTimeMillis = System.currentTimeMillis();
            date = new Date(currentTimeMillis);
            time = mSimpleDateFormat.format(date);
            long allowBeginTimeStamp = currentTimeMillis - 600000;
            float averTotalTemp = 0;
            float averTemp = 0;

            for (Map.Entry<Long, Integer> entry : mTemperatureList.entrySet()) {
                long timeStamp = entry.getKey();
                if (timeStamp >= allowBeginTimeStamp && timeStamp < currentTimeMillis) {
                    averTotalTemp += entry.getValue();
                    count++;
                }
            }
            if (count > 0) {
                averTemp = averTotalTemp / count;
            }
            clearTemperatureList();
            // Locks the averager, the same monitor as start and stop, so a stop that clears the
            // flag prevents this run from scheduling another.
            synchronized (this) {
                if (startAverageTemp) {
                    mFuture = mScheduledExecutorService.schedule(runnable, 600000, TimeUnit.MILLISECONDS);
                }
            }
            if (mSimpleDateFormat != null && DEBUG) {
                Log.d(TAG, time + " cacult get temp is " + averTemp + " after clear list size is " + mTemperatureList.size());
            }
            boardTempReportSendEvent(time, (int) averTemp);
            return averTemp;
        }

        public synchronized void startCaculAverageTemp() {
            // A second start would schedule a duplicate run.
            if (startAverageTemp) {
                return;
            }
            mFuture = mScheduledExecutorService.schedule(runnable, 600000, TimeUnit.MILLISECONDS);
            startAverageTemp = true;

        }

        /**
         * Clears the flag and the samples, and cancels the scheduled run.
         */
        public synchronized void stopCaculAverageTemp() {
            // Does nothing except log when averaging is already stopped.
            if (startAverageTemp) {
                startAverageTemp = false;
                if (mFuture != null) {
                    // Passing false lets a run that is in progress finish; it will not reschedule
                    // because the flag is already cleared.
                    mFuture.cancel(false);
                    mFuture = null;
                }
                clearTemperatureList();
            } else {
                Log.i(TAG, "cacul average temp already stop");
            }
        }
    }

}
