/*
 * Keeps a single shared registry of high-temperature check callbacks and a countdown of how many
 * of them are still running. rgisterCheckCallback fills the registry once with the NTC, network
 * and data-collection checks, all bound to one Handler, and records how many were added.
 * resetCallbackCount rewinds the countdown to that size before a round, and each check calls
 * finshCallback when its background task ends, so a count of zero means every check in the round
 * has finished. A separate flag, cleared by the NTC check when the board and battery readings
 * disagree, tells callers whether a high-temperature report may be sent.
 */
package com.miui.powerkeeper.thermal.dfscheck;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckHightTemp implements ThermalDfsInterface.dfsAbnormalCheckRegister {
    private static final String TAG = "powerKeeper.dfshightemp";
    private static final boolean DEBUG = Build.IS_USERDEBUG;

    private CheckUtils mCheckUtils = null;
    /**
     * Counts down from mCallbackSize and is atomic because the check tasks decrement it from pool
     * threads.
     */
    private AtomicInteger mCallbackCount;
    private Handler mhandler;
    private static CheckHightTemp mCheckHightTempInstance = null;
    private List<ThermalDfsInterface.ThermalAbnormalCallback> mHightTempCallbackArray = null;
    private AtomicBoolean mAllowReportHighTemp;
    /**
     * Set only by rgisterCheckCallback and 0 until then, so resetCallbackCount called before
     * registration leaves the countdown at 0.
     */
    private int mCallbackSize;

    public static synchronized CheckHightTemp getCheckHighTempInstance() {
        if (mCheckHightTempInstance == null) {
            mCheckHightTempInstance = new CheckHightTemp();
        }
        return mCheckHightTempInstance;
    }

    private CheckHightTemp() {
        mHightTempCallbackArray = new ArrayList<ThermalDfsInterface.ThermalAbnormalCallback>();
        mCheckUtils = CheckUtils.getCheckUtilsInstance();
        mCallbackCount = new AtomicInteger();
        mAllowReportHighTemp = new AtomicBoolean(true);
    }

    public void resetCallbackCount() {
        if (DEBUG) {
            Log.d(TAG, "reset callbackcount is " + mCallbackSize);
        }
        mCallbackCount.set(mCallbackSize);
    }

    /**
     * Each check calls this once per round from its pool thread, after its own work is done.
     */
    public void finshCallback(String callbackName) {
        Log.d(TAG, callbackName + " has finsh");
        mCallbackCount.decrementAndGet();
    }

    public void notAllowReportHighTemp() {
        mAllowReportHighTemp.set(false);
    }

    public void resetAllowReportHighTempToTrue() {
        mAllowReportHighTemp.set(true);
    }

    public int getCallbackSize() {
        return mCallbackSize;
    }

    public int getCallbackCount() {
        return mCallbackCount.get();
    }

    public Boolean getAllowReportHighTemp() {
        return mAllowReportHighTemp.get();
    }
    public List<ThermalDfsInterface.ThermalAbnormalCallback> getHightTempCallbackArray() {
        return mHightTempCallbackArray;
    }

    public void rgisterCheckCallback(Handler mHandler) {
        // A nonzero size means registration already happened, so the Handler from the first call
        // stays in use and later Handlers are ignored.
        if (mCallbackSize > 0) {
            Log.i(TAG, "already register call back");
            return;
        }
        Log.i(TAG, "register call back");

        mhandler = mHandler;
        CheckNtcFunction mCheckNtcFunction = CheckNtcFunction.getCheckNtcFunctionInstance();
        registerCallbackInArray(new ThermalDfsInterface.ThermalAbnormalCallback(mhandler, mCheckNtcFunction));

        CheckNetWorkFunction mCheckNetWorkFunction = CheckNetWorkFunction.getCheckNetWorkFunctionInstance();
        registerCallbackInArray(new ThermalDfsInterface.ThermalAbnormalCallback(mhandler, mCheckNetWorkFunction));

        CollectionData.CollectionDataFunction inCollectionDataFunction = CollectionData.getCollectionDataInstance().getInCollectionDataFunctionInstance();
        registerCallbackInArray(new ThermalDfsInterface.ThermalAbnormalCallback(mhandler, inCollectionDataFunction));

        // The size is read after all adds, so a callback that registerCallbackInArray rejected as
        // a duplicate is not counted.
        mCallbackSize = mHightTempCallbackArray.size();
        Log.i(TAG, "Hight temp register callback size is " + mCallbackSize);
    }

    @Override
    public void registerCallbackInArray(ThermalDfsInterface.ThermalAbnormalCallback mTarget) {
        // Locks on the list itself so adds and removes from different threads do not interleave,
        // and duplicate detection relies on the callback's equals through contains.
        synchronized (mHightTempCallbackArray) {
            if (!mHightTempCallbackArray.contains(mTarget)) {
                    mHightTempCallbackArray.add(mTarget);
            }
        }
    }

    @Override
    public void unRegisterCallbackInArray(ThermalDfsInterface.ThermalAbnormalCallback mTarget) {
        synchronized (mHightTempCallbackArray) {
            if (mHightTempCallbackArray.contains(mTarget)) {
                mHightTempCallbackArray.remove(mTarget);
            }
        }
    }

}
