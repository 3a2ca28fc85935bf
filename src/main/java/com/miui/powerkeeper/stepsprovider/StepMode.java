/*
 * Summarises one window of a shared sample list, given inclusive start and end indices, into a
 * single row for StepCell. run tallies samples per mode and takes the window's first and last
 * timestamps as its span. It uses the sample count as the step total, then stores the row only if
 * the window passes the length checks.
 */
package com.miui.powerkeeper.stepsprovider;

import android.content.ContentResolver;
import android.util.SparseIntArray;

import java.util.List;

public class StepMode {
    public static final int WALKING = 1;
    public static final int RUNNING = 2;
    public static final int MIN_STEPS = 1;
    private List<StepDetector> mStepList;
    private SparseIntArray mModeArray;
    private int mBegin;
    private int mEnd;

    public StepMode(List<StepDetector> steps, int begin, int end) {
        mStepList = steps;
        mBegin = begin;
        mEnd = end;
        mModeArray = new SparseIntArray();
    }

    private void addStep(StepDetector step) {
        int mode = step.getMode();
        // SparseIntArray.get yields 0 for a mode not seen yet, so the first sample of a mode
        // stores 1.
        int value = mModeArray.get(mode) + 1;
        mModeArray.put(mode, value);
    }

    /**
     * The sum equals the number of samples in the window, end minus begin plus one, not any sensor
     * total.
     */
    private int getTotalSteps() {
        int result = 0;
        for (int i = 0; i < mModeArray.size(); i++) {
            result += mModeArray.valueAt(i);
        }
        return result;
    }

    private void insertIntoSqlite(ContentResolver resolver, long begin, long end, int steps, int mode) {
        // Needs a positive span and more than MIN_STEPS samples, so a window of one sample, or one
        // whose timestamps are equal, writes nothing.
        if (begin < end && steps > MIN_STEPS) {
            StepCell cell = new StepCell(-1, begin, end, steps, mode);
            StepCell.insert(resolver, cell);
            cell.dump();
        }
    }

    private void reset() {
        mModeArray.clear();
    }

    public void run(ContentResolver resolver) {
        reset();
        int i = mBegin;
        while (i <= mEnd) {
            addStep(mStepList.get(i));
            i++;
        }
        StepDetector beginStep = mStepList.get(mBegin);
        StepDetector endStep = mStepList.get(mEnd);
        long beginTime = beginStep.getTimestamp();
        long endTime = endStep.getTimestamp();
        int steps = getTotalSteps();
        // Writes 3 when more samples carry RUNNING than WALKING, and 2 otherwise. A tie, or a
        // window with neither mode, gives 2.
        int mode = mModeArray.get(WALKING) < mModeArray.get(RUNNING) ? 3 : 2;
        insertIntoSqlite(resolver, beginTime, endTime, steps, mode);
    }
}
