package com.miui.powerkeeper.utils;

import android.app.ActivityThread;
import android.os.Handler;
import android.util.Slog;

import com.miui.powerkeeper.event.EventsAggregator;

/**
 * The board-temperature producer: reads the board sensor node on the given handler every
 * {@link #POLL_INTERVAL_MS} and posts each new value (millidegrees, as the node gives it) to the
 * event hub, whose board-temperature listeners get it as msg.obj.
 */
public class TemperatureObserver {
    private static final String TAG = "TemperatureObserver";
    /** The board sensor node that is read. */
    static String sBoardSensorTemp = "/sys/class/thermal/thermal_message/board_sensor_temp";
    static final long POLL_INTERVAL_MS = 10 * 1000;

    private final Handler mHandler;
    private int mBoardTemp = Integer.MIN_VALUE;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            readBoardTemperature();
            mHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public TemperatureObserver(Handler handler) {
        mHandler = handler;
        mHandler.post(mPoll);
    }

    private void readBoardTemperature() {
        String value = FileUtil.getFileString(sBoardSensorTemp);
        if (value == null || value.isEmpty()) {
            return;
        }
        int temp;
        try {
            temp = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Slog.w(TAG, "bad board temperature " + value);
            return;
        }
        if (temp == mBoardTemp) {
            return;
        }
        mBoardTemp = temp;
        EventsAggregator aggregator = EventsAggregator.getInstance(ActivityThread.currentApplication());
        if (aggregator != null) {
            aggregator.notifyForBoardTemperature(temp);
        }
    }

    public int getBoardTemperature() {
        return mBoardTemp;
    }

    public void stop() {
        mHandler.removeCallbacks(mPoll);
    }
}
