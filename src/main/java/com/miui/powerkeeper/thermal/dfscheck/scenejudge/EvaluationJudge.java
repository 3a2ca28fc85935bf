/*
 * Keeps a five-minute "no limit" window that opens after a long, hot scenario. setIsNolimit
 * measures how long the scenario ran from the caller's start time and checks the final SoC
 * temperature. When both are over their limits, it stamps the current time. isInNolimitInflunce
 * then reports true until five minutes have passed since that stamp. The two methods share only
 * mLastEvaluationTimeStamp.
 */
package com.miui.powerkeeper.thermal.dfscheck.scenejudge;

import android.os.Build;
import android.util.Log;

public class EvaluationJudge {
    private static final String TAG = "powerkeeper.dfsevalujudge";
    private static final boolean DEBUG = Build.IS_USERDEBUG;
    private String mPreScenarioName;
    private long mLastEvaluationTimeStamp;
    private long mEvaluationDuration;

    private static EvaluationJudge mEvaluationJudgeInstance = null;
    /**
     * The scenario must run strictly longer than 60000 ms before it can open the window.
     */
    private static final long EVALUATION_SCENARIO_DURATION_THRESHOLD = 60 * 1000;
    /**
     * Compared as is against finallySocTemp: 40001 passes and 40000 does not.
     */
    private static final long EVALUATION_SCENARIO_DURATION_TEMP_THRESHOLD = 40 * 1000;
    /**
     * The window lasts 300000 ms, counted from the last qualifying setIsNolimit call.
     */
    private static final long DURING_EVALUATION_SCENARIO = 5 * 60 * 1000;

    public EvaluationJudge() {
        mPreScenarioName = "";
    }

    public static synchronized EvaluationJudge getEvaluationJudgeInstance() {
        if (mEvaluationJudgeInstance == null) {
            mEvaluationJudgeInstance = new EvaluationJudge();
        }
        return mEvaluationJudgeInstance;
    }

    public boolean isInNolimitInflunce() {
        // The stamp starts at 0, so before any qualifying setIsNolimit the difference is the whole
        // epoch time and the result is false. If the stamp is T, a call at T+299999 returns true
        // and a call at T+300000 returns false.
        if (System.currentTimeMillis() - mLastEvaluationTimeStamp < DURING_EVALUATION_SCENARIO) {
            Log.d(TAG, " is in nolimit scene influnce");
            return true;
        } else {
            if (DEBUG) {
                Log.d(TAG, "is not in nolimit influnce during time is less thershold");
            }
            return  false;
        }
    }

    public void setIsNolimit(long mScenarioStartTime, int finallySocTemp) {
        // Both times use System.currentTimeMillis(). The duration is kept in a field so either log
        // line can report it.
        mEvaluationDuration = System.currentTimeMillis() - mScenarioStartTime;
        // Both tests are strict. A start 90 s ago with temp 41000 refreshes the stamp. A run of
        // exactly 60000 ms, or temp 40000, leaves any earlier window running unchanged.
        if (mEvaluationDuration > EVALUATION_SCENARIO_DURATION_THRESHOLD &&
                finallySocTemp > EVALUATION_SCENARIO_DURATION_TEMP_THRESHOLD) {
            mLastEvaluationTimeStamp = System.currentTimeMillis();
            Log.d(TAG ,"is in evaluation the time is "
                    + mLastEvaluationTimeStamp + " duration is " + mEvaluationDuration +
                    " temp is " + finallySocTemp);
        } else {
            if (DEBUG) {
                Log.d(TAG, "not in evaluation the time is "
                        + mLastEvaluationTimeStamp + " duration is " + mEvaluationDuration +
                        " temp is " + finallySocTemp);
            }
        }

    }
}
