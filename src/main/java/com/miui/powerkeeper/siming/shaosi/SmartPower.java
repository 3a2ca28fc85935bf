/*
 * Builds the SmartPower thread once and bridges system events into the two notification
 * registries. The first start() call starts the thread, constructs AppUsageN and ThemeMonitorM on
 * its looper without keeping references, then subscribes a handler on that looper to
 * EventsAggregator. Each event becomes a small id plus a Bundle, which goes first to
 * StrategyDispatcher and then to SiRegistry.
 */
package com.miui.powerkeeper.siming.shaosi;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.event.EventsAggregator;

import miui.process.ForegroundInfo;
import registry.SiRegistry;

/**
 * Starts the SmartPower strategies (AppUsageN) and monitors (ThemeMonitorM) on the "SmartPower"
 * thread and hands them the screen, charging, user-present and foreground events from
 * EventsAggregator as notifications 0 to 4.
 */
public class SmartPower {
    private static final String TAG = "SmartPower";
    /**
     * Null until the first start(); the synchronized check on it makes later calls return at once,
     * so each thread, object and subscription is created only once.
     */
    private static HandlerThread sThread;
    /** EventsAggregator keeps its handlers weakly. */
    private static Handler sEvents;

    public static class Config {
        /**
         * Fixed when the class loads, so changing the log level afterwards does not affect Logger.
         */
        public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) || Build.IS_DEBUGGABLE;

        public static class Logger {
            public static void log(String tag, String msg) {
                if (DEBUG) {
                    Log.d(tag, msg);
                }
            }
        }
    }

    public static synchronized void start(Context context) {
        if (sThread != null) {
            return;
        }
        sThread = new HandlerThread(TAG);
        sThread.start();
        new AppUsageN(sThread.getLooper());
        new ThemeMonitorM(sThread.getLooper());

        // Keeping the handler in the static field holds the strong reference that EventsAggregator
        // itself does not hold.
        Handler events = sEvents = new Handler(sThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle info = new Bundle();
                int id;
                switch (msg.what) {
                    case EventsAggregator.COMMON_MSG_SCREEN_ON:
                        id = 0;
                        break;
                    case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                        id = 1;
                        break;
                    case EventsAggregator.COMMON_MSG_CHARGING_STATE_CAHNGE:
                        id = 2;
                        // The charging state arrives wrapped in an AsyncResult, and its result is
                        // cast to Boolean.
                        info.putBoolean("charging", (Boolean) ((AsyncResult) msg.obj).result);
                        break;
                    case EventsAggregator.COMMON_MSG_USER_PRESENT:
                        id = 3;
                        break;
                    case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                        id = 4;
                        info.putParcelable("fgInfo", (ForegroundInfo) msg.obj);
                        break;
                    // Any other message is ignored and dispatched nowhere.
                    default:
                        return;
                }
                // The same Bundle object is shared by every receiver of both registries, and
                // strategies are enqueued before SiRegistry is called.
                StrategyDispatcher.Registry.dispatch(id, info);
                SiRegistry.dispatch(id, info);
            }
        };
        EventsAggregator aggregator = EventsAggregator.getInstance(context);
        aggregator.registerForScreenOn(events, null);
        aggregator.registerForScreenOff(events, null);
        aggregator.registerForCharging(events);
        aggregator.registerForUserPresent(events, null);
        aggregator.registerForForegroundInfo(events);
    }
}
