/*
 * A Handler singleton that writes debug values into kernel debug nodes and keeps them in step with
 * cloud config, sleep state and a test package's presence. Config reloads arrive as
 * MSG_LABEL_CONTENT_UPDATE messages (queued by the constructor, the cloud change callback and
 * quickDebug), and handleMessage parses them on the handler's looper into the label maps before
 * re-evaluating the node. Sleep-state and package add/remove events from EventsAggregator also
 * arrive as messages and update mCurSleepModeState and mMiTestPkgInstalled. updateNodeState
 * combines those flags with mGpioRegDebug to reset RAM_DUMP_PATH or OR in the regulator index, and
 * every node write goes through setLabelValue under mLock.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.LocalLog;
import android.util.Log;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes debug values to power debug nodes.
 *
 * Values come from the cloud config, from the "debug.power.labelsetting" property
 * (quick debug, triggered through dump with "-labelsetting_quick_debug"), and from
 * secret codes. The gpio regulator node is only enabled on supported devices while
 * the test package is installed and the device is in sleep mode.
 * Changes are recorded in a LocalLog and printed by dump.
 */
public class DebugLabelSetting extends Handler {

    private static final String TAG = "DebugLabelSetting ";
    /**
     * Read once when the instance is built; it only decides whether messages are echoed to logcat,
     * while writeLocalLog records them in the LocalLog either way.
     */
    private final boolean DBG_DEBUG_CONTROL = Log.isLoggable("power.labelsetting", Log.DEBUG);
    /**
     * setLabelValue branches on these modes, and a MSG_LABEL_CONTENT_UPDATE arg1 of
     * DEFAULT_CTRL_MODE means the payload is a "key=value" string rather than JSON.
     */
    private final int RESET_CTRL_MODE = 0;
    private final int DEFAULT_CTRL_MODE = 1;
    private final int CLOUD_DIRECT_CTRL_MODE = 2;
    private final int SECRET_CODE_CTRL_MODE = 3;

    private static final String CLOUD_LABEL_CONTENT = "label_content";
    private static final String CLOUD_LABEL_SECRET_CODE_CTRL = "label_content_secret_code";
    private static final String CLOUD_GPIO_REGULATOR_DEBUG = "gpio_regulator_debug";
    private static final String CLOUD_RAMDUMP_DEBUG = "ramdump_debug";

    /**
     * Package whose presence gates regulator debug: it is checked once at construction and then
     * tracked through package add/remove events.
     */
    private static final String MI_TEST_PKG = "com.jtom.userprobation";

    // max value length accepted from label_content
    private final int CLOUD_DIRECT_VALUE_MAX_LENGTH = 24;

    // max value length accepted from label_content_secret_code, parsed as binary
    private final int SECRET_CODE_VALUE_MAX_LENGTH = 7;

    // secret code index enabling debug ramdump
    private final int RAM_DUMP_SECRET_CODE_INDEX = 1;

    // sleep debug index for the gpio_a regulator
    private final int GPIO_A_REGULATOR_CODE_LOW_INDEX = 3;

    /**
     * The one node this class writes for reset, the regulator index and the ramdump secret code;
     * it is also the only key parseConfigStr reacts to in secret-code config.
     */
    private static final String RAM_DUMP_PATH = "/sys/class/power_debug/debug_suspend";

    /**
     * Values of Message.what; the sleep-state message from EventsAggregator is matched in
     * handleMessage's default branch instead of by a constant here.
     */
    private static final int MSG_LABEL_CONTENT_UPDATE = 0;
    private static final int MSG_PKG_EXISTENT_CHANGED = 2;

    /**
     * Assigned only by init, so getInstance and isDebugSecretCodeEnable see null until init has
     * run with the feature on.
     */
    private static DebugLabelSetting sInstance;

    private Context mContext;
    private LocalLog mLocalLog = new LocalLog(32);

    // the content parsed from config string
    private ArrayMap<String, String> mLabelContent = new ArrayMap<String, String>();

    /**
     * Static, but init's null check means only one instance is ever constructed to fill it.
     */
    private static ArrayMap<String, String> mLabelSecretCodeCtrl = new ArrayMap<String, String>();

    /**
     * Filled only while parsing secret-code config, and cleared at the start of every config
     * reload.
     */
    private ArrayMap<String, Boolean> mSecretCodeHostEnableList = new ArrayMap<String, Boolean>();

    private boolean mIsDebugRamdumpShow = false;

    /**
     * Becomes true only for a sleep-on event whose reason is null; see notifySleepModeStateChange.
     */
    private boolean mCurSleepModeState = false;
    private boolean mMiTestPkgInstalled = false;
    private boolean mIsSupportRamdumpDevice = false;
    private boolean mIsSupportGRDevice = false;

    private CloudObserver mCloudObserver;

    /**
     * Both default to true and are reset to true whenever a JSON config omits their keys; the
     * "key=value" quick-debug format leaves them unchanged.
     */
    private boolean mGpioRegDebug = true;
    private boolean mRamDumpDebug = true;

    /**
     * Last value written to RAM_DUMP_PATH in DEFAULT or RESET mode, or -1 when none has been
     * written; setLabelValue uses it to skip repeated writes and as the base for OR-ing bits.
     */
    private int mCurrentIndex = -1;

    private final Object mLock = new Object();

    /**
     * Matched exactly against Build.DEVICE by isSupportDevice.
     */
    private static String[] mRamDumpSupportDevice = { "haotian", "dada" };
    private static String[] mGpioRegSupportDevice = { "haotian", "dada" };

    /**
     * The cloud callback is registered first so a change that lands during setup still queues a
     * reload. The initial load is queued last, so it runs on the looper only after the constructor
     * has set the support and package flags.
     */
    private DebugLabelSetting(Context context, Looper looper) {
        super(looper);
        mContext = context;
        mCloudObserver = CloudObserver.getInstance();
        registerCloudObserver();

        // get device supporting state
        mIsSupportRamdumpDevice = isSupportDevice(mRamDumpSupportDevice);
        mIsSupportGRDevice = isSupportDevice(mGpioRegSupportDevice);
        if (mIsSupportGRDevice) {
            mCurrentIndex = -1;
            // Because mCurrentIndex is -1 here, the reset is never treated as a repeat: "0x0" is
            // written and mCurrentIndex becomes 0.
            setLabelValue(RESET_CTRL_MODE, 0, RAM_DUMP_PATH);
            EventsAggregator.getInstance(mContext).registerSleepStateListener(this);
            EventsAggregator.getInstance(mContext).registerForPkgExistentState(this,
                    MSG_PKG_EXISTENT_CHANGED);
        }
        mMiTestPkgInstalled = isMiTestAppInstalled();
        // load the config from cloud
        this.sendMessage(obtainMessage(MSG_LABEL_CONTENT_UPDATE, -1, -1,
                null));
    }

    public static DebugLabelSetting getInstance() {
        return sInstance;
    }

    /**
     * Synchronized so that concurrent callers cannot build two instances. It returns null while
     * the feature is off, and a later call made after the feature is turned on still creates the
     * instance.
     */
    public static synchronized DebugLabelSetting init(Context context, Looper looper) {
        if (isFeatureOn()) {
            if (sInstance == null) {
                sInstance = new DebugLabelSetting(context, looper);
            }
            return sInstance;
        }
        return null;
    }

    /**
     * The result depends only on the instance existing, the test package being installed and the
     * device being in the ramdump list; when all three hold, the cloud ramdump_debug flag is
     * returned.
     */
    public static boolean isDebugSecretCodeEnable(String str) {
        if (sInstance != null) {
            if (sInstance.mSecretCodeHostEnableList != null) {
                if (sInstance.mMiTestPkgInstalled && sInstance
                        .isSupportDevice(mRamDumpSupportDevice)) {
                    return sInstance.mRamDumpDebug;
                }
            }
        }
        return false;
    }

    /**
     * Non-debuggable builds always report on; on debuggable builds the property defaults to true,
     * so only an explicit false turns the feature off.
     */
    public static boolean isFeatureOn() {
        return !Build.IS_DEBUGGABLE ||
                SystemProperties.getBoolean("debug.power.labelsetting.enable", true);
    }

    private boolean isMiTestAppInstalled() {
        ArraySet<String> thirdPkgs = PowerKeeperPackageManager.getInstalledThirdPartApps();
        if (thirdPkgs != null && thirdPkgs.contains(MI_TEST_PKG)) {
            return true;
        }
        return false;
    }

    /**
     * Always false on international builds, whatever the device.
     */
    private boolean isSupportDevice(String[] device) {
        if (device != null && !miui.os.Build.IS_INTERNATIONAL_BUILD) {
            for (String testDevice : device) {
                if (Build.DEVICE.equals(testDevice)) {
                    return true;
                }
            }
        }
        return false;
    }

    // GPIO Regulator debug is enabled or disabled separately by cloud
    private void notifyCloudConfigChange(int ConfigType) {
        // parseNodeConfigFromCloud always passes SECRET_CODE_CTRL_MODE, so every completed reload
        // re-evaluates the node.
        if (SECRET_CODE_CTRL_MODE == ConfigType) {
            writeLocalLog("gpio cloud update, mGpioRegDebug = " + mGpioRegDebug);
            updateNodeState();
        }
    }

    private void notifySleepModeStateChange(boolean state, String reason) {
        writeLocalLog("sleepMode change, state = " + state + ", reason = " + reason + ", curSleepModeState = " + mCurSleepModeState);
        boolean previousState = mCurSleepModeState;

        // A true state with a non-null reason leaves the flag as it was. For example, (true, "x")
        // while awake keeps it false and writes nothing; (true, null) sets it true and triggers
        // updateNodeState.
        if (state && reason == null) {
            mCurSleepModeState = true;
        } else if (!state) {
            mCurSleepModeState = false;
        }
        if(mCurSleepModeState != previousState) {
            updateNodeState();
        }
    }

    private void onPkgExistentChanged(EventsAggregator.EventResult result) {
        // Flag 0 is a removal and flag 1 an install. Only a removal updates the node right away
        // (which resets it); after an install the node changes at the next sleep transition or
        // config reload.
        if (result.mFlag == 0
                && MI_TEST_PKG.equals(result.mObj)) {
            writeLocalLog("remove mi test pkg");
            mMiTestPkgInstalled = false;
            updateNodeState();
        } else if (result.mFlag == 1
                && MI_TEST_PKG.equals(result.mObj)) {
            mMiTestPkgInstalled = true;
        }
    }

    /**
     * Parses comma-separated "key:value" pairs into a new map. Pairs with an empty side or more
     * than one colon are skipped, and values longer than maxValue are dropped.
     */
    private ArrayMap<String, String> parseConfigStr(String strContent, int maxValue) {
        ArrayMap<String, String> arrayMap = new ArrayMap<>();

        if (strContent == null || strContent.isEmpty()) {
            if (DBG_DEBUG_CONTROL) {
                Log.d(TAG, "parseConfigStr is empty");
            }
            return arrayMap;
        }

        String splitStr[] = strContent.split(",");
        if (splitStr == null || splitStr.length == 0) {
            return arrayMap;
        }

        try {
            for (int i = 0; i < splitStr.length; i++) {
                // With maxValue 24, "a:1,b::c,d:" keeps only a=1; "b::c" splits into three parts
                // and "d:" into one, so both are skipped.
                String [] split = splitStr[i].split(":");
                if (split != null && split.length == 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    if (split[1].length() > maxValue) {
                        continue;
                    }
                    String key = split[0];
                    String value = split[1];
                    arrayMap.put(key, value);
                    // secret code config: enable the ramdump secret code when its bit is set
                    if (maxValue == SECRET_CODE_VALUE_MAX_LENGTH) {
                        // The value is stored before it is parsed as binary, so a non-binary value
                        // stays in the map, but the NumberFormatException ends the loop and the
                        // later pairs are lost. For example, "101" gives 5, whose low bit is set,
                        // so secret code "853201" is marked enabled.
                        int val = Integer.parseInt(value, 2);
                        if (RAM_DUMP_PATH.equals(key)) {
                            if ((val & (1)) == 1) {
                                mSecretCodeHostEnableList.put("853201", true);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseConfigStr error string to int error " + e);
        }
        return arrayMap;
    }

    /**
     * All three maps are cleared first, so an early return on bad JSON or a malformed "key=value"
     * string leaves them empty and skips the node re-evaluation at the end.
     */
    private void parseNodeConfigFromCloud(int flag, String strContent) {
        // clear old config
        mLabelContent.clear();
        mLabelSecretCodeCtrl.clear();
        mSecretCodeHostEnableList.clear();
        // get cloud config
        String  directContent = null;
        String  secretCodeContent = null;

        // A null payload reads the stored cloud config, and its fields are used only when the
        // observer reports that config as valid.
        if (strContent == null) {
            JSONObject jsonObj = mCloudObserver.getJsonConfig(CloudConfigKeys.DEBUG_LABEL_SETTING);
            if (mCloudObserver.isConfigValid(CloudConfigKeys.DEBUG_LABEL_SETTING) && jsonObj != null) {
                directContent = jsonObj.optString(CLOUD_LABEL_CONTENT, null);
                secretCodeContent = jsonObj.optString(CLOUD_LABEL_SECRET_CODE_CTRL, null);
                mGpioRegDebug = jsonObj.optBoolean(CLOUD_GPIO_REGULATOR_DEBUG, true);
                mRamDumpDebug = jsonObj.optBoolean(CLOUD_RAMDUMP_DEBUG, true);
            }
        } else {
            try {
                if (flag != DEFAULT_CTRL_MODE) {
                    final JSONObject jsonObj = new JSONObject(strContent);
                    directContent = jsonObj.optString(CLOUD_LABEL_CONTENT, null);
                    secretCodeContent = jsonObj.optString(CLOUD_LABEL_SECRET_CODE_CTRL, null);
                    mGpioRegDebug = jsonObj.optBoolean(CLOUD_GPIO_REGULATOR_DEBUG, true);
                    mRamDumpDebug = jsonObj.optBoolean(CLOUD_RAMDUMP_DEBUG, true);
                } else {
                    // The quick-debug form needs exactly one '='; for example,
                    // "label_content=path:1" fills directContent, while a key that matches neither
                    // name leaves both contents null.
                    String [] split = strContent.split("=");
                    if (split == null || split.length != 2) {
                        return;
                    }
                    if (CLOUD_LABEL_CONTENT.equals(split[0])) {
                        directContent = split[1];
                    } else if (CLOUD_LABEL_SECRET_CODE_CTRL.equals(split[0])) {
                        secretCodeContent = split[1];
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "parse json config failed" + e);
                return;
            }
        }

        // parse node content
        if (directContent != null && !directContent.isEmpty()) {
            // mLabelContent is replaced only when direct content is present; otherwise it stays as
            // the map cleared above.
            mLabelContent = parseConfigStr(directContent, CLOUD_DIRECT_VALUE_MAX_LENGTH);
            int lableContentSize = 0;
            if (mLabelContent != null) {
                lableContentSize = mLabelContent.size();
            }
        }

        if (secretCodeContent != null && !secretCodeContent.isEmpty()) {
            mLabelSecretCodeCtrl = parseConfigStr(secretCodeContent, SECRET_CODE_VALUE_MAX_LENGTH);
        }

        notifyCloudConfigChange(SECRET_CODE_CTRL_MODE);
    }

    /**
     * Runs only on debuggable builds. It queues the property value with DEFAULT_CTRL_MODE, so it
     * is parsed as "key=value" text instead of JSON.
     */
    private void quickDebug() {
        if (Build.IS_DEBUGGABLE) {
            String prop = SystemProperties.get("debug.power.labelsetting", "");
            if (prop != null && !prop.isEmpty()) {
                writeLocalLog("quickDebugConfig: " + prop);
                this.sendMessage(obtainMessage(MSG_LABEL_CONTENT_UPDATE, DEFAULT_CTRL_MODE, -1,
                        prop));
            }
        }
    }

    private void registerCloudObserver() {

        // The callback notifies the two controllers and queues MSG_LABEL_CONTENT_UPDATE so this
        // class reloads its config.
        mCloudObserver.registerCallback(CloudConfigKeys.DEBUG_LABEL_SETTING, new CloudObserver.CloudChangeCallback() {
            @Override
            public void onChanged(JSONObject newConfig) {
                ExtremeScenarioAwareHandler.notifyCloudUpdate();
                PowerScheduleController.notifyCloudUpdate();
                DebugLabelSetting.this.sendMessage(DebugLabelSetting.this.obtainMessage(
                        MSG_LABEL_CONTENT_UPDATE, -1, -1, null));
            }
        });
    }

    /**
     * Holds mLock for the whole write, and catches and logs any exception so callers never see it.
     */
    private void setLabelValue(int ctrlMode, int secretCodeIndex, String path) {
        synchronized (mLock) {
            writeLocalLog("setLabelValue  ctrlMode = " + ctrlMode + ", secretCodePath = " + path + ", secretCodeIndex = " + secretCodeIndex);
            try {
                // for SECRET_CODE_CTRL_MODE, write the ramdump node for the secret code
                if (ctrlMode == SECRET_CODE_CTRL_MODE && secretCodeIndex != 0) {
                    if (secretCodeIndex == RAM_DUMP_SECRET_CODE_INDEX && RAM_DUMP_PATH.equals(path)) {
                        // Index 1 shifted left by 24 gives 16777216, written as "0x1000000".
                        // mCurrentIndex is not updated here, so a later DEFAULT or RESET write
                        // compares against the older value.
                        int val = secretCodeIndex << 24;
                        writeLocalLog("test setLabelValue val(int) = " + val);
                        String value = "0x" + Integer.toString(val, 16);
                        writeLocalLog("test setLabelValue value(string) = " + value);
                        if (!FileUtil.writeToFile(path, value)) {
                            Log.e(TAG, "write " + path + " error");
                            return;
                        }
                    }
                } else if (ctrlMode == CLOUD_DIRECT_CTRL_MODE) {
                    // for CLOUD_DIRECT_CTRL_MODE, update node content directly
                    if (mLabelContent != null && mLabelContent.size() != 0) {
                        for (int i = 0; i < mLabelContent.size(); i++) {
                            String nodePath = mLabelContent.keyAt(i);
                            String value = mLabelContent.valueAt(i);
                            if (!TextUtils.isEmpty(nodePath) && !TextUtils.isEmpty(value)) {
                                writeLocalLog("write path = " + nodePath + ",  value = " + value);
                                if (!FileUtil.writeToFile(nodePath, value)) {
                                    Log.e(TAG, "write " + nodePath + " error");
                                }
                            }
                        }
                    } else {
                        writeLocalLog("mLabelContent is not valid");
                    }
                } else if (ctrlMode == DEFAULT_CTRL_MODE || ctrlMode == RESET_CTRL_MODE) {
                    // for DEFAULT_CTRL_MODE or RESET_CTRL_MODE, write the index as hex
                    int value = secretCodeIndex;
                    // DEFAULT mode ORs the new index into the last written value, while RESET
                    // writes the index as given. For example, with mCurrentIndex 0 and index 3,
                    // "0x3" is written; calling again finds 3 == 3 and skips the write, and RESET
                    // with 0 then writes "0x0".
                    if (mCurrentIndex != -1 && ctrlMode != RESET_CTRL_MODE) {
                        value = mCurrentIndex | secretCodeIndex;
                    }
                    if (mCurrentIndex != value) {
                        String val = "0x" + Integer.toString(value, 16);
                        writeLocalLog(
                                "write path = " + path + ",  value = " + val + ", mCurrentIndex = " + value
                                        + ", secretCodeIndex = " + secretCodeIndex);
                        if (!FileUtil.writeToFile(path, val)) {
                            Log.e(TAG, "write " + path + " error");
                            // The return on a failed write leaves mCurrentIndex unchanged, so the
                            // next call with the same value retries the write instead of skipping
                            // it.
                            return;
                        }
                        mCurrentIndex = value;
                    } else {
                        writeLocalLog("ignore for same index");
                        writeLocalLog(
                                "mCurrentIndex = " + value + "secretCodeIndex = " + secretCodeIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "setLabelValue  error, ctrlMode = " + ctrlMode + "secretCodePath = " + secretCodeIndex);
            }
        }
    }

    private void updateNodeState() {
        // reset unless gpio debug is enabled by cloud, the device sleeps and the test pkg is installed
        if (!mGpioRegDebug || !mCurSleepModeState || !mMiTestPkgInstalled) {
            // The reset path runs on any device, while setting the regulator index also needs a
            // device in the regulator list.
            setLabelValue(RESET_CTRL_MODE, 0, RAM_DUMP_PATH);
        } else {
            if (isSupportDevice(mGpioRegSupportDevice)) {
                setLabelValue(DEFAULT_CTRL_MODE, GPIO_A_REGULATOR_CODE_LOW_INDEX, RAM_DUMP_PATH);
            }
        }
    }

    private void updateValueBySecretCode(int status, String secretCode) {
        writeLocalLog("receiveSecretCode: " + secretCode + ", status: " + status);
        // only for ramdump debug
        if (secretCode != null && !secretCode.isEmpty() && "853201".equals(secretCode) && status == 1) {
            setLabelValue(SECRET_CODE_CTRL_MODE, RAM_DUMP_SECRET_CODE_INDEX, RAM_DUMP_PATH);
        }
    }

    private void writeLocalLog(String message) {
        if (DBG_DEBUG_CONTROL) {
            Log.i(TAG, message);
        }
        // LocalLog keeps the last 32 entries and drops older ones.
        mLocalLog.log(TAG + message);
    }

    void destroy() {
        Log.w(TAG, "destroy");
        // Unregisters under the same device check the constructor used when registering.
        if (isSupportDevice(mGpioRegSupportDevice)) {
            EventsAggregator.getInstance(mContext).unregisterSleepStateListener(this);
            EventsAggregator.getInstance(mContext).unregisterForPkgExistentState(this);
        }
    }

    void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        pw.println("DebugLabelSetting labelconfig mMiTestPkgInstalled = " + mMiTestPkgInstalled);
        pw.println("DebugLabelSetting labelconfig mCurSleepModeState = " + mCurSleepModeState);
        pw.println("DebugLabelSetting labelconfig mGpioRegDebug(cloud) = " + mGpioRegDebug);
        pw.println("DebugLabelSetting labelconfig mRamDumpDebug(cloud) = " + mRamDumpDebug);
        pw.println("DebugLabelSetting labelconfig mIsSupportGRDevice = " + mIsSupportGRDevice);
        pw.println("DebugLabelSetting labelconfig mIsSupportRamdumpDevice = "
                + mIsSupportRamdumpDevice);
        pw.println("DebugLabelSetting labelconfig mLabelContent = " + mLabelContent);
        pw.println("DebugLabelSetting labelconfig mLabelSecretCodeCtrl = " + mLabelSecretCodeCtrl);
        pw.println(
                "DebugLabelSetting labelconfig mSecretCodeHostEnableList = " + mSecretCodeHostEnableList);
        pw.println("DebugLabelSetting labelconfig mCurrentIndex = " + mCurrentIndex);

        // The quick-debug reload is queued after the state has been printed, so this dump shows
        // the state from before the new config is applied.
        if (Build.IS_DEBUGGABLE && args != null) {
            if (args.length >= 1) {
                String arg = args[0];
                if (arg != null && arg.equals("-labelsetting_quick_debug")) {
                    quickDebug();
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LABEL_CONTENT_UPDATE:
                writeLocalLog("MSG_LABEL_CONTENT_UPDATE");
                parseNodeConfigFromCloud(msg.arg1, (String) msg.obj);
                break;
            case MSG_PKG_EXISTENT_CHANGED:
                onPkgExistentChanged((EventsAggregator.EventResult) msg.obj);
                break;
            default: {
                // sleep state change from EventsAggregator
                if (msg.what == -19) {
                    // The Bundle carries "state" (false if absent) and an optional "reason", which
                    // notifySleepModeStateChange uses to decide the transition.
                    Bundle b = (Bundle) msg.obj;
                    if (b != null) {
                        boolean enable = b.getBoolean("state", false);
                        String reason = b.getString("reason");
                        notifySleepModeStateChange(enable, reason);
                    }
                }
                break;
            }
        }
    }
}
