/*
 * Applies a power policy on supported devices whenever the power mode or the foreground app
 * changes. It sets the touch level, the process-manager power policy, a thermal balance-mode sysfs
 * node, a Harman Kardon audio setting and the backlight policy, and each action is gated by a flag
 * parsed from a cloud JSON string. init creates one instance at API 30 or higher on listed
 * devices, and that instance registers with the events aggregator for messages handled on its
 * looper. onCloudFunctionUpdated stores the JSON in settings and posts MSG_CLOUD_UPDATE.
 * handleMessage then re-parses the config or records the mode, and reapplies the whole policy for
 * the stored mode.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.LocalLog;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import miui.process.ForegroundInfo;
import miui.util.ITouchFeature;
import miui.util.ReflectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerModeHandler extends Handler {
    private static final String TAG = "PowerModeHandler";
    public static final String SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE = "settings_system_harman_kardon_enable";
    private static final String CLOUD_POWER_MODE_OPTIMIZATION = "power_mode_optimization";
    private static final String THERMAL_BALANCE_MODE = "/sys/class/thermal/thermal_message/balance_mode";
    /**
     * Set only by init, so it stays null on unsupported devices or before init runs.
     */
    private static PowerModeHandler sInstance = null;
    /**
     * Read once per instance from the "power.mode" log tag, and gates the verbose config and
     * message logs.
     */
    private final boolean DBG_CPU = Log.isLoggable("power.mode", Log.DEBUG);
    private final int MSG_CLOUD_UPDATE = 1;
    private Context mContext;
    private ITouchFeature mTouchFeature;
    /**
     * Foreground packages that switch Harman Kardon audio off while mPowerMode is 2.
     */
    private String[] mGpsPkgName = {"com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map"};
    private ForegroundInfo mForegroundInfo = null;
    /**
     * Keeps the most recent 128 entries, which dump prints after the flags.
     */
    private LocalLog mLocalLog = new LocalLog(128);

    public static final int POWER_MODE_ENTER_SAVE = 1;
    public static final int POWER_MODE_QUIT_SAVE = 3;

    /**
     * Starts at 2, the only mode in which foreground changes drive the audio setting;
     * setPowerModeState reads 1, 2 and 3.
     */
    private int mPowerMode = 2;

    /**
     * These five flags stay false until a cloud JSON turns them on, and each action method returns
     * early while its flag is false.
     */
    private boolean mIsBacklightOn = false;
    private boolean mIsBackgroundresidencyOn = false;
    private boolean mIsTpOn = false;
    private boolean mIsHarmanKardonOn = false;
    private boolean mIsBoostOn = false;
    /**
     * True only after this class switched audio off, so audio that the user had already disabled
     * is never switched back on here.
     */
    private boolean mHarmanKardon = false;

    private PowerModeHandler(Context context, Looper looper) {
        super(looper);
        Log.i(TAG, "PowerModeHandler constructive");
        mContext = context;
        // If the aggregator is null, no foreground or power-mode messages arrive and
        // mForegroundInfo stays null.
        EventsAggregator mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (mEventsAggregator != null) {
            mForegroundInfo = mEventsAggregator.getForegroundInfo();
            mEventsAggregator.registerForForegroundInfo(this);
            mEventsAggregator.registerPowerModeListener(this);
        }
        ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        // Built with this handler, so onChange runs on the same looper as handleMessage and the
        // flags are only touched from that thread.
        ContentObserver cloudChangeObserver = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateConfig();
            }
        };
        cr.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_POWER_MODE_OPTIMIZATION), false, cloudChangeObserver);

        updateConfig();
        mTouchFeature = ITouchFeature.getInstance();
    }

    static PowerModeHandler getInstance() {
        return sInstance;
    }

    /**
     * Returns null without creating anything on unsupported devices or below API 30; otherwise it
     * creates the instance once, under the class lock.
     */
    static synchronized PowerModeHandler init(Context context, Looper looper) {
        if (!isSupportDevice() || Build.VERSION.SDK_INT < 30) {
            Log.i(TAG, "PowerModeHandler init failed");
            return null;
        }
        if (sInstance == null) {
            sInstance = new PowerModeHandler(context, looper);
        }
        return sInstance;
    }

    public static boolean isSupportDevice() {
        String[] str = {"odin", "cmi", "cas", "lmi", "umi", "apollo", "thyme", "alioth", "star", "mars", "venus", "haydn", "ginkgo",
                        "lime", "cannon", "camellia", "picasso", "gauguin", "chopin", "pissarro", "pissarropro", "psyche", "cezanne", "willow",
                        "laurus", "atom", "bomb", "elish", "aresin", "enuma", "ares", "renoir", "vili", "selene", "agate", "iris",
                        "lisa", "mona", "evergo", "merlin", "eos", "aliothin", "sweet", "lime", "tucana", "dandelion", "toco", "surya",
                        "olive", "olivelite", "pine", "phoenix", "onc", "lavender", "violet", "olivewood", "courbet", "mojito", "vayu",
                        "pissarroin", "pissarroinpro", "amber", "ingres", "zeus", "cupid", "matisse", "rubens", "angelica", "angelican",
                        "angelicain", "cattail", "galahad", "haydnin", "phoenixin", "onclite", "rainbow", "citrus", "cannong",
                        "camellian", "vangogh", "monet", "lemon", "pomelo", "bhima", "sunny", "karna", "curtana", "excalibur", "joyeuse",
                        "gram", "sweetin", "merlinnfc", "evergreen", "gauguinpro", "gauguininpro", "lmipro", "lmiin", "lmiinpro", "veux", "peux"};

        // A linear scan that returns true on the first series that matches.
        for (int i = 0; i < str.length; i++) {
            if (Utils.isBelongToDeviceSeries(str[i])) {
                return true;
            }
        }

        return false;
    }

    public static void onCloudFunctionUpdated(Context context, JSONObject cloud) {
        if (!isSupportDevice()) {
            return;
        }
        // A missing key gives "", which is stored when it differs; updateConfig then returns early
        // and keeps the flags it parsed before.
        String config = cloud.optString("power_mode_optimization", "");
        if (!config.equals(SimpleSettings.Misc.getString(context, "power_mode_optimization", ""))) {
            SimpleSettings.Misc.putString(context, "power_mode_optimization", config);
            if (sInstance != null) {
                sInstance.sendMessage(sInstance.obtainMessage(sInstance.MSG_CLOUD_UPDATE, config));
            }
        }
    }

    /**
     * The setting is read with a default of 2; the values 1 and 2 count as on. Example: enable
     * with state 2 writes 0 and sets mHarmanKardon true. Disable with state 0 then writes 1 and
     * resets mHarmanKardon to false.
     */
    private void setHarmanKardon(boolean enable) {
        if (!mIsHarmanKardonOn) {
            return;
        }

        int state = Settings.Global.getInt(mContext.getContentResolver(),
                PowerModeHandler.SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 2);
        boolean harmankardonOn = state == 1 || state == 2;

        if (enable && harmankardonOn) {
            writeLocalLog("Close HarmanKardon Audio");
            Settings.Global.putInt(mContext.getContentResolver(),
                    PowerModeHandler.SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 0);
        } else if (!enable && !harmankardonOn && mHarmanKardon) {
            writeLocalLog("Open HarmanKardon Audio");
            Settings.Global.putInt(mContext.getContentResolver(),
                    PowerModeHandler.SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 1);
        } else {
            // No write happens, so mHarmanKardon keeps its earlier value.
            return;
        }
        mHarmanKardon = harmankardonOn;
    }

    /**
     * Level 3 switches audio off and any other level may restore it. Levels 2 and 3 enable the
     * backlight policy and level 1 disables it.
     */
    private void setPowerModeState(int power_level) {
        setTouchFeature(power_level);
        switchProcessManager(power_level);
        writeTpBalanceMode(power_level);
        if (power_level == 3) {
            setHarmanKardon(true);
        } else {
            setHarmanKardon(false);
        }

        if (power_level > 1) {
            updateBacklightMode(true);
        } else {
            updateBacklightMode(false);
        }
    }

    private void setTouchFeature(int powerLevel) {
        if (!mIsTpOn) {
            return;
        }
        // The level is inverted for the touch panel: mode 1 becomes touch level 3, and modes 2 or
        // 3 become touch level 1.
        if (powerLevel <= 1) {
            powerLevel = 3;
        } else {
            powerLevel = 1;
        }

        writeLocalLog("mTouchFeature power_level =" + powerLevel);
        CommonAdapter.setTouch(mTouchFeature, powerLevel);
    }

    private void switchProcessManager(int powerLevel) {
        if (!mIsBackgroundresidencyOn) {
            return;
        }
        // The class and fields are looked up again on every call.
        Class<?> progMgrClass = ReflectionUtils.tryFindClass("miui.process.ProcessManager", ClassLoader.getSystemClassLoader());
        Field powerPolicyMode = ReflectionUtils.tryFindField(progMgrClass, "POWER_POLICY_SAVING_MODE");
        Field powerPolicyEquilibriaMode = ReflectionUtils.tryFindField(progMgrClass, "POWER_POLICY_EQUILIBRIA_MODE");
        Field powerPolicyPerformance = ReflectionUtils.tryFindField(progMgrClass, "POWER_POLICY_PERFORMANCE_MODE");
        int mode = 0;
        try {
            switch(powerLevel) {
                case 1:
                    mode = powerPolicyPerformance.getInt(null);
                    break;
                case 2:
                    mode = powerPolicyEquilibriaMode.getInt(null);
                    break;
                case 3:
                    mode = powerPolicyMode.getInt(null);
                    break;
            }
        } catch (Exception ex) {
            return;
        }

        // A level outside 1 to 3 leaves mode at 0, and that value is still passed here.
        ReflectionUtils.tryCallStaticMethod(progMgrClass, "switchPowerPolicyMode", Void.class, mode);
        writeLocalLog("switchPowerPolicyMode: mode =" + mode);
    }

    /**
     * Only the JSON constructor can throw. A malformed string or an empty one leaves all five
     * flags unchanged, while a valid object without a key sets that flag to false.
     */
    private void updateConfig() {
        String newCloud = SimpleSettings.Misc.getString(mContext, CLOUD_POWER_MODE_OPTIMIZATION, "");
        if (newCloud.isEmpty()) {
            if (DBG_CPU) {
                Log.d(TAG, "updateConfig empty cloud");
            }
            return;
        }

        try {
            JSONObject cloud = new JSONObject(newCloud);
            mIsBacklightOn = cloud.optBoolean("backlight", false);
            mIsBackgroundresidencyOn = cloud.optBoolean("background_residency", false);
            mIsTpOn = cloud.optBoolean("tp", false);
            mIsHarmanKardonOn = cloud.optBoolean("harman_kardon", false);
            mIsBoostOn = cloud.optBoolean("boost", false);
        } catch (JSONException e) {
            Log.e(TAG, "updateConfig error", e);
        }
        if (DBG_CPU) {
            Log.i(TAG, "updateConfig newCloud = " + newCloud
                + " mIsBacklightOn = " + mIsBacklightOn + " mIsBackgroundresidencyOn = " + mIsBackgroundresidencyOn
                + " mIsTpOn = " + mIsTpOn
                + " mIsHarmanKardonOn = " + mIsHarmanKardonOn
                + " mIsBoostOn = " + mIsBoostOn
            );
        }
    }

    private void writeLocalLog(String content) {
        Log.i(TAG, content);
        mLocalLog.log(content);
    }

    private void writeTpBalanceMode(int tp) {
        if (!mIsBoostOn) {
            return;
        }

        // Devices without this node skip the write silently.
        File file = new File(THERMAL_BALANCE_MODE);
        if (!file.exists()) {
            return;
        }
        FileOutputStream os = null;

        try {
            // The node is opened fresh on each call and written with the raw mode as decimal text,
            // so mode 3 writes "3".
            os = new FileOutputStream(file);
            String tpStr = Integer.toString(tp);
            writeLocalLog("writeTpBalanceMode tp =" + tp);
            os.write(tpStr.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "io failed to write", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "io failed to close", e);
                }
            }
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump PowerModeHandler mIsBacklightOn = " + mIsBacklightOn + " mIsBackgroundresidencyOn = " + mIsBackgroundresidencyOn
            + " mIsTpOn = " + mIsTpOn
            + " mIsHarmanKardonOn = " + mIsHarmanKardonOn
            + " mIsBoostOn = " + mIsBoostOn
        );
        mLocalLog.dump(fd, pw, args);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOUD_UPDATE:
                if(DBG_CPU) Log.d(TAG, "MSG_CONFIG_UPDATE " + msg.obj);
                updateConfig();
                break;
            case -9: // foreground app changed
                // The foreground info is stored even when the audio flag is off.
                mForegroundInfo = (ForegroundInfo) msg.obj;
                if (!mIsHarmanKardonOn) {
                    if (DBG_CPU) {
                        Log.d(TAG, "mIsHarmanKardonOn =" + mIsHarmanKardonOn);
                    }
                    return;
                }
                // In modes 1 and 3, setPowerModeState alone decides the audio. In mode 2, a
                // foreground package such as "com.tencent.map" switches audio off and any other
                // package lets it be restored.
                if (mPowerMode == 2) {
                    if (ArrayUtils.contains(mGpsPkgName, mForegroundInfo.mForegroundPackageName)) {
                        setHarmanKardon(true);
                    }
                    if (!ArrayUtils.contains(mGpsPkgName, mForegroundInfo.mForegroundPackageName)) {
                        setHarmanKardon(false);
                    }
                }
                return;
            case -22: // power mode changed
                // arg1 carries the new mode, which stays in effect until the next change.
                mPowerMode = msg.arg1;
                writeLocalLog("powerMode =" + mPowerMode);
                break;
            default:
                Log.w(TAG, "warning for access here");
                return;
        }
        setPowerModeState(mPowerMode);
    }

    /**
     * The method is looked up by reflection on IPowerKeeperPolicy and invoked on the policy from
     * the "whetstone.activity" service. Any exception, including a missing method, goes to the
     * local log instead of being thrown.
     */
    public void updateBacklightMode(boolean enable)
    {
        if (!mIsBacklightOn) {
            return;
        }

        Method isBacklightEnableMethod = null;
        try {
            isBacklightEnableMethod = IPowerKeeperPolicy.class.getDeclaredMethod("isBacklightEnable", boolean.class);
            IWhetstoneActivityManager mWSProxy = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
            if (mWSProxy == null) {
                writeLocalLog("updateBacklightMode return for mWSProxy");
                return ;
            }

            IPowerKeeperPolicy instance = mWSProxy.getPowerKeeperPolicy();

            if (instance == null) {
                writeLocalLog("updateBacklightMode return for null instance");
                return ;
            }

            isBacklightEnableMethod.invoke(instance, enable);
            writeLocalLog("updateBacklightMode enable ="+enable);
        } catch (Exception e) {
            writeLocalLog("updateBacklightMode excecption e="+e);
        }
    }
}
