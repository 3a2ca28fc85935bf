/*
 * Reads the thermal log-collection settings from cloud-controlled settings and tells the owner's
 * handler whether to start or stop work. The constructor builds a content observer on that
 * handler, loads the settings once and then watches a single key; any change to that key reloads
 * everything. Released and unreleased builds read parallel key sets, and the results are exposed
 * through getters.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.control;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoCollector;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

public class ControlManager {
    private final String TAG = "ThermalControlManager";

    private final Context mContext;

    private final PublicSpace mPublicSpace;

    private final LogPrinter mLog;


    /**
     * These fields are set only while thermal is enabled and the user allows it; when disabled
     * they keep their previous values.
     */
    private boolean mCatchLogEnable;
    private boolean mIsTestMode;
    private boolean mUserAllow;
    private boolean mIsUnReleased;

    //相对时长都是毫秒为单位的时长。

    //短期内同类型的日志抓取的最小时间间隔
    private long mCatchLogMinInterval;
    //针对相同的信息收集完一次之后，如下相同信息再次来时，两次信息收集的最小间隔
    private long mCollectAppsInfoMinChangedInterval;
    //收集后台信息的最小间隔时间
    private long mCollectAppsInfoMinInterval;
    //开始收集手机信息时候的电量值
    private int mCollectTotalBatteryLevel;


    private final Handler mHandler;

    //云控监听器
    private ContentObserver mCloudControlObserver;


    public ControlManager(Context context , Handler handler) {
        mContext = context;
        mHandler = handler;
        mLog = LogPrinter.getLogPrinter();
        mPublicSpace = PublicSpace.getInstance();
        // Created on mHandler, so onChange and the reload it triggers run on that handler's
        // thread.
        mCloudControlObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                mLog.d(TAG,"cloud control changed");
                updateCloudControlData();
            }
        };
        mLog.d(TAG,"control manager create");
        updateCloudControlData();
        start();
    }

    /**
     * Example: "a:3,b:5" sets threshold 3 for a and 5 for b. An entry without a colon throws
     * ArrayIndexOutOfBoundsException, and a non-integer value throws NumberFormatException;
     * entries before the bad one stay applied. Packages missing from a new string are not removed
     * here.
     */
    private void analysisPkgThreshold( String threshold){
        if(TextUtils.isEmpty(threshold)){
            return;
        }
        //将字符串按照键值对设置到PublicSpace中
        String[] temps = threshold.split(",");
        for(String s :temps){
            String[] tempStrings = s.split(":");
            mPublicSpace.setPkgThreshold(tempStrings[0], Integer.parseInt(tempStrings[1]));
        }
    }


    private void updateCloudControlData() {
        mLog.d(TAG,"updateCloudControlData");
        mIsTestMode = ThermalInfoUtils.isTestMode();
        mIsUnReleased = ThermalInfoUtils.isUnReleased();
        mUserAllow = Utils.isUserExperienceAndPrivacyAllowed(mContext);

        boolean thermalEnable = SimpleSettings.Misc.getBoolean(mContext, "key_thermal_enable", false);
        // Test mode also switches the logger's debug output.
        mLog.setDebug(mIsTestMode);
        // Both the thermal switch and user-experience consent are required. Because this runs on
        // every cloud change, work can be stopped and restarted.
        if (thermalEnable && mUserAllow) {
            if (mIsUnReleased) {
                updateUnreleased();
            } else {
                updateReleased();
            }
            // START_WORK is posted after every successful reload, not only the first, so the
            // receiver can see it more than once.
            mHandler.sendEmptyMessage(MessageType.START_WORK);
        } else {
            mLog.d(TAG,"service stop because: thermalEnable:"+thermalEnable+"  userAll: "+mUserAllow);
            mHandler.sendEmptyMessage(MessageType.STOP_WORK);
        }
    }

    private void updateReleased() {
        // Released builds read the "re" keys; updateUnreleased reads the matching "unre" keys with
        // the same defaults. Both interval defaults are 1800000 ms, which is 30 minutes.
        mCatchLogEnable = SimpleSettings.Misc.getBoolean(mContext, "catch_log_re_enale", false);
        mCatchLogMinInterval = SimpleSettings.Misc.getLong(mContext, "catch_log_re_min_interval",
                ThermalInfoCollector.DEFAULT_CATCH_LOG_MIN_INTERVAL);
        mCollectAppsInfoMinChangedInterval = SimpleSettings.Misc.
                getLong(mContext, "collect_apps_info_re_min_changed_interval",
                        1800000L);
        mCollectAppsInfoMinInterval = SimpleSettings.Misc.getLong(mContext,
                "collect_apps_info_re_min_interval",
                1800000L);
        mCollectTotalBatteryLevel = SimpleSettings.Misc.getInt(mContext,
                "collect_total_info_re_battery_level",
                ThermalInfoCollector.DEFAULT_COLLECT_TOTAL_INFO_BATTERY_LEVEL);
        String threshold = SimpleSettings.Misc.getString(mContext, "catch_log_re_threshhold", "");
        analysisPkgThreshold(threshold);
    }

    private void updateUnreleased() {
        mCatchLogEnable = SimpleSettings.Misc.getBoolean(mContext, "catch_log_unre_enale", false);
        mCatchLogMinInterval = SimpleSettings.Misc.getLong(mContext, "catch_log_unre_min_interval",
                ThermalInfoCollector.DEFAULT_CATCH_LOG_MIN_INTERVAL);
        mCollectAppsInfoMinChangedInterval = SimpleSettings.Misc.getLong(mContext,
                "collect_apps_info_unre_min_changed_interval",
                1800000L);
        mCollectAppsInfoMinInterval = SimpleSettings.Misc.getLong(mContext,
                "collect_apps_info_unre_min_interval",
                1800000L);
        mCollectTotalBatteryLevel = SimpleSettings.Misc.getInt(mContext,
                "collect_total_info_unre_battery_level",
                ThermalInfoCollector.DEFAULT_COLLECT_TOTAL_INFO_BATTERY_LEVEL);
        String threshold = SimpleSettings.Misc.getString(mContext, "catch_log_unre_threshhold", "");
        analysisPkgThreshold(threshold);
    }

    //注册云控监听器
    public void start() {
        // Only this exact URI is observed, since notifyForDescendants is false. Edits to the other
        // keys take effect only when this key also changes.
        mContext.getContentResolver().registerContentObserver(
                SimpleSettings.Misc.getUriFor("key_thermal_last_data_md5"),
                false, mCloudControlObserver);
    }

    public long getCatchLogMinInterval() {
        return mCatchLogMinInterval;
    }

    public long getCollectAppsInfoMinChangedInterval() {
        return mCollectAppsInfoMinChangedInterval;
    }

    public long getCollectAppsInfoMinInterval() {
        return mCollectAppsInfoMinInterval;
    }

    public int getCollectTotalBatteryLevel() {
        return mCollectTotalBatteryLevel;
    }

    public boolean isCatchLogEnable() {
        return mCatchLogEnable;
    }

    public boolean isTestMode() {
        return mIsTestMode;
    }

    public boolean isUserAllow() {
        return mUserAllow;
    }

}
