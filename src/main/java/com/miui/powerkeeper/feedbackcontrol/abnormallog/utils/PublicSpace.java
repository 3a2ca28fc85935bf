/*
 * Holds state that the abnormal-log code shares through one lazily created instance. This covers
 * the collection start and stop temperatures, the foreground package list and scene-duration map
 * that Cache reads and clears when it writes a report, per-package thresholds, and collection
 * flags. The list and map are stored by reference, so a change made through one holder is seen by
 * every holder.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.utils;

import android.util.ArrayMap;

import java.util.List;
import java.util.Map;

public class PublicSpace {
    private static PublicSpace mInstance;
    /**
     * Null until setForegroundList is called; Cache iterates and clears whatever is stored here.
     */
    private List<String> mForegroundList;
    private String mCurrentForeground;
    /**
     * Null until setSceneMap is called; values are durations that Cache sums to compute
     * percentages.
     */
    private Map<String, Long> mSceneMap;
    private int mStartCollectTemp;
    private int mStopCollectTemp;
    public final String THERMAL_DUMP_PATH = "/data/vendor/thermal/thermal.dump";
    public final String THERMAL_LOG_PATH = "/data/vendor/thermal/thermalLog";
    private boolean mContinueCollect;
    private boolean mCollectAllInfo;
    private long mCollectInfoMinInterval;
    private final Map<String, Integer> mPkgThreshold;

    private PublicSpace() {
        mStartCollectTemp = 40;
        mStopCollectTemp = 38;
        mContinueCollect = false;
        mCollectAllInfo = false;
        mCollectInfoMinInterval = 0;
        // ArrayMap with room for 64 entries before it grows; setPkgThreshold overwrites an
        // existing package's value.
        mPkgThreshold = new ArrayMap<>(64);
    }

    public static PublicSpace getInstance() {
        if (mInstance == null) {
            mInstance = new PublicSpace();
        }
        return mInstance;
    }

    public void collectAllInfo(boolean _flag) {
        mCollectAllInfo = _flag;
    }

    public long getCollectInfoMinInterval() {
        return mCollectInfoMinInterval;
    }

    public String getCurrentForeground() {
        return mCurrentForeground;
    }

    public List<String> getForegroundList() {
        return mForegroundList;
    }

    public Map<String, Integer> getPkgThreshold() {
        return mPkgThreshold;
    }

    public Map<String, Long> getSceneMap() {
        return mSceneMap;
    }

    public int getStartCollectTemp() {
        return mStartCollectTemp;
    }

    public int getStopCollectTemp() {
        return mStopCollectTemp;
    }

    public boolean isContinueCollect() {
        // While collectAllInfo(true) is in effect this returns true whatever mContinueCollect
        // holds, so onCollectEnd alone does not end collection.
        if (mCollectAllInfo) {
            return true;
        }
        return mContinueCollect;
    }

    public void onCollectEnd() {
        mContinueCollect = false;
    }

    public void setCollectInfoMinInterval(long collectInfoMinInterval) {
        // Stores double the argument: passing 500 makes getCollectInfoMinInterval return 1000.
        this.mCollectInfoMinInterval = collectInfoMinInterval * 2;
    }

    public void setContinueCollect(boolean continueCollect) {
        mContinueCollect = continueCollect;
    }

    public void setCurrentForeground(String currentForeground) {
        mCurrentForeground = currentForeground;
    }

    public void setForegroundList(List<String> foregroundList) {
        mForegroundList = foregroundList;
    }

    public void setPkgThreshold(String pkg, Integer threshold) {
        mPkgThreshold.put(pkg, threshold);
    }

    public void setSceneMap(Map<String, Long> sceneMap) {
        mSceneMap = sceneMap;
    }
}
