/*
 * Drives a cloud-enabled test mode: cloud data is stored in a settings group, and a singleton
 * Handler running on the state-machine thread watches foreground-app changes and Wi-Fi state.
 * onCloudUpdate or init creates the instance; the constructor writes the configured power-mode
 * ordinal to a sysfs node, registers the Wi-Fi receiver and subscribes to foreground events. Those
 * events arrive in handleMessage. When the device passes isInMode and a listed app comes to the
 * front, the backlight is lowered and the audio setting is switched off. Leaving that app restores
 * audio and raises the backlight in five steps 500 ms apart. destroy undoes the registrations,
 * resets the power mode and deletes the stored group.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaobaiTestMonitor extends Handler {
    private static final String CLOUD_XIAOBAI_GROUP = "xiaobai_group";
    private static final String CLOUD_KEY_ENABLE_IMEI = "enable_imei";
    private static final String CLOUD_KEY_XIAOBAI_TEST_APPS = "fps_test_app";
    private static final String CLOUD_KEY_ADJUST_BRIGHT_APP = "adjust_bright_app";
    private static final String CLOUD_KEY_POWER_MODE_TYPE = "power_mode_type";
    private static String TAG = "powerTestMode";
    private static XiaobaiTestMonitor sInstance;
    /**
     * Set once from whether the "power.test" tag is loggable at DEBUG; gates the verbose logs
     * only, never behaviour.
     */
    private final boolean VDBG;
    private Context mContext;
    private BroadcastReceiver mReceiver;
    /**
     * Package last reported as foreground; written on the state-machine thread by the constructor
     * and by handleMessage.
     */
    private String mFgPkg;
    /**
     * Updated only by mReceiver and read by isInMode; stays false until the first Wi-Fi state
     * broadcast arrives.
     */
    private boolean mIsWifiConnected = false;
    /**
     * what codes for the delayed brightness steps; each step posts the next one, from 2 through 5.
     */
    private final int MSG_SET_SECOND_TIME = 2;
    private final int MSG_SET_THIRD_TIME = 3;
    private final int MSG_SET_4TH_TIME = 4;
    private final int MSG_SET_5TH_TIME = 5;
    private final int MSG_SET_6TH_TIME = 6;

    /**
     * Backlight node written by setScreenLight and read back by getScreenLight.
     */
    private String mFileName = "sys/class/backlight/panel0-backlight/brightness";
    /**
     * Package names from the comma-separated "adjust_bright_app" entry; each must match the
     * foreground name exactly, since split does not trim, so "a, b" yields "a" and " b".
     */
    private String[] mPkgs = null;

    /**
     * Inclusive range that the brightness from ThermalInfoUtils must fall in for isInMode to pass.
     */
    private final int SCREEN_BRIGHT_LOW = 2500;
    private final int SCREEN_BRIGHT_HIGH = 3500;
    /**
     * Divisor for every step value: brightness * percent / 200, so 3000 * 60 / 200 = 900.
     */
    private final int change_rate = 200;
    /**
     * Constant true, so the audio branches in handleMessage always run.
     */
    public static final boolean IS_EVA_VERSION = true;
    /**
     * True while a listed app is in front after passing isInMode; the delayed steps abort while it
     * is set, and a non-listed foreground change only restores when it was set.
     */
    private boolean mIsXiaobaiAppForground = false;
    public static final String SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE = "settings_system_harman_kardon_enable";

    /**
     * True when setHarmanKardon has turned the audio setting off, so that the later restore call
     * may turn it back on.
     */
    private boolean mHarmanKardon = false;
    /**
     * The ordinal of each constant is the number written to the power_mode node, so reordering or
     * inserting constants changes what gets written.
     */
    private enum Power_mode_type {
        POWER_DISABLE_MODE,
        POWER_PERF_MODE,
        POWER_BALANCE_MODE,
        POWER_SAVE_MODE,
        POWER_DEEP_SAVE_MODE,
        POWER_DIVINA_MODE,
        POWER_MODE_MAX;
        /**
         * Exact, case-sensitive match against name(); a missing key gives "" from optString, which
         * matches nothing and yields null, and writeTOpower_mode then does nothing.
         */
        private static Power_mode_type getPMTobj(String mPMT) {
            Power_mode_type ret = null;
            for (Power_mode_type PMTobj : Power_mode_type.values()) {
                if (PMTobj.name().equals(mPMT)) {
                    ret = PMTobj;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Static, so both onCloudUpdate and the constructor write it; the constructor re-parses the
     * same JSON and passes the result to writeTOpower_mode.
     */
    private static Power_mode_type PMTobj;

    private XiaobaiTestMonitor(Looper looper, String json) {
        super(looper);
        VDBG = Log.isLoggable("power.test", Log.DEBUG);
        // Runs on the main thread and only sets mIsWifiConnected; the flag is reset to false
        // first, so a broadcast without NetworkInfo counts as disconnected.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    Parcelable parcelableExtra = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    mIsWifiConnected = false;
                    if (VDBG)
                        Log.d(TAG, "onReceive parcelableExtra=" + parcelableExtra);
                    if (null != parcelableExtra) {
                        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                        mIsWifiConnected = networkInfo.isConnected();
                    }
                }
            }
        };

        Log.d(TAG, "consturct", new Throwable());
        // Order of steps: parse the cloud JSON, write the power mode, register for Wi-Fi, take the
        // current foreground package, then subscribe for later foreground changes.
        mContext = PowerKeeperApplication.getContext();
        // If parsing fails, mPkgs stays null and PMTobj keeps whatever value it already had, which
        // is still passed to writeTOpower_mode below.
        try {
            JSONObject object = new JSONObject(json);
            String appJson = object.optString(CLOUD_KEY_ADJUST_BRIGHT_APP, "");
            // An absent or empty entry gives an empty array, so no package ever matches and
            // handleMessage only ever ignores changes.
            if (appJson.isEmpty()) {
                mPkgs = new String[0];
            } else {
                mPkgs = appJson.split(",");
            }
            String powerModeJson = object.optString(CLOUD_KEY_POWER_MODE_TYPE);
            PMTobj = Power_mode_type.getPMTobj(powerModeJson);
            if (PMTobj == null) {
                Log.d(TAG, "power_mode_type error in cloud");
            }
        } catch (JSONException e) {
            Log.i(TAG, "XiaobaiTestMonitor construct", e);
        }
        writeTOpower_mode(PMTobj);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);

        EventsAggregator mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        // Seeds mFgPkg so the first message handling has a starting package; the value may be
        // absent if the aggregator has none yet.
        ForegroundInfo foregroundInfo = mEventsAggregator.getForegroundInfo();
        if (foregroundInfo != null) {
            mFgPkg = foregroundInfo.mForegroundPackageName;
        }
        // After this, foreground changes are delivered to handleMessage as what -9 with a
        // ForegroundInfo in obj.
        mEventsAggregator.registerForForegroundInfo(this);
        try {
            // Only logs whether the backlight node exists and is writable; nothing here stops
            // later writes from being attempted.
            File file = new File(mFileName);
            if (VDBG) {
                Log.i(TAG, "Construct exists=" + file.exists() + " canWrite="
                        + file.canWrite());
            }
        } catch (Exception e) {
            Log.e(TAG, "could not write thermal", e);
        }
    }

    /**
     * Reapplies the stored "fps_test_app" value to DisplayFrameSetting; returns without action
     * when the stored group lacks that entry, and logs when the stored JSON cannot be parsed.
     */
    public static void XBSetAppFps(Context context) {
        String jsonString = SimpleSettings.Misc.getString(context, CLOUD_XIAOBAI_GROUP, "");
        if (null != jsonString) {
            try {
                JSONObject object = new JSONObject(jsonString);
                String appName = object.optString(CLOUD_KEY_XIAOBAI_TEST_APPS,"");
                if (appName.isEmpty()) {
                    return ;
                } else {
                    DisplayFrameSetting frameSetting = DisplayFrameSetting.getDFSInstance();
                    if (frameSetting != null) {
                        frameSetting.setAppFps(appName);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "CLOUD_XIAOBAI_GROUP data error", e);
            }
        }
    }

    /**
     * Acts only while an instance exists, so the stored group is deleted only in that case. Resets
     * the node to POWER_BALANCE_MODE (ordinal 2), unregisters both listeners and clears the
     * singleton, so init returns null until new cloud data is stored.
     */
    private static void destroy(Context context) {
        if (sInstance != null) {
            writeTOpower_mode(Power_mode_type.POWER_BALANCE_MODE);
            Log.d(TAG, "destroy");
            sInstance.mContext.unregisterReceiver(sInstance.mReceiver);
            PowerKeeperManager.getInstance().getEventsAggregator()
                    .unregisterForForegroundInfo(sInstance);
            sInstance = null;
            SimpleSettings.Misc.delete(context, CLOUD_XIAOBAI_GROUP);
        }
    }

    /**
     * Returns the integer on the node's first line, or -2 for any failure, including a missing
     * file, an empty file (readLine gives null) or non-numeric text. Used only for the log line in
     * setScreenLight.
     */
    private int getScreenLight(File file) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String str = reader.readLine();
            return Integer.parseInt(str);
        } catch (Exception e) {
            Log.e(TAG, "getScreenLight", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Log.e(TAG, "getScreenLight", e1);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    Log.e(TAG, "getScreenLight", e1);
                }
            }
        }
        return -2;
    }

    /**
     * Rebuilds the singleton from the stored group, which holds the cloud JSON without
     * "enable_imei". Returns null when nothing is stored, and requires the
     * PowerStateMachineService thread to be running.
     */
    public static XiaobaiTestMonitor init() {
        String jsonObject = SimpleSettings.Misc.getString(PowerKeeperApplication.getContext(),
                CLOUD_XIAOBAI_GROUP, "");
        if (jsonObject.isEmpty()) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new XiaobaiTestMonitor(
                    PowerStateMachineService.getThread().getLooper(), jsonObject);
        }
        return sInstance;
    }

    /**
     * All four checks must pass in order: Wi-Fi connected, every SIM slot reporting absent,
     * brightness mode not automatic, and brightness within 2500..3500.
     */
    private boolean isInMode() {
        // check wifi connect
        if (!mIsWifiConnected) {
            if (VDBG)
                Log.d(TAG, "isInMode false for wifi not connected");
            return false;
        }
        // check no sim
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With zero slots the loop never runs and the SIM check passes.
        int simCount = tm.getPhoneCount();
        for (int index = 0; index < simCount; index++) {
            if (TelephonyManager.SIM_STATE_ABSENT != tm.getSimState(index)) {
                if (VDBG)
                    Log.d(TAG, "isInMode false for has sim");
                return false;
            }
        }
        // check no auto bright
        if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System.getInt(
                mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1)) {
            if (VDBG)
                Log.d(TAG, "isInMode false for enable auto brightness");
            return false;
        }
        // check bright
        int screenBrightness = ThermalInfoUtils.getScreenBrightness(mContext);
        if (screenBrightness >= SCREEN_BRIGHT_LOW && screenBrightness <= SCREEN_BRIGHT_HIGH) {
            return true;
        } else {
            if (VDBG) {
                Log.d(TAG, "isInMode false for invalid bright=" + screenBrightness);
            }
            return false;
        }
    }

    /**
     * Empty group or empty "enable_imei" tears the mode down. Otherwise it proceeds only when the
     * device IMEI occurs as a substring of that entry; with no match, or a null or empty IMEI,
     * nothing changes and any running instance is left as is.
     */
    public static void onCloudUpdate(Context context, JSONObject uploadData) {
        final String jsonString = uploadData.optString(CLOUD_XIAOBAI_GROUP, "");
        if (jsonString.isEmpty()) {
            destroy(context);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String imeiString = jsonObject.optString(CLOUD_KEY_ENABLE_IMEI, "");
            if (imeiString.isEmpty()) {
                destroy(context);
                return;
            }
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception thrown here or later, including a permission failure, is caught by the
            // catch below and only logged.
            String mmsImei = mTelephonyManager.getImei();
            if (mmsImei != null && !mmsImei.isEmpty()) {
                if (imeiString.contains(mmsImei)) {
                    String appName = jsonObject.optString(CLOUD_KEY_XIAOBAI_TEST_APPS);
                    DisplayFrameSetting frameSetting = DisplayFrameSetting.getDFSInstance();
                    if (frameSetting != null) {
                        frameSetting.setAppFps(appName);
                    }
                    String powerModeJson = jsonObject.optString(CLOUD_KEY_POWER_MODE_TYPE);
                    // An existing instance is not rebuilt, so the new value reaches the power_mode
                    // node only when an instance is constructed.
                    PMTobj = Power_mode_type.getPMTobj(powerModeJson);
                    if (PMTobj == null) {
                        Log.d(TAG, "power_mode_type error in cloud");
                    }

                    // save to db
                    jsonObject.remove(CLOUD_KEY_ENABLE_IMEI);
                    // The stored copy lacks "enable_imei", because init later reads it without an
                    // IMEI check; it is written only when it differs, to avoid needless settings
                    // writes.
                    String saveToDb = jsonObject.toString();
                    Log.d(TAG, "onCloudUpdate saveToDb=" + saveToDb);
                    if (!saveToDb.equals(SimpleSettings.Misc.getString(context, CLOUD_XIAOBAI_GROUP,
                            ""))) {
                        SimpleSettings.Misc.putString(context, CLOUD_XIAOBAI_GROUP, saveToDb);
                    }

                    // init singleton
                    if (sInstance == null) {
                        // Built from the full cloud string; the constructor ignores "enable_imei".
                        sInstance = new XiaobaiTestMonitor(PowerStateMachineService.getThread()
                                .getLooper(), jsonString);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCloudUpdate", e);
        }

    }

    /**
     * An unset value defaults to 2 and, like 1, counts as on. Trace: value 1 with disable true
     * writes 0 and sets mHarmanKardon true; a later call with disable false sees 0, writes 1 and
     * sets it back to false. If the user had the setting at 0 beforehand, neither branch runs and
     * the setting is never switched on.
     */
    private void setHarmanKardon(boolean disable) {
        int audioEnablePassIn = Settings.Global.getInt(mContext.getContentResolver(),
                SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 2);
        boolean audioEnable = audioEnablePassIn == 1 || audioEnablePassIn == 2;
        if (disable && audioEnable) {
            Log.d(TAG, "Close HarmanKardon Audio");
            Settings.Global.putInt(mContext.getContentResolver(),
                    SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 0);
        } else if (!disable && !audioEnable && mHarmanKardon) {
            Log.d(TAG, "Open HarmanKardon Audio");
            Settings.Global.putInt(mContext.getContentResolver(),
                    SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 1);
        } else {
            // No write happened, so mHarmanKardon keeps its value.
            return;
        }
        // remembers whether the audio was switched off here, so it can be switched back on
        mHarmanKardon = audioEnable;
    }

    /**
     * Writes the value as decimal text, then reads it back for the log. Failures are logged and
     * not rethrown, so callers cannot tell whether the write took effect.
     */
    private void setScreenLight(int value) {
        OutputStream os = null;
        try {
            File file = new File(mFileName);
            os = new FileOutputStream(file);
            os.write(Integer.toString(value).getBytes());
            Log.i(TAG, "setScreenLight success value=" + value + " getScreenLight="
                    + getScreenLight(file));
        } catch (IOException e) {
            Log.i(TAG, "setScreenLight failed value=" + value, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "setScreenLight", e);
                }
            }
        }
    }

    /**
     * Writes the constant's ordinal as text, e.g. POWER_BALANCE_MODE gives "2". Null or a missing
     * node is a silent no-op, and write errors are only logged.
     */
    private static void writeTOpower_mode(Power_mode_type PMTobj) {
        if (PMTobj == null) {
            return;
        }
        File resolvedFile = new File("/sys/class/power_debug/power_mode");
        if (!resolvedFile.exists()) {
            return;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(resolvedFile);
            os.write(Integer.toString(PMTobj.ordinal()).getBytes());
        } catch(Exception ex) {
            Log.e(TAG, "io  failed to write", ex);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "io  failed to close", e);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // mFgPkg is updated before the mode check, so delayed steps already queued compare
            // against the newest package even when this change is ignored.
            case -9: // foreground info change
                ForegroundInfo foregroundInfo = (ForegroundInfo) msg.obj;
                mFgPkg = foregroundInfo.mForegroundPackageName;
                if (!isInMode()) {
                    if (VDBG)
                        Log.d(TAG, "MSG_FORGROUND_INFO_CHANGE break for not in mode");
                    return;
                }
                // Worked case with brightness 3000: entering a listed app writes 900; leaving it
                // writes 1125, then 1200, 1275, 1350 and 1425 at 500 ms intervals, each recomputed
                // from the brightness read at that step.
                int screenBrightness = ThermalInfoUtils.getScreenBrightness(mContext);
                int restoreValue1 = screenBrightness * 60 / change_rate;
                int restoreValue2 = screenBrightness * 75 / change_rate;
                // Entering a listed app returns early and schedules no steps; any steps still
                // queued from an earlier exit stop at their flag check.
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    mIsXiaobaiAppForground = true;
                    setScreenLight(restoreValue1);
                    if (IS_EVA_VERSION) {
                        setHarmanKardon(true);
                    }
                    return;
                } else {
                    // Switching between two non-listed apps leaves brightness and audio untouched.
                    if (!mIsXiaobaiAppForground) {
                        if (VDBG)
                            Log.d(TAG, "MSG_FORGROUND_INFO_CHANGE ignore for unmatch");
                        return;
                    }
                    if (VDBG)
                        Log.d(TAG, "MSG_FORGROUND_INFO_CHANGE set restoreValue=" + restoreValue2);
                    mIsXiaobaiAppForground = false;
                    setScreenLight(restoreValue2);
                    if (IS_EVA_VERSION) {
                        setHarmanKardon(false);
                    }
                }
                // Starts the stepped restore; each step aborts if a listed app has come back to
                // the front in the meantime.
                sendEmptyMessageDelayed(MSG_SET_SECOND_TIME, 500L);
                break;
            // Each step repeats the two abort checks, since the foreground may change during the
            // 500 ms delay.
            case MSG_SET_SECOND_TIME:
                if (mIsXiaobaiAppForground) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_SECOND_TIME ignore for in forground mFgPkg=" + mFgPkg);
                    return;
                }
                int restoreValue3 = ThermalInfoUtils.getScreenBrightness(mContext) * 80
                        / change_rate;
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_SECOND_TIME ignore for switch to xiaobai app mFgPkg="
                                + mFgPkg);
                    return;
                }
                if (VDBG)
                    Log.d(TAG, "MSG_SET_SECOND_TIME set restoreValue2=" + restoreValue3
                            + " mFgPkg=" + mFgPkg);
                setScreenLight(restoreValue3);
                sendEmptyMessageDelayed(MSG_SET_THIRD_TIME, 500L);
                break;
            case MSG_SET_THIRD_TIME:
                if (mIsXiaobaiAppForground) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_THIRD_TIME ignore for in forground mFgPkg=" + mFgPkg);
                    return;
                }
                int restoreValue4 = ThermalInfoUtils.getScreenBrightness(mContext) * 85
                        / change_rate;
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_THIRD_TIME ignore for switch to xiaobai app mFgPkg="
                                + mFgPkg);
                    return;
                }
                if (VDBG)
                    Log.d(TAG, "MSG_SET_THIRD_TIME set restoreValue3=" + restoreValue4
                            + " mFgPkg=" + mFgPkg);
                setScreenLight(restoreValue4);
                sendEmptyMessageDelayed(MSG_SET_4TH_TIME, 500L);
                break;
            case MSG_SET_4TH_TIME:
                if (mIsXiaobaiAppForground) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_4TH_TIME ignore for in forground mFgPkg=" + mFgPkg);
                    return;
                }
                int restoreValue5 = ThermalInfoUtils.getScreenBrightness(mContext) * 90
                        / change_rate;
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_4TH_TIME ignore for switch to xiaobai app mFgPkg="
                                + mFgPkg);
                    return;
                }
                if (VDBG)
                    Log.d(TAG, "MSG_SET_4TH_TIME set restoreValue4=" + restoreValue5 + " mFgPkg="
                            + mFgPkg);
                // Posting before writing is harmless: the handler runs the next message only after
                // this one returns.
                sendEmptyMessageDelayed(MSG_SET_5TH_TIME, 500L);
                setScreenLight(restoreValue5);
                break;
            case MSG_SET_5TH_TIME:
                if (mIsXiaobaiAppForground) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_5TH_TIME ignore for in forground mFgPkg=" + mFgPkg);
                    return;
                }
                int restoreValue6 = ThermalInfoUtils.getScreenBrightness(mContext) * 95
                        / change_rate;
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_5TH_TIME ignore for switch to xiaobai app mFgPkg="
                                + mFgPkg);
                    return;
                }
                if (VDBG)
                    Log.d(TAG, "MSG_SET_5TH_TIME set restoreValue5=" + restoreValue6 + " mFgPkg="
                            + mFgPkg);
                // The chain ends here; nothing posts a further step.
                setScreenLight(restoreValue6);
                break;
            case MSG_SET_6TH_TIME:
                if (mIsXiaobaiAppForground) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_6TH_TIME ignore for in forground mFgPkg=" + mFgPkg);
                    return;
                }
                int restoreValue7 = ThermalInfoUtils.getScreenBrightness(mContext) / change_rate
                        / 100;
                if (ArrayUtils.contains(mPkgs, mFgPkg)) {
                    if (VDBG)
                        Log.d(TAG, "MSG_SET_6TH_TIME ignore for switch to xiaobai app mFgPkg="
                                + mFgPkg);
                    return;
                }
                if (VDBG)
                    Log.d(TAG, "MSG_SET_6TH_TIME set restoreValue6=" + restoreValue7 + " mFgPkg="
                            + mFgPkg);
                setScreenLight(restoreValue7);
                break;
            // Reached for any what code not listed above; only logs when verbose logging is on.
            default:
                if (VDBG)
                    Log.w(TAG, "warning for access here");
        }
    }

}
