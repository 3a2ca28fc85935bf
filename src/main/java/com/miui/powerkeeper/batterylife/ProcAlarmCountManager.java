/*
 * Counts alarm triggers per creator uid. The constructor registers a callback with EventMonitor
 * under id 128. For each alarm, the callback reads the alarm's bundle and compares the source
 * package and uid with ProcessManager's current foreground app. It then finds or creates that
 * uid's AlarmData in a SparseArray and raises the matching counters. destroy unregisters the same
 * id and empties the map. dump, sortDataToList and resetAllData all read or clear that same map.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.data.AlarmData;
import com.miui.powerkeeper.event.EventMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.process.ForegroundInfo;
import miui.process.ProcessManager;

public class ProcAlarmCountManager {
    public static final String TAG = "ProcAlarmCountManager";

    private Context mContext;
    /**
     * Keyed by creatorUid. An AlarmData is created with the package name of the first alarm seen
     * for that uid, and later alarms from the same uid only add to its counters.
     */
    private SparseArray<AlarmData> mAlarmDataMap = new SparseArray<>();

    private EventMonitor.EventCallback eventCallback = new EventMonitor.EventCallback() {

        @Override
        public void notifyEvent(int event, Bundle inputBundle) {
            // Without a bundle there is no uid or package to attribute the alarm to, so the event
            // is dropped without counting.
            if(inputBundle == null) {
                Log.d(TAG, "EventMonitor.RESOURCE_ID_AlARM_TRIGGER bundle = null");
                return;
            }

            //get value
            String packageName = inputBundle.getString("sourcePkg");
            int uid = inputBundle.getInt("creatorUid");
            String tag = inputBundle.getString("statsTag");
            long elapsedRealTime = inputBundle.getLong("elapsedRealtime");
            String triggerType = inputBundle.getString("type");

            //deal with value
            //check foreground
            String foregroundApp = null;
            int foregroundUid = -1;

            ForegroundInfo foreground = ProcessManager.getForegroundInfo();
            if(foreground != null) {
                foregroundApp = foreground.mForegroundPackageName;
                foregroundUid = foreground.mForegroundUid;
            }

            // Both package and uid must match the foreground app. When getForegroundInfo returns
            // null, foregroundApp stays null, equals gives false and the alarm counts as
            // background.
            boolean isForeground = packageName.equals(foregroundApp) && foregroundUid == uid;

            //get or put data from map
            AlarmData alarmData = mAlarmDataMap.get(uid);
            if(alarmData == null) {
                alarmData = new AlarmData(packageName, uid);
                mAlarmDataMap.put(uid, alarmData);
            }

            //write data
            if(isForeground) {
                alarmData.setForegroundCount(alarmData.getForegroundCount() + 1);
            }else {
                alarmData.setBackgroundCount(alarmData.getBackgroundCount() + 1);

                //is charge
                if(!PowerKeeperManager.getInstance().isCharging()) {
                    alarmData.setBackgroundUnChargeCount(alarmData.getBackgroundUnChargeCount() + 1);
                }

                // Only the exact strings RTC_WAKEUP and ELAPSED_WAKEUP count as wakeups. Any other
                // type, including null, goes to the non-wakeup counter, so wakeup plus non-wakeup
                // always equals the background count.
                if("RTC_WAKEUP".equals(triggerType)
                        || "ELAPSED_WAKEUP".equals(triggerType)) {
                    alarmData.setBackgroundWakeupCount(alarmData.getBackgroundWakeupCount() + 1);
                }else {
                    alarmData.setBackgroundNotWakeupCount(alarmData.getBackgroundNotWakeupCount() + 1);
                }
            }

            //set whitelist flag
             alarmData.setWhitelistApp(DeviceIdlePolicyHelper.getInstance(mContext).isWhitelistApp(packageName));
        }
    };

    /**
     * Registering here starts counting at once. destroy must be called with the same id 128 to
     * stop callbacks reaching this instance.
     */
    ProcAlarmCountManager(Context context) {
        mContext = context;

        //register event monitor for alarm triggers
        EventMonitor.getInstance().registerCallback(128, eventCallback);
    }

    public void destroy() {
        EventMonitor.getInstance().unregisterCallback(128, eventCallback);
        mAlarmDataMap.clear();
    }

    public String dump() {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < mAlarmDataMap.size(); i++) {
            builder.append(mAlarmDataMap.valueAt(i).toString() + "\n");
        }
        return builder.toString();
    }

    public void resetAllData(){
        mAlarmDataMap.clear();
    }

    /**
     * The list holds the same AlarmData objects that stay in the map, so later alarms keep
     * changing them. It is ordered by AlarmData's own compareTo.
     */
    public List<AlarmData> sortDataToList(){
        List<AlarmData> pkgTimeDataList = new ArrayList<>();

        int size = mAlarmDataMap.size();
        for(int i = 0; i < size; i++){
            AlarmData pkgTimeData = mAlarmDataMap.valueAt(i);
            pkgTimeDataList.add(pkgTimeData);
        }
        //sort desc
        Collections.sort(pkgTimeDataList);

        return pkgTimeDataList;
    }
}
