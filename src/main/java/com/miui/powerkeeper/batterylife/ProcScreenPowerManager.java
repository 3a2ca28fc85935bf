/*
 * Tracks screen energy per app for a configured set of packages. It samples cumulative per-package
 * counters from the battery stats service, adds the growth since the last sample to a running
 * total, and then moves the baseline forward. The constructor reads the charging state, the
 * average screen-on current and the package list from settings, loads per-package brightness
 * profiles, and subscribes a background handler to foreground-change and screen-on events. Those
 * events seed a zero total and a baseline snapshot through initPkgsData. doUploadAppScreenPower
 * and onBatteryChanged later loop over the keys of the total map, so a package is only sampled
 * after it has been seeded.
 */
package com.miui.powerkeeper.batterylife;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BackgroundThread;
import com.android.internal.os.PowerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.data.AppScreenPowerData;
import com.miui.powerkeeper.batterylife.data.ScreenPowerProfile;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.logsystem.utils.GsonUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.AssetUtils;
import com.miui.powerkeeper.utils.ReflectionUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.os.Build;
import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcScreenPowerManager {
    private static final String TAG = "ProcScreenPowerManager";
    /**
     * Divides (mA × ms) products to get mAh. For example, 200 mA held for 1,800,000 ms gives 200 ×
     * 1,800,000 / 3,600,000 = 100 mAh.
     */
    private static final double MILLIS_IN_HOUR = 3600 * 1000;
    /**
     * Tolerance used by calculateAppsBinPower to treat a profile value as zero.
     */
    private static final double ZERO = 1.e-6;
    /**
     * Length assumed for every brightness bin array; the add, diff and power loops all index bins
     * 0..99.
     */
    private static final int SCREEN_BRIGHT_BINS = 100;

    /**
     * Running totals per package, built only by adding deltas; new entries start from an empty
     * AppScreenPowerData.
     */
    private ArrayMap<String, AppScreenPowerData> mTotalAppScreenPowerMap = new ArrayMap();
    /**
     * Baseline per package: the last cumulative counters read from battery stats, which are
     * subtracted from the next reading.
     */
    private ArrayMap<String, AppScreenPowerData> mLastAppScreenPowerMap = new ArrayMap();
    /**
     * Stays empty when the asset cannot be loaded, in which case calculateAppsBinPower returns 0
     * for every package.
     */
    private List<ScreenPowerProfile> mAppScreenPowerProfiles = new ArrayList<>();

    /**
     * Explicit allow-list. When it is non-null, isAppSupport consults only this list and ignores
     * isSupprotAllPkgs.
     */
    private String[] mSupportPkgs;
    private boolean isSupprotAllPkgs;
    private IBatteryStats mBatteryStats;
    private Context mContext;
    private double mScreenOnMah;
    /**
     * Last known charging state; onBatteryChanged acts only when the new state differs from it.
     */
    private boolean mOnBattery;
    /**
     * Stays null when the settings string is empty, because the constructor returns before
     * creating it or registering for events.
     */
    private Handler mHandler;

    public ProcScreenPowerManager(Context context) {
        mContext = context;
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        final Intent batteryStatus = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only CHARGING and FULL count as plugged in; any other status, including a missing extra
        // (-1), sets mOnBattery to true.
        mOnBattery = status != BatteryManager.BATTERY_STATUS_CHARGING &&
                status != BatteryManager.BATTERY_STATUS_FULL;
        mBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService(
                BatteryStats.SERVICE_NAME));
        final PowerProfile powerProfile = new PowerProfile(mContext);
        // Average screen-on current, used as the base term of every per-package estimate.
        mScreenOnMah = powerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON);
        isSupprotAllPkgs = false;

        String json = SimpleSettings.Misc.getString(mContext, "proc_cpu_time_in_state", "");
        // With no settings string, no profiles are loaded and no events arrive, so no package is
        // seeded by this class's own handler.
        if (json.length() <= 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // When pkgList_all is present, the regional keys are ignored. Any value other than
            // "all" leaves mSupportPkgs null and isSupprotAllPkgs false, so no package is
            // supported.
            if (obj.has("pkgList_all")) {
                String pkgList = obj.optString("pkgList_all");
                Log.d(TAG, "pkgList1:" + pkgList);
                if ((pkgList.length() > 0) && "all".equalsIgnoreCase(pkgList)) {
                    mSupportPkgs = null;
                    isSupprotAllPkgs = true;
                }
            } else {
                String pkgList;
                // Picks the international or the domestic list key based on the build flag.
                if (Build.IS_INTERNATIONAL_BUILD) {
                    pkgList = obj.optString("pkgList_intl");
                } else {
                    pkgList = obj.optString("pkgList");
                }
                Log.d(TAG, "pkgList2:" + pkgList);
                // An empty value leaves the list null, "none" sets it to null explicitly, and
                // anything else is split on semicolons; "a.b;c.d" gives two entries.
                if (pkgList.length() > 0) {
                    if ("none".equalsIgnoreCase(pkgList)) {
                        mSupportPkgs = null;
                    } else {
                        mSupportPkgs = pkgList.split(";");
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; construction continues, so profiles and event
            // registration still happen without a package list.
            e.printStackTrace();
        }
        initPowerData();

        // Messages run on the shared background looper, so the map updates made from handleMessage
        // happen on that thread.
        mHandler = new Handler(BackgroundThread.getHandler().getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                ProcScreenPowerManager.this.handleMessage(msg);
            }
        };

        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();

        if (eventsAggregator != null) {

            eventsAggregator.registerForForegroundInfo(mHandler);

            eventsAggregator.registerForScreenOn(mHandler, null);
        }
    }

    /**
     * Adds the delta into total in place and returns the same object. brightnessBinTotalTimes
     * grows by the sum of the delta's bins, so the total stays equal to the sum of its bins.
     */
    private AppScreenPowerData addDeltaData(AppScreenPowerData total, AppScreenPowerData delta) {
        total.powerMah += delta.powerMah;
        total.fgTimeMs += delta.fgTimeMs;
        for (int i = 0; i < SCREEN_BRIGHT_BINS; i++) {
            total.brightnessBinTimes[i] += delta.brightnessBinTimes[i];
            total.brightnessBinTotalTimes += delta.brightnessBinTimes[i];
        }
        return total;
    }

    /**
     * Returns null when the package names differ (TextUtils.equals treats two nulls as equal).
     * Otherwise it subtracts field by field; for example, bin 3 at 5,000 now and 2,000 before
     * gives 3,000 in the delta. The delta's bin total is summed from those differences.
     */
    private AppScreenPowerData calcDeltaData(AppScreenPowerData current,
                                             AppScreenPowerData last) {
        if (!TextUtils.equals(current.blPkgName, last.blPkgName)) {
            return null;
        }
        AppScreenPowerData delta = new AppScreenPowerData(current.blPkgName);
        delta.powerMah = current.powerMah - last.powerMah;
        delta.fgTimeMs = current.fgTimeMs - last.fgTimeMs;
        for (int i = 0; i < SCREEN_BRIGHT_BINS; i++) {
            delta.brightnessBinTimes[i] = current.brightnessBinTimes[i] - last.brightnessBinTimes[i];
            delta.brightnessBinTotalTimes += delta.brightnessBinTimes[i];
        }
        return delta;
    }

    /**
     * Uses the first non-null profile whose pkgName matches. When no profile matches, the estimate
     * is 0 and the foreground time is not converted at all.
     */
    private double calculateAppsBinPower(String pkgName, long fgTimeMs, long[] brightnessBinTimes) {
        ScreenPowerProfile appScreenProfile = null;
        for (int i = 0; i < mAppScreenPowerProfiles.size(); i++) {
            if (mAppScreenPowerProfiles.get(i) != null && TextUtils.equals(mAppScreenPowerProfiles.get(i).pkgName, pkgName)) {
                appScreenProfile = mAppScreenPowerProfiles.get(i);
                break;
            }
        }

        double approxPowerMah = 0;
        if (appScreenProfile != null) {

            // A profile whose full and HBM values are both within ZERO of zero counts as absent
            // and yields 0, even if screenLowMah is set.
            if ((Math.abs(appScreenProfile.screenFullMah) > ZERO) || (Math.abs(appScreenProfile.screenHbm) > ZERO)) {
                // Base term: the average screen-on current over the whole foreground time. The
                // per-bin terms below are added on top of it.
                approxPowerMah = mScreenOnMah * fgTimeMs / MILLIS_IN_HOUR;

                for (int bin = 0; bin < SCREEN_BRIGHT_BINS; bin++) {
                    double multiplier;
                    // Bins 0..50 interpolate linearly from low to full, and bins 51..99 go from
                    // full toward HBM in 49 steps, so bin 99 lands exactly on HBM. For example,
                    // with low 100 and full 300, bin 25 gives 100 + 200 × 25 / 50 = 200; with HBM
                    // 500, bin 99 gives 300 + 200 × 49 / 49 = 500.
                    if (bin <= 50) {
                        multiplier = appScreenProfile.screenLowMah
                                + (((appScreenProfile.screenFullMah - appScreenProfile.screenLowMah)
                                * bin) / (50.0));
                    } else {
                        multiplier = appScreenProfile.screenFullMah
                                + (((appScreenProfile.screenHbm - appScreenProfile.screenFullMah)
                                * (bin - 50)) / (49.0));
                    }
                    // Bin time in ms times the multiplier, over an hour; 36,000 ms at 200 gives 2
                    // mAh.
                    double binPower = (brightnessBinTimes[bin] * multiplier) / MILLIS_IN_HOUR;
                    if (android.os.Build.IS_DEBUGGABLE) {
                        if (binPower != 0) {
                            Log.d(TAG, "Screen bin #" + bin + ": time="
                                    + brightnessBinTimes[bin] + " power="
                                    + BatteryStats.formatCharge(binPower));
                        }
                    }
                    approxPowerMah += binPower;
                }
            }
        }

        return approxPowerMah;
    }

    /**
     * Calls getTargetScreenInfo reflectively and parses the returned parcel. Returns null when
     * there is no data or when any exception is thrown. If either leading flag is zero, it returns
     * an object whose fields are not filled from the parcel rather than null. powerMah is
     * estimated here from the profile; it is not read from the parcel.
     */
    @Nullable
    private AppScreenPowerData getCurrentAppScreenInfo(String pkgName) {
        byte[] data;
        Parcel obj = Parcel.obtain();
        AppScreenPowerData appScreenData = null;
        try {
            data = (byte[]) ReflectionUtils.callMethod(mBatteryStats, "getTargetScreenInfo", pkgName);
            if (data == null) {
                return null;
            }
            appScreenData = new AppScreenPowerData(pkgName);
            // unmarshall leaves the read position at the end of the data, so the rewind is needed
            // before reading.
            obj.unmarshall(data, 0, data.length);
            obj.setDataPosition(0);
            // screen data flag, then brightness bins flag
            if (obj.readInt() != 0 && obj.readInt() != 0) {
                // Read order must match the parcel layout: foreground time first, then the bin
                // array.
                appScreenData.fgTimeMs = obj.readLong();
                obj.readLongArray(appScreenData.brightnessBinTimes);
                appScreenData.powerMah = calculateAppsBinPower(pkgName, appScreenData.fgTimeMs, appScreenData.brightnessBinTimes);
                for (int i = 0; i < SCREEN_BRIGHT_BINS; i++) {
                    appScreenData.brightnessBinTotalTimes += appScreenData.brightnessBinTimes[i];
                }
            }
            if (android.os.Build.IS_DEBUGGABLE) {
                Log.d(TAG, appScreenData.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            // Runs on the early return and the exception paths as well, so the pooled parcel is
            // always returned.
            obj.recycle();
        }
        return appScreenData;
    }

    /**
     * Parses a different layout from getCurrentAppScreenInfo: a double power value first, then the
     * time and the bins. No package is passed to the reflective call; the name only labels the
     * result.
     */
    @Nullable
    private AppScreenPowerData getCurrentDyScreenPower(String pkgName) {
        byte[] data;
        AppScreenPowerData appScreenData;
        try {
            data = (byte[]) ReflectionUtils.callMethod(mBatteryStats, "getDyAppScreenPower");
            if (data == null) {
                return null;
            }
            appScreenData = new AppScreenPowerData(pkgName);
            Parcel p = Parcel.obtain();
            try {
                p.unmarshall(data, 0, data.length);
                p.setDataPosition(0);
                appScreenData.powerMah = p.readDouble();
                appScreenData.fgTimeMs = p.readLong();
                p.readLongArray(appScreenData.brightnessBinTimes);
                for (int i = 0; i < appScreenData.brightnessBinTimes.length; i++) {
                    // Each bin is divided by 1,000 before being summed; for example, 2,500,000
                    // becomes 2,500.
                    appScreenData.brightnessBinTimes[i] /= 1000;
                    appScreenData.brightnessBinTotalTimes += appScreenData.brightnessBinTimes[i];
                }
            } catch (Exception e) {
                // A parse error is only logged, and the partly filled object is still returned.
                Log.e(TAG, e.getMessage());
            } finally {
                p.recycle();
            }

        } catch (NullPointerException re) {
            Log.e(TAG, re.getMessage());
            return null;
        }
        return appScreenData;
    }

    /**
     * Both events lead to initPkgsData for the app currently in front. Screen-on asks the
     * aggregator for the foreground app, so an app already in front when the screen turns on is
     * also seeded.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                ForegroundInfo foregroundInfo = (ForegroundInfo) msg.obj;

                initPkgsData(foregroundInfo.mForegroundUid,
                        foregroundInfo.mForegroundPackageName);
                break;

            case EventsAggregator.COMMON_MSG_SCREEN_ON:
                EventsAggregator eventsAggregator =
                        PowerKeeperManager.getInstance().getEventsAggregator();
                if (eventsAggregator != null) {
                    ForegroundInfo fgInfo = eventsAggregator.getForegroundInfo();
                    initPkgsData(fgInfo.mForegroundUid, fgInfo.mForegroundPackageName);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Replaces mAppScreenPowerProfiles only when the asset is non-empty, parses into an object and
     * has a "pkg" array; otherwise the previous list is kept.
     */
    private void initPowerData() {
        String screenPowerJson = AssetUtils.getStrFromAssetFile(mContext,
                "screen_power_profile.json");
        if (!TextUtils.isEmpty(screenPowerJson)) {
            JsonObject jsonObject = GsonUtils.GsonToBeanSafety(screenPowerJson,
                    JsonObject.class);

            if (jsonObject != null) {
                JsonArray pkgProfiles = jsonObject.get("pkg")
                        .getAsJsonArray();
                if (pkgProfiles != null) {
                    mAppScreenPowerProfiles =
                            GsonUtils.GsonToList(pkgProfiles,
                                    ScreenPowerProfile.class);
                }
            }
        }
    }

    /**
     * Each listed package gets a fresh zero total, replacing any existing one. Its baseline is the
     * current snapshot, or an empty object when the snapshot cannot be read.
     */
    private void initSupportPkgsData(String[] pkgs) {
        if (pkgs != null) {
            for (String onePkg : pkgs) {
                mTotalAppScreenPowerMap.put(onePkg, new AppScreenPowerData(onePkg));
                AppScreenPowerData appScreenPowerData = getCurrentAppScreenInfo(onePkg);
                if (appScreenPowerData != null) {
                    mLastAppScreenPowerMap.put(onePkg, appScreenPowerData);
                } else {
                    mLastAppScreenPowerMap.put(onePkg, new AppScreenPowerData(onePkg));
                }
                initPowerData();
            }
        }
    }

    /**
     * Uids below FIRST_APPLICATION_UID are always rejected. A non-null explicit list takes
     * precedence, so the all-packages flag is checked only when the list is null.
     */
    private boolean isAppSupport(int uid, String pkgName) {
        if (uid < Process.FIRST_APPLICATION_UID) {
            return false;
        }
        if (mSupportPkgs != null) {
            for (String s : mSupportPkgs) {
                if (s.equals(pkgName)) {
                    return true;
                }
            }
        } else if(isSupprotAllPkgs) {
            return true;
        }
        return false;
    }

    /**
     * An empty baseline makes the next delta count the whole cumulative counters.
     */
    private void resetLastScreenPower(String pkgName) {
        mLastAppScreenPowerMap.put(pkgName, new AppScreenPowerData(pkgName));
    }

    /**
     * Leaves both maps null, so no other method of this instance should run after it.
     */
    void destroy() {
        if (mTotalAppScreenPowerMap != null) {
            mTotalAppScreenPowerMap.clear();
            mTotalAppScreenPowerMap = null;
        }

        if (mLastAppScreenPowerMap != null) {
            mLastAppScreenPowerMap.clear();
            mLastAppScreenPowerMap = null;
        }

        PowerKeeperManager powerKeeperManager = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = powerKeeperManager.getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.unregisterForForegroundInfo(mHandler);
            eventsAggregator.unregisterForScreenOn(mHandler);
        }
    }

    /**
     * Samples each seeded package. If foreground time grew, the delta is added and the total is
     * reported. If it is equal, the unchanged total is reported. If it shrank, nothing is reported
     * but the baseline still moves down. A package whose snapshot cannot be read is skipped and
     * keeps its old baseline. The list holds the live total objects from the map.
     */
    public List<AppScreenPowerData> doUploadAppScreenPower() {
        List<AppScreenPowerData> appScreenPowerDataList = new ArrayList<>();
        if (isSupprotAllPkgs || (mSupportPkgs != null)) {
            for (int i = 0; i < mTotalAppScreenPowerMap.size(); i++) {
                String pkgName = mTotalAppScreenPowerMap.keyAt(i);
                AppScreenPowerData curAppScreenData =
                        getCurrentAppScreenInfo(pkgName);
                AppScreenPowerData totalAppScreenData =
                        mTotalAppScreenPowerMap.get(pkgName);
                AppScreenPowerData lastAppScreenData =
                        mLastAppScreenPowerMap.get(pkgName);

                if (curAppScreenData != null && totalAppScreenData != null &&
                        lastAppScreenData != null) {
                    // For example, a baseline of 10,000 ms and a current reading of 16,000 ms add
                    // a 6,000 ms delta, along with the matching power and bin differences.
                    if (curAppScreenData.fgTimeMs > lastAppScreenData.fgTimeMs) {
                        AppScreenPowerData deltaData = calcDeltaData(curAppScreenData, lastAppScreenData);
                        if (deltaData != null) {
                            totalAppScreenData = addDeltaData(totalAppScreenData, deltaData);
                            mTotalAppScreenPowerMap.put(pkgName, totalAppScreenData);
                            appScreenPowerDataList.add(totalAppScreenData);
                        }

                        if (android.os.Build.IS_DEBUGGABLE) {
                            Log.d(TAG, "current powerMah=" + curAppScreenData.powerMah +
                                    " fgTimeMs=" + curAppScreenData.fgTimeMs);
                        }
                    } else if (curAppScreenData.fgTimeMs == lastAppScreenData.fgTimeMs) {
                        // if fgtime doesn't change, do not calculate the power
                        appScreenPowerDataList.add(totalAppScreenData);
                    }
                    // The baseline moves even when nothing was added, so the next sample diffs
                    // against this reading.
                    mLastAppScreenPowerMap.put(pkgName, curAppScreenData);
                }
            }
        }
        return appScreenPowerDataList;
    }

    void dump(PrintWriter writer) {
        // Runs doUploadAppScreenPower, so a dump also folds deltas into the totals and moves the
        // baselines.
        if (isSupprotAllPkgs || (mSupportPkgs != null)) {
            writer.println("Screen stats for Pkgs:");
            List<AppScreenPowerData> appScreenPowerDataList = doUploadAppScreenPower();

            for (int i = 0; i < appScreenPowerDataList.size(); i++) {
                AppScreenPowerData appScreenPowerData = appScreenPowerDataList.get(i);
                writer.println("screen power " + appScreenPowerData.blPkgName);
                writer.print("  powerMah= ");
                writer.print(appScreenPowerData.powerMah);
                writer.print("  fgTimeMs= ");
                writer.print(appScreenPowerData.fgTimeMs);
                writer.print("  brightnessBin= ");
                writer.print(Arrays.toString(appScreenPowerData.brightnessBinTimes));
                writer.print("  brightnessBinTotalTimes= ");
                writer.println(appScreenPowerData.brightnessBinTotalTimes);
            }

            writer.println("mTotalAppScreenPowerMap:");
            for (int i = 0; i < mTotalAppScreenPowerMap.size(); i++) {
                writer.println("pkg name:" + mTotalAppScreenPowerMap.keyAt(i));
                AppScreenPowerData appScreenPowerData = mTotalAppScreenPowerMap.valueAt(i);
                writer.println("screen power " + appScreenPowerData.blPkgName);
                writer.print("  powerMah= ");
                writer.print(appScreenPowerData.powerMah);
                writer.print("  fgTimeMs= ");
                writer.print(appScreenPowerData.fgTimeMs);
                writer.print("\n\n");
            }
        }
    }

    /**
     * Returns the stored array itself, or null when no explicit list is set.
     */
    public String[] getSupportPkgs() {
        return mSupportPkgs;
    }

    /**
     * Returns the live map, which becomes null after destroy.
     */
    public ArrayMap<String, AppScreenPowerData> getTotalAppScreenPower() {
        return mTotalAppScreenPowerMap;
    }

    /**
     * Fills only missing entries. An existing total and baseline are kept, so repeated foreground
     * events for the same app do not restart its accounting.
     */
    public void initPkgsData(int foregroundUid, String pkgName) {
        if (isAppSupport(foregroundUid, pkgName)) {
            AppScreenPowerData totalAppScreenData = mTotalAppScreenPowerMap.get(pkgName);
            if (totalAppScreenData == null) {
                Log.d(TAG, "totalAppScreenPowerData is null");
                mTotalAppScreenPowerMap.put(pkgName, new AppScreenPowerData(pkgName));
            }
            AppScreenPowerData lastAppScreenData = mLastAppScreenPowerMap.get(pkgName);
            if (lastAppScreenData == null) {
                Log.d(TAG, "lastAppScreenPowerData is null");
                AppScreenPowerData lastPowerData = getCurrentAppScreenInfo(pkgName);
                if (lastPowerData != null) {
                    mLastAppScreenPowerMap.put(pkgName, lastPowerData);
                } else {
                    mLastAppScreenPowerMap.put(pkgName, new AppScreenPowerData(pkgName));
                }
            }
        }
    }

    /**
     * Runs only on a real transition. The same diff-and-advance step as in doUploadAppScreenPower
     * is applied on both edges, but the case of falling counters is handled differently on each
     * side.
     */
    public void onBatteryChanged(boolean onBattery) {
        if (onBattery == mOnBattery) {
            return;
        }
        if (isSupprotAllPkgs || (mSupportPkgs != null)) {
            for (int i = 0; i < mTotalAppScreenPowerMap.size(); i++) {
                String pkgName = mTotalAppScreenPowerMap.keyAt(i);
                AppScreenPowerData curScreenData = getCurrentAppScreenInfo(pkgName);
                AppScreenPowerData totalScreenData = mTotalAppScreenPowerMap.get(pkgName);
                AppScreenPowerData lastScreenData = mLastAppScreenPowerMap.get(pkgName);
                if (curScreenData == null || totalScreenData == null || lastScreenData == null) {
                    continue;
                }

                // Plugging in: growth is added, and the baseline always moves to the current
                // reading, even when the counters fell.
                if (!onBattery) {
                    if (curScreenData.fgTimeMs > lastScreenData.fgTimeMs) {
                        AppScreenPowerData deltaData = calcDeltaData(curScreenData, lastScreenData);
                        if (deltaData != null) {
                            totalScreenData = addDeltaData(totalScreenData, deltaData);
                            mTotalAppScreenPowerMap.put(pkgName, totalScreenData);
                        }
                    }
                    mLastAppScreenPowerMap.put(pkgName, curScreenData);
                } else {
                    // When going back onto battery with counters lower than the baseline, the
                    // current values are added as a whole and the baseline moves to the current
                    // values. Equal foreground times change nothing.
                    if (curScreenData.fgTimeMs < lastScreenData.fgTimeMs) {
                        totalScreenData = addDeltaData(totalScreenData, curScreenData);
                        mTotalAppScreenPowerMap.put(pkgName, totalScreenData);
                        mLastAppScreenPowerMap.put(pkgName, curScreenData);
                    } else if (curScreenData.fgTimeMs > lastScreenData.fgTimeMs) {
                        AppScreenPowerData deltaData = calcDeltaData(curScreenData, lastScreenData);
                        if (deltaData != null) {
                            totalScreenData = addDeltaData(totalScreenData, deltaData);
                            mTotalAppScreenPowerMap.put(pkgName, totalScreenData);
                        }
                        mLastAppScreenPowerMap.put(pkgName, curScreenData);
                    }
                }
            }
        }
        // Updated even when no packages are configured, so the next call compares against the real
        // state.
        mOnBattery = onBattery;
    }

    /**
     * Clears only when some package support is configured. Cleared packages must be seeded again
     * by initPkgsData before the sampling loops see them.
     */
    public void resetAllData() {
        if (isSupprotAllPkgs || (mSupportPkgs != null)) {
            if (mTotalAppScreenPowerMap != null) {
                mTotalAppScreenPowerMap.clear();
            }
            if (mLastAppScreenPowerMap != null) {
                mLastAppScreenPowerMap.clear();
            }
        }
    }

    /**
     * Stores the array without copying it and seeds nothing. Packages enter accounting on the next
     * foreground or screen-on event that reaches initPkgsData.
     */
    public void setSupportPkgs(String[] pkgs, boolean isAllSupport) {
        mSupportPkgs = pkgs;
        isSupprotAllPkgs = isAllSupport;
    }
}
