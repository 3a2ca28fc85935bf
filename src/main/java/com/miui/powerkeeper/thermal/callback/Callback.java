/*
 * Wraps one remote listener together with its temperature thresholds. Temperatures are sorted into
 * buckets by those thresholds and forwarded only when the bucket changes. Scenario changes are
 * always forwarded. Exceptions from the remote side are swallowed, so a failing listener does not
 * stop delivery to the others.
 */
package com.miui.powerkeeper.thermal.callback;

import com.miui.powerkeeper.thermal.IThermalScenarioListener;

import java.util.Arrays;
import java.util.Objects;

public class Callback {
    private int[] mThreshold;
    private IThermalScenarioListener mListener;
    /**
     * Starts at 0, so a first temperature below mThreshold[0] sends nothing.
     */
    private int mCurrentTempState;
    private int mThresholdLength;

    public Callback(int[] threshold, IThermalScenarioListener listener) {
        mListener = listener;
        mThreshold = threshold;
        mThresholdLength = threshold.length;
    }

    void onScenarioChanged(int scenario) {
        try {
            mListener.onScenarioChanged(String.valueOf(scenario));
        } catch (Exception e) {
            // ignore
        }
    }

    void onTempChanged(int temp) {
        int state = getTempState(temp);
        if (state != mCurrentTempState) {
            mCurrentTempState = state;
            sendTempChanged(temp);
        }
    }

    /**
     * Returns the index of the first threshold above temp, or the array length if there is none.
     * With thresholds {40, 45}: 38 gives 0, 42 gives 1, and both 45 and 50 give 2, because
     * equality does not count as below. Buckets are only ordered if the thresholds ascend.
     */
    private int getTempState(int temp) {
        for (int i = 0; i < mThresholdLength; i++) {
            if (temp < mThreshold[i]) {
                return i;
            }
        }
        return mThresholdLength;
    }

    private void sendTempChanged(int temp) {
        try {
            mListener.onTemperatureChanged(temp);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Equal callbacks need equal listeners and equal threshold contents. This lets a set drop an
     * identical second registration, while a listener with different thresholds gets its own
     * entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Callback callback = (Callback) o;
        return mThresholdLength == callback.mThresholdLength
                && mListener.equals(callback.mListener)
                && Arrays.equals(mThreshold, callback.mThreshold);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(mListener, mThresholdLength);
        result = 31 * result + Arrays.hashCode(mThreshold);
        return result;
    }

    /**
     * Matches on the listener's underlying binder object, not on the wrapper, which is what
     * unregister uses.
     */
    public boolean listenerEquals(IThermalScenarioListener listener) {
        return mListener.asBinder() == listener.asBinder();
    }
}
