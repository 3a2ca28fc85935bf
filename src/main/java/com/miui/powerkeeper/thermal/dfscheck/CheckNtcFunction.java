/*
 * Checks every NTC temperature sensor against its per-sensor limit and reports the abnormal ones.
 * checkTarget first compares the scene temperature with the battery reading. On a large gap it
 * blocks high-temperature reporting in CheckHightTemp and sends a board-inaccurate event. It then
 * queues a pool task that clears the report list, runs check for each name and path in the NTC
 * map, sends one event with the collected entries, and finally counts itself finished in
 * CheckHightTemp. check reads and parses one sensor file, records the value in CollectionData and
 * appends any abnormal entry to the shared list.
 */
package com.miui.powerkeeper.thermal.dfscheck;

import android.os.Build;
import android.util.Log;

import com.miui.powerkeeper.thermal.dfsreport.SceneAndNTCTemperatureData;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsInterface;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsThreadPool;
import com.miui.powerkeeper.utils.FileUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class CheckNtcFunction implements ThermalDfsInterface.dfsCheck {
    private static final String TAG = "powerkeeper.dfsntc";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private CheckHightTemp mCheckHightTemp;
    private static CheckNtcFunction mCheckNtcFunctionInstance;
    private ExecutorService mFixThreadPool;
    private final int DEFAULT_XO_TEMP_DIV = 1;
    private final int DEFAULT_XO_TEMP_DIV_THOUSANDS = 1000;
    private int mXoTempDiv = 1;
    private CollectionData mCollectionData;
    private static final int NTC_LIST_SIZE = 20;

    /**
     * Shared across rounds and filled by pool tasks. Each task clears it before checking, and
     * check caps it at NTC_LIST_SIZE entries.
     */
    private ArrayList<String> mReportNtcList = new ArrayList<String>();

    public static synchronized CheckNtcFunction getCheckNtcFunctionInstance() {
        if (mCheckNtcFunctionInstance == null) {
            mCheckNtcFunctionInstance = new CheckNtcFunction();
        }
        return mCheckNtcFunctionInstance;
    }

    private CheckNtcFunction() {
        mCheckHightTemp = CheckHightTemp.getCheckHighTempInstance();
        mFixThreadPool = ThermalDfsThreadPool.getThermalDfsThreadPoolInstance().getFixThreadPool();
        mCollectionData = CollectionData.getCollectionDataInstance();
    }

    @Override
    public boolean checkTarget() {
        Map<String, String> ntcMap = CheckUtils.getCheckUtilsInstance().getNtcMap();
        // A battery reading of 0 skips the comparison. Otherwise, for example, a scene value of
        // 46000 and a battery value of 40000 differ by 6000, which is over 5000 and triggers the
        // block.
        if (mCollectionData.getBattery() != 0 && (mCollectionData.getSceneTemp() - mCollectionData.getBattery()) > 5000) {
            Log.e(TAG, mCollectionData.getSceneTemp() +  " is big gap with battery " + mCollectionData.getBattery());
            mCheckHightTemp.notAllowReportHighTemp();
            mCollectionData.boardTempInaccurateSendEvent();
        }
        mFixThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mReportNtcList.clear();
                for (Map.Entry<String, String> ntcEntry : ntcMap.entrySet()) {
                    String ntcName = ntcEntry.getKey();
                    String ntcXoPath = ntcEntry.getValue();
                    check(ntcName, ntcXoPath);
                }
                // Because check stops adding at 20, the upper bound always holds here, and an
                // empty list sends nothing.
                if (mReportNtcList.size() > 0 && mReportNtcList.size() <= NTC_LIST_SIZE) {
                    String[] reportNtcArray = (String[]) mReportNtcList.toArray(new String[mReportNtcList.size()]);
                    mCollectionData.ntcAbnormaSendEvent(reportNtcArray);
                } else {
                    Log.d(TAG, "reportNtcList size is  " + mReportNtcList.size() + " not report");
                }
                // Reported even when no event was sent, so the countdown still drops for this
                // check.
                mCheckHightTemp.finshCallback(TAG);
            }
        });
        return true;
    }

    public void check(String ntc_name, String ntc_xo_path) {

        int ntcLimitTemp = SceneAndNTCTemperatureData.getSceneTemperatureDataInstance().getCurNtcLimitTemp(ntc_name);

        if(DEBUG)
            Log.d(TAG, "get " + ntc_name + "limitTemp is " + ntcLimitTemp);

        String xoTemp = FileUtil.getFileString(ntc_xo_path);
        if (xoTemp == null) {
            Log.e(TAG, "can not read temp from " + ntc_xo_path);
            return;
        }

        int temp = CheckUtils.getCheckUtilsInstance().transToInteger(TAG, xoTemp);

        // transToInteger signals a parse failure by returning the mTransError value, and such a
        // sensor is skipped without updating the data map.
        if (temp != CheckUtils.getCheckUtilsInstance().mTransError) {
            if (DEBUG)
                Log.d(TAG, "get " + ntc_name + " : " + temp);
        } else {
            Log.e(TAG, "can not trans temp");
            return;
        }
        mCollectionData.updateNtcDataMap(ntc_name, temp);

        // A value above the sensor's limit or below -30000 counts as abnormal. With a limit of
        // 50000, a reading of 52000 is added as name:52000.
        if (temp > ntcLimitTemp || temp < -30000) {
            Log.e(TAG, "NTC " + ntc_name + " Temp is " + temp);
            if (mReportNtcList.size() < NTC_LIST_SIZE)
                mReportNtcList.add(ntc_name + ":" + temp);
        }
    }
}
