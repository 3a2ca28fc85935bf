/*
 * Singleton that handles thermal messages on a Handler bound to the ThermalService thread's
 * looper. Foreground, screen and board-temperature messages update CollectionData or
 * ThermalStateObserver directly. Code 101 runs the high-temperature callbacks in order and stops
 * at the first failing check. Code 103 moves device-report parsing to a fixed thread pool. There,
 * gpu and hotplug levels go into CollectionData, and one auxiliary-info event is sent if any of
 * them changed. init reads ThermalService.getThread(), so the first
 * getAbnormalStateAnalyzeInstance call must come after that thread exists.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.thermal.dfscheck.CheckHightTemp;
import com.miui.powerkeeper.thermal.dfscheck.CheckUtils;
import com.miui.powerkeeper.thermal.dfscheck.CollectionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import miui.process.ForegroundInfo;

public class AbnormalStateAnalyze {
    private static final String TAG = "powerkeeper.dfsanalyze";
    private static final boolean DEBUG = Build.IS_USERDEBUG;
    private AbnormalAnalyzeHandler mAbnormalAnalyzeHandler;
    private CollectionData mCollectionData;
    private static AbnormalStateAnalyze mAbnormalStateAnalyzeInstance = null;
    private CheckUtils mCheckUtils;
    private CheckHightTemp mCheckHightTemp;
    private ThermalStateObserver mThermalStateObserver;
    private ThermalDfsThreadPool mThermalDfsThreadPool;
    /**
     * Taken from ThermalDfsThreadPool. Report parsing runs here rather than on the handler thread.
     */
    private ExecutorService mFixThreadPool;

    private AbnormalStateAnalyze() {
        init();
    }

    public static synchronized AbnormalStateAnalyze getAbnormalStateAnalyzeInstance() {
        if (mAbnormalStateAnalyzeInstance == null) {
            mAbnormalStateAnalyzeInstance = new AbnormalStateAnalyze();
        }
        return mAbnormalStateAnalyzeInstance;
    }

    private void init() {
        Log.d(TAG, "init()");
        // Every handleMessage case runs in turn on the ThermalService thread, so these cases never
        // overlap each other.
        mAbnormalAnalyzeHandler = new AbnormalAnalyzeHandler(ThermalService.getThread().getLooper());
        mCollectionData = CollectionData.getCollectionDataInstance();
        mCheckUtils = CheckUtils.getCheckUtilsInstance();
        mCheckHightTemp = CheckHightTemp.getCheckHighTempInstance();
        mThermalStateObserver = ThermalStateObserver.getThermalStateObserverInstance();
        mThermalDfsThreadPool = ThermalDfsThreadPool.getThermalDfsThreadPoolInstance();
        mFixThreadPool = mThermalDfsThreadPool.getFixThreadPool();
    }

    /**
     * Callers send message codes through this handler. The codes it handles are 101, 103, -4, -5,
     * -9 and -37; any other code is ignored.
     */
    public AbnormalAnalyzeHandler getAbnormalAnalyzeHandler() {
        return mAbnormalAnalyzeHandler;
    }

    class AbnormalAnalyzeHandler extends Handler {
        public AbnormalAnalyzeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    if (DEBUG) {
                        Log.d(TAG, "AbnormalAnalyzeHandler get BOARD_SENSOR_TEMP_HIGHT");
                    }
                    analyzeBoardTempHight();
                    break;
                // foreground package changed
                case -9:
                    // Code -9 requires msg.obj to be a ForegroundInfo; any other type throws
                    // ClassCastException here.
                    ForegroundInfo foregroundInfo = (ForegroundInfo) msg.obj;
                    mCollectionData.setPackageName(foregroundInfo);
                    break;
                case -4:
                    mCollectionData.setScreenOn(true);
                    Log.d(TAG, "screen is on");
                    break;
                case -5:
                    mCollectionData.setScreenOn(false);
                    Log.d(TAG, "screen is off");
                    break;

                // board temperature update
                case -37:
                    mThermalStateObserver.updateBoardTemp();
                    break;

                case 103:
                    if (DEBUG) {
                        Log.d(TAG, "AbnormalAnalyzeHandler get DEVICE_STATE_REPORT");
                    }
                    analyzeDeviceReport();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the high-temperature callback list and resets CheckHightTemp's callback count. It
     * then walks the list in order, skipping null entries. With callbacks [A passes, B fails, C],
     * A and B are checked and C is never reached.
     */
    private void analyzeBoardTempHight() {
        Log.d(TAG, "for ThermalAbnormalCallback analyzeBoardTempHight");
        List callbackList = mCheckHightTemp.getHightTempCallbackArray();
        Log.d(TAG, "callback size is " + callbackList.size());

        mCheckHightTemp.resetCallbackCount();

        Iterator it = callbackList.iterator();
        while (it.hasNext()) {
            ThermalDfsInterface.ThermalAbnormalCallback mThermalAbnormalCallback =
                    (ThermalDfsInterface.ThermalAbnormalCallback) it.next();
            if (mThermalAbnormalCallback != null &&
                    !mThermalAbnormalCallback.mDfsc.checkTarget()) {
                Log.d(TAG, "get false to stop");
                break;
            }
        }
    }

    private void analyzeDeviceReport() {
        // Runs on the pool, so the handler thread does not wait on report parsing. The report is
        // read inside the task, at the time it runs.
        mFixThreadPool.execute(new Runnable() {
            public void run() {
                ArrayList<String> report = mThermalStateObserver.getReportSplit();
                updateDeviceData(report);
            }
        });
    }

     /**
      * Each report entry is expected as "name:level".
      */
     private void updateDeviceData(ArrayList<String> report) {
        CheckUtils.getCheckUtilsInstance().getDeviceMap();
        Iterator iterator = report.iterator();
        boolean hasUpdated = false;
        while (iterator.hasNext()) {
            // An entry with no ':' splits into a single part and is skipped. Only info[1] is used,
            // so "gpu:3:x" reads level "3".
            String info[] = ((String) iterator.next()).split(":");
            if (info.length > 1) {
                // The gpu key is trimmed and must match exactly. The hotplug test uses contains on
                // the untrimmed key, and that untrimmed key is also the map key.
                if (info[0].trim().equals("gpu")) {
                    // Every setter is still called. hasUpdated only changes from false to true and
                    // stays set. For example, if gpu is unchanged (false) and one hotplug changes
                    // (true), the flag ends true.
                    if (mCollectionData.setGpu(mCheckUtils.levelTransToInteger(TAG, info[1])) || hasUpdated)
                        hasUpdated = true;
                } else if (info[0].contains("hotplug")) {
                    if (mCollectionData.setHotPlugDataMap(info[0], mCheckUtils.levelTransToInteger(TAG, info[1])) || hasUpdated)
                        hasUpdated = true;
                }
            }
        }
        // Sends at most one event per report, after all entries have been applied.
        if (hasUpdated) {
            Log.d(TAG, "gpu or hotplug is be modified send " + mCollectionData.printAuxiliaryInfo());
            mCollectionData.auxiliaryInfoSendEvent();
        }
    }
}
