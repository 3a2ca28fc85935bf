/*
 * On two listed devices, delays thermal id writes by 10 seconds when the board is at 40 or above
 * and the id moves from an 18 or 19 family to a 7, 11 or 0 family, comparing ids modulo 100.
 * Writes run on a dedicated handler thread created in init; before init, calculateThermalId falls
 * back to the parent. The handler always writes the latest mCurrentThermalId, so a queued write
 * picks up any later change.
 */
package com.miui.powerkeeper.thermal.processor;

import android.annotation.NonNull;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.feedbackcontrol.ThermalManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DSwitchProcessor extends SwitchProcessor {
    public final static Set<String> DELAY_DEVICES = new HashSet<>(Arrays.asList("sheng", "ruyi"));

    /**
     * Evaluated once, at class load, from Build.DEVICE.
     */
    public final static boolean IS_DELAY_DEVICES = DELAY_DEVICES.contains(Build.DEVICE);

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private static final String TAG = DSwitchProcessor.class.getSimpleName();

    private boolean isDdelay(int currentThermalId, int recalculateThermalId) {
        // 18,19场景转到7，11，0
        currentThermalId = currentThermalId % 100;
        int reclaculateId = recalculateThermalId % 100;

        // 温度低于40°不启动 10S延迟写
        int temp = ThermalManager.ThermalTempInfoHelper.getBoardThermalTemp();
        if (!IS_DELAY_DEVICES || temp < 40) {
            return false;
        }

        // Example: current 118 and new 207 reduce to 18 and 7, so at 40 or above the write is
        // delayed.
        if ((currentThermalId == 18 || currentThermalId == 19)
                && (reclaculateId == 7 || reclaculateId == 11 || reclaculateId == 0) ) {
            return true;
        }

        return false;
    }

    @Override
    protected void calculateThermalId(int scenarioId) {
        int recalculateThermalId = mapToThermalId(scenarioId);
        if (mHandler == null) {
            // 未就绪
            super.calculateThermalId(scenarioId);
        } else if (mCurrentThermalId != recalculateThermalId) {
            // Reached only when the id changes; an unchanged id queues no write.
            if (isDdelay(mCurrentThermalId, recalculateThermalId)) {
                mCurrentThermalId = recalculateThermalId; // write future action id
                // A newer delayed change restarts the 10-second wait rather than queueing a second
                // write.
                if (mHandler.hasMessages(1)) {
                    Log.d(TAG, "recalculateThermalId: sleep 10s write");
                    mHandler.removeMessages(1);
                }

                Log.d(TAG, "calculateThermalId: sleep 10s write");
                // delay 10s write thermalid
                mHandler.sendEmptyMessageDelayed(1, 10000);
            } else {
                mCurrentThermalId = recalculateThermalId;
                // While a delayed write is pending, no immediate write is sent; the pending one
                // writes this newer id when it fires.
                if (!mHandler.hasMessages(1)) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    public void init(Map<String, Set<Integer>> scenariosMap) {
        super.init(scenariosMap);

        mHandlerThread = new HandlerThread("WriteThermalIdHandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // write thermalId
                writeThermalId(mCurrentThermalId);
            }
        };
    }

    @NonNull
    @Override
    public String toString() {
        return "--- DSwitchProcessor \n" +
                super.toString();
    }
}
