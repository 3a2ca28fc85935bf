/*
 * Records power-related events in memory and, when analytics upload is allowed, also sends most of
 * them as analytics actions. getInstance returns a singleton, and init must be called on it before
 * events arrive. init stores the PowerKeeperManager and registers a receiver on the background
 * thread for battery, sync, location-mode and device-idle broadcasts. Those broadcasts update the
 * sync flag and location mode, add system doze records and add throttled high-temperature
 * snapshots. The public state-change methods append JsonUnit entries to per-category lists or
 * per-package maps, each guarded by its own lock. dump serializes the collections into one JSON
 * line, and clear empties most of them.
 */
package com.miui.powerkeeper.infocollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoCollectManager {
    static final String TAG = InfoCollectManager.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private PowerKeeperManager mPowerKeeperManager;
    /**
     * Lists of JsonUnit entries in arrival order; each list object also serves as the lock for its
     * own contents.
     */
    private final ArrayList mParoledInfoList;
    private final ArrayList mScreenStateInfoList;
    private final ArrayList mForceIdleList;
    private final ArrayList mDozeInfoList;
    private final ArrayList mSystemDozeInfoList;
    /**
     * Temperature snapshots are stored as JSONObjects directly, so dump can embed this array
     * without conversion; it is locked on itself like the lists.
     */
    private final JSONArray mTempInfoList;
    /**
     * Map from package name to an ArrayList of JsonUnit entries; a package's list is created on
     * its first event and grows until clear.
     */
    private final HashMap mFrozenInfoMap;
    private final HashMap mActiveInfoMap;
    private final HashMap mSettingsInfoMap;

    private Context mContext;
    /**
     * Receiver callbacks run on the shared background thread through this handler, not on the main
     * thread.
     */
    private final Handler mHandler = new Handler(BackgroundThread.get().getLooper());

    private static InfoCollectManager sInstance;

    /* temperature monitoring */
    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED =
            "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private static final long MIN_DURATION = 5 * 60 * 1000;
    /**
     * Minimum gap of 10 minutes, in elapsed-realtime milliseconds, between two recorded
     * temperature snapshots.
     */
    private static final long DEFAULT_DURATION = 10 * 60 * 1000;
    private static final long MAX_DURATION = 30 * 60 * 1000;
    /**
     * A battery change broadcast whose temperature is at or above this value is a candidate for a
     * snapshot.
     */
    private static final int TEMP_THROSHOLD = 35;

    private static final String ACTION_SYNC_STATE_CHANGED
            = "android.intent.action.SYNC_STATE_CHANGED";
    /**
     * Latest "active" extra from the sync broadcast; it stays false until the first such
     * broadcast.
     */
    boolean mIsSyncActive = false;
    /**
     * Latest Settings.Secure.LOCATION_MODE, read only after a mode-change broadcast; it stays 0
     * until one arrives.
     */
    int mLocationMode = 0;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION:" + intent.getAction());

            if (ACTION_SYNC_STATE_CHANGED.equals(intent.getAction())) {
                mIsSyncActive = intent.getBooleanExtra("active", false);
                Log.i(TAG, "mIsSyncActive:" + mIsSyncActive);
            } else if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
                mLocationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                Log.i(TAG, "mLocationMode:" + mLocationMode);
            } else if (ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                try {
                    // isDeviceIdleMode is reached through reflection; if the lookup or the call
                    // fails, the error is logged and no system doze entry is recorded.
                    Method isDeviceIdleModeMethod = PowerManager.class.getDeclaredMethod(
                            "isDeviceIdleMode");
                    boolean isDeviceIdleMode = (boolean) isDeviceIdleModeMethod.invoke(
                            powerManager);
                    systemDozeStateChanged(isDeviceIdleMode, System.currentTimeMillis());
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "Cannot find isDeviceIdleMode Method", e);
                }
            } else {
                // Actions not matched above fall through to here, which with the filter built in
                // init means the battery change broadcast.
                int temperature = BatteryInfoUtils.getTemperature(intent);
                if (temperature >= TEMP_THROSHOLD) {
                    final long now = SystemClock.elapsedRealtime();
                    /* by default avoid more than 1 record in 10 minutes */
                    if (now - mLastRecordTime > DEFAULT_DURATION) {
                        mLastRecordTime = now;
                        collectBatteryTempWarningStatus(temperature);
                    }
                }
            }
        }
    };
    /**
     * Elapsed-realtime of the last temperature snapshot; it starts at minus DEFAULT_DURATION so
     * that the first hot reading after boot passes the gap check.
     */
    long mLastRecordTime;
    /* temperature monitoring */

    private InfoCollectManager(Context context) {
        mContext = context;
        mParoledInfoList = new ArrayList();
        mScreenStateInfoList = Lists.newArrayList();
        mForceIdleList = Lists.newArrayList();
        mDozeInfoList = new ArrayList();
        mSystemDozeInfoList = new ArrayList();
        mTempInfoList = new JSONArray();
        mFrozenInfoMap = new HashMap();
        mActiveInfoMap = new HashMap();
        mSettingsInfoMap = new HashMap();
        mLastRecordTime = -DEFAULT_DURATION;
    }

    /**
     * Must run before battery broadcasts are handled, because collectBatteryTempWarningStatus
     * dereferences mPowerKeeperManager; it is assigned here before the receiver is registered.
     */
    public void init(PowerKeeperManager powerKeeper) {
        mPowerKeeperManager = powerKeeper;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_SYNC_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // The idle-mode action name is read reflectively on M and later; if that fails, only
        // battery, sync and location broadcasts are received.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Field actionFiled = PowerManager.class.getDeclaredField(
                        "ACTION_DEVICE_IDLE_MODE_CHANGED");
                filter.addAction((String) actionFiled.get(null));
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Cannot find ACTION_DEVICE_IDLE_MODE_CHANGED", e);
            }
        }
        // UserHandle.ALL delivers these broadcasts for every user, and the handler makes onReceive
        // run on the background thread.
        mContext.registerReceiverAsUser(mReceiver, UserHandle.ALL, filter, null, mHandler);
    }

    /**
     * Static synchronization makes the lazy creation happen once even when several threads call
     * this first.
     */
    synchronized public static InfoCollectManager getInstance(Context context) {
        if (sInstance == null) {
            // The singleton keeps the application context, so no short-lived caller context is
            // retained.
            sInstance = new InfoCollectManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /* temperature monitoring */
    public void collectBatteryTempWarningStatus(int temperature) {
        // Builds one snapshot of device state at the moment of a hot reading; it needs init to
        // have run, because it asks mPowerKeeperManager for the screen state.
        JSONObject jsonObject = new JSONObject();
        String netType;
        if (NetUtils.isWifiConnected(mContext)) {
            netType = "wifi";
        } else if (NetUtils.isMobileConnected(mContext)) {
            netType = "mobile";
        } else {
            netType = "none";
        }

        String top;
        // Five top packages are captured while the screen is on and ten while it is off.
        if (mPowerKeeperManager.isScreenOn()) {
            top = InfoCollectHelper.getInstance(mContext).getTopPackages(5);
        } else {
            top = InfoCollectHelper.getInstance(mContext).getTopPackages(10);
        }

        // The stored timestamp is wall-clock time, separate from the elapsed-realtime value used
        // for throttling.
        long now = System.currentTimeMillis();
        long netSpeed = InfoCollectHelper.getInstance(mContext).getNetworkSpeed();
        int screenLight = BatteryInfoUtils.getScreenBrightness(mContext);

        // The snapshot is appended only after every put succeeds, so a JSONException drops the
        // local record while the analytics upload below still goes ahead.
        try {
            jsonObject.put("temperature", temperature);
            jsonObject.put("top", top);
            jsonObject.put("sync", mIsSyncActive);
            jsonObject.put("net_type", netType);
            jsonObject.put("timestamp", now);
            jsonObject.put("net_speed", netSpeed);
            jsonObject.put("gps", mLocationMode);
            jsonObject.put("screen_light", screenLight);
            synchronized (mTempInfoList) {
                mTempInfoList.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The analytics upload is gated separately and does not depend on whether the local record
        // was stored.
        if (Utils.canUploadAnalytics(mContext, 3)) {
            AnalyticsAction.AnalyticsActionBuilder builder = getAnalyticsActionBuilder("temperature");
            builder.addParam("temperature", temperature);
            builder.addParam("top", top);
            builder.addParam("sync", mIsSyncActive);
            builder.addParam("net_type", netType);
            builder.addParam("timestamp", now);
            builder.addParam("net_speed", netSpeed);
            builder.addParam("gps", mLocationMode);
            builder.addParam("screen_light", screenLight);
            track(builder);
        }
    }

    /**
     * Every analytics action shares one event name, and status distinguishes the category, such as
     * "doze" or "freeze".
     */
    private AnalyticsAction.AnalyticsActionBuilder getAnalyticsActionBuilder(String status) {
        return new AnalyticsAction.AnalyticsActionBuilder(
                "powerkeeper_hidemodeinfo", status);
    }

    private void track(AnalyticsAction.AnalyticsActionBuilder builder) {
        AnalyticsAction action = builder.build();
        AnalyticsManager.getInstance(mContext).track(action);
    }

    /**
     * Appends an enter or exit entry keyed by the given time and also uploads it when analytics
     * upload is allowed.
     */
    public void paroledStateChanged(boolean paroled, long time) {
        String key = paroled ? "enter" : "exit";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mParoledInfoList) {
            mParoledInfoList.add(info);
        }

        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("paroled").addParam(key, time));
        }
        if (DEBUG) {
            Log.d(TAG, "paroledStateChanged, status = " + key);
        }
    }

    /**
     * Screen changes are only kept locally, with no analytics upload.
     */
    public void screenStateChanged(boolean screenOn, long time) {
        String key = screenOn ? "screen_on" : "screen_off";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mScreenStateInfoList) {
            mScreenStateInfoList.add(info);
        }
        if (DEBUG) {
            Log.d(TAG, "screenStateChanged, screenOn = " + screenOn);
        }
    }

    /**
     * Force-idle changes are likewise kept locally only.
     */
    public void forceIdle(boolean forceIdle, long time) {
        String key = forceIdle ? "enter" : "exit";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mForceIdleList) {
            mForceIdleList.add(info);
        }
        if (DEBUG) {
            Log.d(TAG, "forceIdle, forceIdle = " + forceIdle);
        }
    }

    public void dozeStateChanged(boolean doze, long time) {
        String key = doze ? "enter" : "exit";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mDozeInfoList) {
            mDozeInfoList.add(info);
        }

        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("doze").addParam(key, time));
        }
        if (DEBUG) {
            Log.d(TAG, "dozeStateChanged, status = " + key);
        }
    }

    /**
     * Called by the receiver with wall-clock time when the idle-mode broadcast arrives, and may
     * also be called directly.
     */
    public void systemDozeStateChanged(boolean doze, long time) {
        String key = doze ? "enter" : "exit";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mSystemDozeInfoList) {
            mSystemDozeInfoList.add(info);
        }

        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("system_doze").addParam(key, time));
        }
        if (DEBUG) {
            Log.d(TAG, "systemDozeStateChanged, status = " + key);
        }
    }

    /**
     * Shared by the bg, standby and fg entry points; an empty or null package is ignored, and the
     * analytics parameter is named after the package with the value {key: time}.
     */
    private void appActiveStatusChanged(String pkg, String key, long time) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mActiveInfoMap) {
            // The first event for a package creates its list, and later events append to that
            // list.
            if (mActiveInfoMap.get(pkg) != null) {
                ((ArrayList) mActiveInfoMap.get(pkg)).add(info);
            } else {
                ArrayList list = new ArrayList();
                list.add(info);
                mActiveInfoMap.put(pkg, list);
            }
        }

        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("active").addParam(pkg, info.toJsonObject()));
        }
        if (DEBUG) {
            Log.d(TAG, "appActiveStatusChanged, pkg = " + pkg + ", status = " + key);
        }
    }

    public void appGotoBackground(String pkg, long time) {
        appActiveStatusChanged(pkg, "bg", time);
    }

    /**
     * A shared uid maps to several packages, and each package gets its own "bg" entry; an unknown
     * uid yields null and records nothing.
     */
    public void uidGotoBackground(int uid, long time) {
        String[] pkgs = mContext.getPackageManager().getPackagesForUid(uid);
        if (pkgs == null || pkgs.length == 0) {
            return;
        }
        for (String pkg:pkgs) {
            appActiveStatusChanged(pkg, "bg", time);
        }
    }

    public void appGotoIdle(String pkg, long time) {
        appActiveStatusChanged(pkg, "standby", time);
    }

    public void appBecomeForeground(String pkg, long time) {
        appActiveStatusChanged(pkg, "fg", time);
    }

    /**
     * Records the frozen state once for each package of the uid, and records nothing if the uid
     * has no packages.
     */
    public void uidFrozenStatusChanged(int uid, boolean frozen, long time) {
        String[] pkgs = mContext.getPackageManager().getPackagesForUid(uid);
        if (pkgs == null || pkgs.length == 0) {
            return;
        }
        for (String pkg:pkgs) {
            appFrozenStatusChanged(pkg, frozen, time);
        }
    }

    public void appFrozenStatusChanged(String pkg, boolean frozen, long time) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        String key = frozen ? "enter" : "exit";
        JsonUnit info = new JsonUnit(key, time);
        synchronized (mFrozenInfoMap) {
            if (mFrozenInfoMap.get(pkg) != null) {
                ((ArrayList)mFrozenInfoMap.get(pkg)).add(info);
            } else {
                ArrayList list = new ArrayList();
                list.add(info);
                mFrozenInfoMap.put(pkg, list);
            }
        }

        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("freeze").addParam(pkg, info.toJsonObject()));
        }
        if (DEBUG) {
            Log.d(TAG, "appFrozenStatusChanged, pkg = " + pkg + ", status = " + key);
        }
    }

    /**
     * Each call appends three units in order (before, after, timestamp), so a package's list grows
     * in triples. For example, two calls give six entries.
     */
    public void appSettingsChanged(String pkg, String beforeValue, String afterValue) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        final long now = System.currentTimeMillis();
        JsonUnit infoBefore = new JsonUnit("before", beforeValue);
        JsonUnit infoAfter = new JsonUnit("after", afterValue);
        JsonUnit timestamp = new JsonUnit("timestamp", now);
        synchronized (mSettingsInfoMap) {
            if (mSettingsInfoMap.get(pkg) != null) {
                ((ArrayList)mSettingsInfoMap.get(pkg)).add(infoBefore);
            } else {
                ArrayList list = new ArrayList();
                list.add(infoBefore);
                mSettingsInfoMap.put(pkg, list);
            }

            ((ArrayList)mSettingsInfoMap.get(pkg)).add(infoAfter);
            ((ArrayList)mSettingsInfoMap.get(pkg)).add(timestamp);
        }

        // Before and after values go out as two separate actions that carry the same timestamp.
        if (Utils.canUploadAnalytics(mContext, 3)) {
            track(getAnalyticsActionBuilder("settings")
                    .addParam(pkg, infoBefore.toJsonObject()).addParam("timestamp", now));
            track(getAnalyticsActionBuilder("settings")
                    .addParam(pkg, infoAfter.toJsonObject()).addParam("timestamp", now));
        }
        if (DEBUG) {
            Log.d(TAG, "appSettingsChanged, pkg = " + pkg + ", before = "
                    + beforeValue + ", after = " + afterValue);
        }
    }

    /**
     * Writes a single JSON line of the form {"info_collect":[...]} between two marker lines.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("#######dump InfoCollectManager#######");
        JSONObject jsonObject = new JSONObject();
        JSONObject paroledJsonObject;
        // Each collection is converted under its own lock, one after another, so the dump is not a
        // single atomic snapshot across collections.
        synchronized (mParoledInfoList) {
            paroledJsonObject = JsonUnit.convert2Json("paroled", mParoledInfoList);
        }
        JSONObject screenStateJsonObject;
        synchronized (mScreenStateInfoList) {
            screenStateJsonObject = JsonUnit.convert2Json("screen", mScreenStateInfoList);
        }
        JSONObject forceIdleJsonObject;
        synchronized (mForceIdleList) {
            forceIdleJsonObject = JsonUnit.convert2Json("force_idle", mForceIdleList);
        }
        JSONObject dozeJsonObject;
        synchronized (mDozeInfoList) {
            dozeJsonObject = JsonUnit.convert2Json("doze", mDozeInfoList);
        }
        JSONObject systemDozeJsonObject;
        synchronized (mSystemDozeInfoList) {
            systemDozeJsonObject = JsonUnit.convert2Json("system_doze", mSystemDozeInfoList);
        }
        JSONObject activeJsonObject;
        synchronized (mActiveInfoMap) {
            activeJsonObject = JsonUnit.convert2Json("active", mActiveInfoMap);
        }
        JSONObject frozenJsonObject;
        synchronized (mFrozenInfoMap) {
            frozenJsonObject = JsonUnit.convert2Json("freeze", mFrozenInfoMap);
        }
        JSONObject settingsJsonObject;
        synchronized (mSettingsInfoMap) {
            settingsJsonObject = JsonUnit.convert2Json("settings", mSettingsInfoMap);
        }
        JSONArray jsonArray = new JSONArray();
        // The array holds paroled, screen, force_idle, doze, system_doze, active, freeze and
        // settings, followed by the temperature object.
        jsonArray.put(paroledJsonObject).put(screenStateJsonObject)
                .put(forceIdleJsonObject).put(dozeJsonObject).put(systemDozeJsonObject)
                .put(activeJsonObject).put(frozenJsonObject).put(settingsJsonObject);
        try {
            JSONObject tempInfoObject = new JSONObject();
            synchronized (mTempInfoList) {
                // The live temperature array is embedded itself, and it is serialized when
                // toString runs below.
                tempInfoObject.put("temperature", mTempInfoList);
            }
            jsonArray.put(tempInfoObject);
            jsonObject.put("info_collect", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pw.println(jsonObject.toString());
        pw.println("#######dump InfoCollectManager==end==#######");
    }

    /**
     * Screen-state and force-idle entries are not emptied here.
     */
    public void clear() {
        synchronized (mParoledInfoList) {
            mParoledInfoList.clear();
        }
        synchronized (mDozeInfoList) {
            mDozeInfoList.clear();
        }
        synchronized (mSystemDozeInfoList) {
            mSystemDozeInfoList.clear();
        }
        synchronized (mTempInfoList) {
            // Removing from the last index down keeps the remaining indices stable while entries
            // are deleted.
            for (int i = mTempInfoList.length() - 1; i >= 0; i--) {
                mTempInfoList.remove(i);
            }
        }
        synchronized (mFrozenInfoMap) {
            mFrozenInfoMap.clear();
        }
        synchronized (mActiveInfoMap) {
            mActiveInfoMap.clear();
        }
        synchronized (mSettingsInfoMap) {
            mSettingsInfoMap.clear();
        }
    }

}
