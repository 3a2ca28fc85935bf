/*
 * Buffers step samples in a static list and cuts them into time windows, each of which StepMode
 * turns into at most one stored interval. trimAll is the driver: when forced or when enough time
 * has passed, it calls trim repeatedly, advancing a shared cursor. It then empties the buffer and
 * resets the cursor so the next batch starts fresh.
 */
package com.miui.powerkeeper.stepsprovider;

import android.content.ContentResolver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StepList {
    private static final String TAG = "StepList";
    private static final int MAGNIFICATION_FACTOR = 2;
    private static List<StepDetector> sSteps = new ArrayList<StepDetector>();
    private static long sLastTrimAllTimeInMills = 0;
    private static int sCurrentPos = 0;

    public static void add(StepDetector step) {
        if (step != null) {
            sSteps.add(step);
        }
    }

    public static void dump() {
        for (StepDetector step : sSteps) {
            step.dump();
        }
    }

    /**
     * Also true when the cursor sits on the last sample, so a single remaining sample is never
     * passed to trim.
     */
    private static boolean isEmpty() {
        return sSteps.isEmpty() || sCurrentPos == sSteps.size() - 1;
    }

    /**
     * Grows a window from the cursor until a sample is more than delta after the window's first;
     * it then steps back so that sample opens the next window. Example with delta 25 and times 0,
     * 10, 20, 35: the window is indices 0 to 2, and the cursor ends on 3. A sample exactly delta
     * away stays in the window.
     */
    private static void trim(ContentResolver resolver, long delta) {
        int start = sCurrentPos;
        StepDetector startStep = sSteps.get(start);
        while (true) {
            StepDetector tmpStep = sSteps.get(sCurrentPos);
            long gap = tmpStep.getTimestamp() - startStep.getTimestamp();
            if (gap > delta) {
                if (sCurrentPos > 0) {
                    sCurrentPos--;
                }
            }
            if (gap >= delta || isEmpty()) {
                break;
            }
            sCurrentPos++;
        }
        Log.i(TAG, "stepsList new StepMode");
        StepMode stepMode = new StepMode(sSteps, start, sCurrentPos);
        stepMode.run(resolver);
        if (!isEmpty()) {
            sCurrentPos++;
        }
    }

    public static void trimAll(ContentResolver resolver, long delta, boolean trimAll) {
        // Doubling the elapsed time means a trim is due once more than half of delta has passed
        // since the last due trim. On the first call the stored time is zero, so the elapsed time
        // is the full clock value.
        boolean needTrim = ((System.currentTimeMillis() - sLastTrimAllTimeInMills) * MAGNIFICATION_FACTOR) > delta;
        if (needTrim) {
            sLastTrimAllTimeInMills = System.currentTimeMillis();
        }
        if (trimAll || needTrim) {
            while (!isEmpty()) {
                trim(resolver, delta);
            }
            sSteps.clear();
            sCurrentPos = 0;
        }
    }
}
