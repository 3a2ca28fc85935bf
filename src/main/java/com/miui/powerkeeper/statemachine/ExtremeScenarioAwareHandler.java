/*
 * Derives one power level (0, 1 or 2) from the power-save, super-save and extreme-endurance
 * settings and publishes it as a system setting and a permission-guarded broadcast to the current
 * user. A singleton Handler does all of this work on its looper. Construction posts an init
 * message that loads the feature config, registers settings observers and a user-status listener,
 * and runs a first forced check. Each setting change refreshes the cached statuses and posts a
 * coalesced check message. A cloud update reloads the config, and dump prints the recent local log
 * and the cached state.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LocalLog;
import android.util.Log;

import cloud.CloudObserver;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.AssetUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtremeScenarioAwareHandler extends Handler {
    private static final String TAG = "ExtremeScenarioAware";
    /**
     * Verbose logging is on when the power.etsa tag is loggable at DEBUG (3) or the build is
     * debuggable; writeLocalLog records to mLocalLog either way.
     */
    private final boolean DBG_CTR = Log.isLoggable("power.etsa", 3) || Build.IS_DEBUGGABLE;
    private static ExtremeScenarioAwareHandler sInstance;
    private final String ACTION_POWER_MODE_LEVEL = "hyper.os.POWER_MODE_LEVEL";
    private final String PERMISSION_POWER_MODE_LEVEL = "hyper.permission.POWER_MODE_LEVEL";
    private final String POWER_SAVE_MODE = "POWER_SAVE_MODE_OPEN";
    private final String SUPER_POWER_SAVE_MODE = "power_supersave_mode_open";
    private final String EXTREME_ENDURANCE_MODE = "pc_security_center_extreme_mode_enter";
    /**
     * Per-device overlay asset folder, checked before the top-level asset of the same file name.
     */
    private final String LOCAL_CONFIG_FILE_PATH = ("overlay/" + Build.DEVICE);
    private final String CONFIG_FILE_NAME = "local.config";
    private final int POWER_LEVEL_NORMAL = 0;
    private final int POWER_LEVEL_POWER_SAVE = 1;
    private final int POWER_LEVEL_SUPER_POWER_SAVE = 2;
    /**
     * The literal values used for mPowerLevelReason: -2 when notification is off, -1 when no mode
     * applies, otherwise the mode's index into modeDistingFunList.
     */
    private final int COOKIE_STATUS_NORMAL_DISABLED = -2;
    private final int COOKIE_STATUS_NORMAL = -1;
    private final int COOKIE_STATUS_SAVE_MODE = 0;
    private final int COOKIE_STATUS_SUPER_SAVE_MODE = 1;
    private final int COOKIE_STATUS_EXTREME_ENDURANCE_MODE = 2;
    private final int COOKIE_STATUS_EXTREME_COLD_MODE = 3;
    private final int MSG_INIT = 1;
    private final int MSG_CHECK_STATUS = 2;
    private final int MSG_CLOUD_UPDATE = 3;
    private CloudObserver mCloudObserver;
    private Context mContext;
    /**
     * Cached 0/1 statuses; updateSaveModeStatus compares fresh settings reads against them so that
     * only real changes post a check.
     */
    private int mPowerSaveModeStatus = 0;
    private int mSuperPowerSaveModeStatus = 0;
    private int mExtremeEnduranceModeStatus = 0;
    private int mExtremeColdStatus = 0;
    /**
     * Last level actually published; it starts at -1, so the first check always publishes.
     */
    private volatile int mPowerLevel = -1;
    private volatile int mPowerLevelReason = -1;
    EventsAggregator mEventsAggregator;
    private ExtremeScenarioConfig mESConfig = new ExtremeScenarioConfig();
    UserCheckManager mUserCheckManager;
    /**
     * Keeps the last 64 lines, which dump prints.
     */
    private LocalLog mLocalLog = new LocalLog(64);

    /**
     * Parsed feature config. notifyStatusFun gates all publishing, and modeDistingFunList holds
     * one flag per mode index (0 save, 1 super save, 2 extreme endurance, 3 cold). configType
     * records the source that supplied the text: 0 none, 1 cloud, 2 overlay asset, 3 default
     * asset.
     */
    private class ExtremeScenarioConfig {
        int configType;
        List<Boolean> modeDistingFunList;
        boolean notifyStatusFun;

        private ExtremeScenarioConfig() {
            this.configType = 0;
            this.notifyStatusFun = false;
            this.modeDistingFunList = new ArrayList(6);
        }

        /**
         * Returns to the constructor state, so a failed or partial parse leaves notifyStatusFun
         * false and checkStatus then publishes level 0.
         */
        private void reset() {
            this.configType = 0;
            this.notifyStatusFun = false;
            this.modeDistingFunList.clear();
        }

        public String toString() {
            String notify = ", modeDistingFunList = " + this.modeDistingFunList.toString();
            return "configType = " + this.configType + ", notifyStatusFun = " + this.notifyStatusFun + notify;
        }

        // Config source order: cloud, then device overlay asset, then default asset.
        public void updateConfig(Context context) {
            String power_etsa_config = null;
            try {
                reset();
                // configType becomes 1 whenever the cloud object exists, even if it lacks
                // extreme_aware_group; a null group falls through, and a later source overwrites
                // configType.
                if (ExtremeScenarioAwareHandler.this.mCloudObserver != null && ExtremeScenarioAwareHandler.this.mCloudObserver.hasConfig(cloud.CloudConfigKeys.EXTREME_SCENARIO_AWARE)) {
                    JSONObject json_cloud_config = ExtremeScenarioAwareHandler.this.mCloudObserver.getConfig(cloud.CloudConfigKeys.EXTREME_SCENARIO_AWARE);
                    if (json_cloud_config != null) {
                        this.configType = 1;
                        power_etsa_config = json_cloud_config.optString("extreme_aware_group", null);
                    }
                }
                if (power_etsa_config == null && AssetUtils.doesAssetExist(context, ExtremeScenarioAwareHandler.this.LOCAL_CONFIG_FILE_PATH, ExtremeScenarioAwareHandler.this.CONFIG_FILE_NAME)) {
                    String power_etsa_config2 = AssetUtils.getStrFromAssetFile(context, ExtremeScenarioAwareHandler.this.LOCAL_CONFIG_FILE_PATH + "/" + ExtremeScenarioAwareHandler.this.CONFIG_FILE_NAME);
                    if (!TextUtils.isEmpty(power_etsa_config2)) {
                        // Asset text is Base64 (flag 0 is Base64.DEFAULT), and its decoded form is
                        // parsed as a JSON object.
                        String config = new String(Base64.decode(power_etsa_config2, 0));
                        if (!TextUtils.isEmpty(config)) {
                            this.configType = 2;
                            power_etsa_config = new JSONObject(config).optString("extreme_aware_group", null);
                        }
                    }
                }
                if (power_etsa_config == null) {
                    String power_etsa_config3 = AssetUtils.getStrFromAssetFile(context, ExtremeScenarioAwareHandler.this.CONFIG_FILE_NAME);
                    if (!TextUtils.isEmpty(power_etsa_config3)) {
                        String config2 = new String(Base64.decode(power_etsa_config3, 0));
                        if (!TextUtils.isEmpty(config2)) {
                            this.configType = 3;
                            power_etsa_config = new JSONObject(config2).optString("extreme_aware_group", null);
                        }
                    }
                }
                if (power_etsa_config != null && !power_etsa_config.isEmpty()) {
                    // The group value is itself a JSON string, so it is parsed a second time here.
                    JSONObject json_config = new JSONObject(power_etsa_config);
                    this.notifyStatusFun = json_config.optBoolean("notify_fun", false);
                    String modeFun = json_config.optString("enable_status", "");
                    if (!TextUtils.isEmpty(modeFun)) {
                        // enable_status is a colon-separated list in which only an exact "1"
                        // becomes true; for example "1:0:x:1" gives [true, false, false, true].
                        String[] enables = modeFun.split(":");
                        if (enables != null) {
                            for (int i = 0; i < enables.length; i++) {
                                boolean value = true;
                                if (enables[i] == null || !enables[i].equals("1")) {
                                    value = false;
                                }
                                this.modeDistingFunList.add(Boolean.valueOf(value));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Any parse failure discards the partial results, which turns notification off.
                reset();
                Log.e(ExtremeScenarioAwareHandler.TAG, "updateConfig e= " + e);
            } catch (Exception e2) {
                reset();
                Log.e(ExtremeScenarioAwareHandler.TAG, "updateConfig e= ", e2);
            }
        }
    }

    /**
     * Returns null until init has run.
     */
    public static ExtremeScenarioAwareHandler getInstance() {
        return sInstance;
    }

    /**
     * Creates the singleton once; later calls return the first instance and ignore their
     * arguments.
     */
    public static synchronized ExtremeScenarioAwareHandler init(Context context, Looper looper) {
        ExtremeScenarioAwareHandler extremeScenarioAwareHandler;
        synchronized (ExtremeScenarioAwareHandler.class) {
            if (sInstance == null) {
                sInstance = new ExtremeScenarioAwareHandler(context, looper);
            }
            extremeScenarioAwareHandler = sInstance;
        }
        return extremeScenarioAwareHandler;
    }

    public ExtremeScenarioAwareHandler(Context context, Looper looper) {
        super(looper);
        writeLocalLog("ExtremeScenarioAwareHandler init");
        this.mContext = context;
        this.mCloudObserver = CloudObserver.getInstance();
        // Defers the real setup (ecaInit) to the looper thread.
        sendEmptyMessage(1);
    }

    /**
     * The argument is a mode index into modeDistingFunList. Indexes past the end of the list
     * default to true, so an empty enable_status enables every mode.
     */
    private boolean isDistingSupport(int configType) {
        if (configType < this.mESConfig.modeDistingFunList.size()) {
            return this.mESConfig.modeDistingFunList.get(configType).booleanValue();
        }
        return true;
    }

    private void checkStatus(boolean init) {
        // When notifyStatusFun is on, the priority is: super save (level 2, reason 1), then
        // extreme endurance (2, reason 2), then power save (1, reason 0), then extreme cold (1,
        // reason 3), else level 0 with reason -1. A mode whose flag is false is skipped. For
        // example, with save and super save both on and enable_status "1:0", super save is skipped
        // and the result is level 1, reason 0.
        int powerLevel = 0;
        try {
            // The reason is reset first so that a level-0 result never keeps an older reason.
            this.mPowerLevelReason = -1;
            if (!this.mESConfig.notifyStatusFun) {
                this.mPowerLevelReason = -2;
            } else if (this.mSuperPowerSaveModeStatus != 0 && isDistingSupport(1)) {
                this.mPowerLevelReason = 1;
                powerLevel = 2;
            } else if (this.mExtremeEnduranceModeStatus == 0 || !isDistingSupport(2)) {
                if (this.mPowerSaveModeStatus != 0 && isDistingSupport(0)) {
                    this.mPowerLevelReason = 0;
                    powerLevel = 1;
                } else if (this.mExtremeColdStatus != 0 && isDistingSupport(3)) {
                    this.mPowerLevelReason = 3;
                    powerLevel = 1;
                }
            } else {
                this.mPowerLevelReason = 2;
                powerLevel = 2;
            }
            // init forces a publish even when the level is unchanged; PowerScheduleController is
            // told only when a publish is attempted.
            if (init || powerLevel != this.mPowerLevel) {
                notifyPowerLevelChange(powerLevel);
                PowerScheduleController.notifyUpdatePowerModelLevel(powerLevel);
                return;
            }
            if (DBG_CTR) {
                Log.d(TAG, "ignore notifyPowerLevel for the same level, powerLevel =" + powerLevel);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkStatus e " + e);
        }
    }

    /**
     * Runs once on the looper. The config is loaded before the first check because checkStatus
     * reads mESConfig.
     */
    private void ecaInit() {
        this.mESConfig.updateConfig(this.mContext);
        this.mUserCheckManager = UserCheckManager.getInstance(PowerKeeperApplication.getAppContext());
        this.mEventsAggregator = EventsAggregator.getInstance(PowerKeeperApplication.getAppContext());
        EventsAggregator eventsAggregator = this.mEventsAggregator;
        if (eventsAggregator != null) {
            eventsAggregator.registerUserStatusListener(this);
        }
        ContentResolver resolver = this.mContext.getContentResolver();
        // Each observer is bound to this handler, so onChange runs on the same looper as the
        // checks; each one re-reads all three settings rather than only the URI that changed.
        resolver.registerContentObserver(Settings.System.getUriFor("POWER_SAVE_MODE_OPEN"), false, new ContentObserver(this) {
            public void onChange(boolean selfChange, Uri uri) {
                ExtremeScenarioAwareHandler.this.updateSaveModeStatus(false);
            }
        }, -1);
        resolver.registerContentObserver(Settings.System.getUriFor("power_supersave_mode_open"), false, new ContentObserver(this) {
            public void onChange(boolean selfChange, Uri uri) {
                ExtremeScenarioAwareHandler.this.updateSaveModeStatus(false);
            }
        }, -1);
        resolver.registerContentObserver(Settings.Secure.getUriFor("pc_security_center_extreme_mode_enter"), false, new ContentObserver(this) {
            public void onChange(boolean selfChange, Uri uri) {
                ExtremeScenarioAwareHandler.this.updateSaveModeStatus(false);
            }
        }, -1);
        // The initial read uses init=true, which publishes synchronously instead of posting a
        // message.
        updateSaveModeStatus(true);
    }

    /**
     * Does nothing before init; otherwise the reload runs on the handler's looper.
     */
    public static void notifyCloudUpdate() {
        if (sInstance != null) {
            Log.d(TAG, "notifyCloudUpdate");
            sInstance.sendMessage(sInstance.obtainMessage(3));
        }
    }

    /**
     * Writes the level to the power_mode_level system setting and broadcasts it to the current
     * user, limited to holders of the power-mode-level permission. mPowerLevel is assigned last,
     * so if either step throws it keeps the old value and the next check publishes again.
     */
    private void notifyPowerLevelChange(int powerLevel) {
        try {
            writeLocalLog("notifyPowerLevelChange: " + powerLevel + ", reason: " + this.mPowerLevelReason);
            Intent intent = new Intent("hyper.os.POWER_MODE_LEVEL");
            intent.putExtra("power_level", powerLevel);
            Settings.System.putIntForUser(this.mContext.getContentResolver(), "power_mode_level", powerLevel, -2);
            this.mContext.sendBroadcastAsUser(intent, UserHandle.CURRENT, "hyper.permission.POWER_MODE_LEVEL");
            this.mPowerLevel = powerLevel;
        } catch (Exception e) {
            Log.e(TAG, "notifyPowerLevelChange e " + e);
        }
    }

    private void updateSaveModeStatus(boolean init) {
        boolean extremeEnduranceOn = true;
        // Save and super save count as on for any nonzero value, while extreme endurance counts
        // only when the value is exactly 1; a value of 2, for example, leaves it off.
        int savemodeStatus = Settings.System.getIntForUser(this.mContext.getContentResolver(), "POWER_SAVE_MODE_OPEN", 0, -2) != 0 ? 1 : 0;
        int supersavemodeStatus = Settings.System.getIntForUser(this.mContext.getContentResolver(), "power_supersave_mode_open", 0, -2) != 0 ? 1 : 0;
        if (Settings.Secure.getIntForUser(this.mContext.getContentResolver(), "pc_security_center_extreme_mode_enter", 0, -2) != 1) {
            extremeEnduranceOn = false;
        }
        int extremeenduranceModeStatus = extremeEnduranceOn ? 1 : 0;
        // Nothing happens unless init is set or one of the three statuses differs from its cached
        // value.
        if (init || savemodeStatus != this.mPowerSaveModeStatus || supersavemodeStatus != this.mSuperPowerSaveModeStatus || extremeenduranceModeStatus != this.mExtremeEnduranceModeStatus) {
            this.mPowerSaveModeStatus = savemodeStatus;
            this.mSuperPowerSaveModeStatus = supersavemodeStatus;
            this.mExtremeEnduranceModeStatus = extremeenduranceModeStatus;
            if (init) {
                writeLocalLog("power level init");
                checkStatus(true);
                return;
            }
            // Drops any pending check so that a burst of setting changes collapses into one; the
            // check reads the cached statuses, so the latest values still apply.
            if (hasMessages(2)) {
                removeMessages(2);
            }
            sendMessage(obtainMessage(2));
        }
    }

    private void writeLocalLog(String line) {
        if (DBG_CTR) {
            Log.i(TAG, line);
        }
        this.mLocalLog.log(line);
    }

    public void destroy() {
        Log.w(TAG, "destroy");
        EventsAggregator eventsAggregator = this.mEventsAggregator;
        if (eventsAggregator != null) {
            eventsAggregator.unregisterUserStatusListener(this);
        }
    }

    /**
     * Prints the recent local log, then the cached level, reason, statuses and config.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        this.mLocalLog.dump(fd, writer, args);
        writer.println("esaconfig mPowerLevel = " + this.mPowerLevel);
        writer.println("esaconfig mPowerLevelReason = " + this.mPowerLevelReason);
        writer.println("esaconfig mPowerSaveModeStatus = " + this.mPowerSaveModeStatus);
        writer.println("esaconfig mSuperPowerSaveModeStatus = " + this.mSuperPowerSaveModeStatus);
        writer.println("esaconfig mExtremeEnduranceModeStatus = " + this.mExtremeEnduranceModeStatus);
        writer.println("esaconfig mExtremeColdStatus = " + this.mExtremeColdStatus);
        writer.println("esaconfig mESConfig: " + this.mESConfig.toString());
    }

    public void handleMessage(Message msg) {
        int i = msg.what;
        // Message -15 is logged as a user status change; it re-reads the settings with init=true,
        // so the level is published again even if unchanged.
        if (i == -15) {
            writeLocalLog("MSG_USER_STATUS_CAHNGE");
            updateSaveModeStatus(true);
        } else if (i == 1) {
            writeLocalLog("MSG_INIT");
            ecaInit();
        } else if (i == 2) {
            if (DBG_CTR) {
                Log.d(TAG, "MSG_CHECK_STATUS");
            }
            checkStatus(false);
        } else if (i == 3) {
            writeLocalLog("MSG_CLOUD_UPDATE");
            // Reloads the config, then re-reads the settings without forcing; a check is posted
            // only if a cached status differs.
            ExtremeScenarioConfig extremeScenarioConfig = this.mESConfig;
            if (extremeScenarioConfig != null) {
                extremeScenarioConfig.updateConfig(this.mContext);
                updateSaveModeStatus(false);
            }
        }
    }
}
