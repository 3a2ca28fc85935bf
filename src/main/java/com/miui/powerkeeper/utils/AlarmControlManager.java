/*
 * Keeps a repeating five-minute alarm armed while listeners are registered, and spreads each alarm
 * to those listeners. Adding the first listener arms the alarm and removing the last one cancels
 * it, with both steps done under the lock on the callback list. onAlarm moves the work onto this
 * object's own background thread. There each callback gets a runnable on its own handler, or on
 * the shared background thread, carrying one timestamp read for that alarm.
 */
package com.miui.powerkeeper.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.PowerKeeperInterface.AlarmHappenCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IAlarmHappenRegister;

import java.util.List;

public class AlarmControlManager implements IAlarmHappenRegister{
    private static final String TAG = AlarmControlManager.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private List<AlarmHappenCallback> mAlarmHappenCallbacks = Lists.newArrayList();
    private Context mContext;
    private Handler mHandler;

    public AlarmControlManager(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // No messages are handled here: returning false leaves them to the default path, and only
        // posted runnables do work.
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
    }

    /**
     * Returns at once, with the notification done later on the private handler thread.
     */
    public void onAlarm() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyAlarmHappenListeners();
            }
        });
    }

    public void registerAlarmHappenListener(AlarmHappenCallback callback) {
        synchronized (mAlarmHappenCallbacks) {
            if (!mAlarmHappenCallbacks.contains(callback))
                mAlarmHappenCallbacks.add(callback);
            // A size of one right after the add means the list was empty before, so this arms the
            // alarm on the first listener.
            if (mAlarmHappenCallbacks.size() == 1) {
                enableAlarm();
            }
        }
    }

    public void unregisterAlarmHappenListener(AlarmHappenCallback callback) {
        synchronized (mAlarmHappenCallbacks) {
            if (mAlarmHappenCallbacks.contains(callback))
                mAlarmHappenCallbacks.remove(callback);
            // Cancelling is asked for whenever the list ends up empty, even if the callback was
            // never registered.
            if (mAlarmHappenCallbacks.size() == 0) {
                disableAlarm();
            }
        }
    }

    final void notifyAlarmHappenListeners() {
        synchronized (mAlarmHappenCallbacks) {
            // Read once, before the loop, so every listener gets the same timestamp for this
            // alarm.
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            for (final AlarmHappenCallback callback : mAlarmHappenCallbacks) {
                Handler handler;
                // A callback without its own handler is served on the shared background thread.
                if (callback.handler != null) {
                    handler = callback.handler;
                } else {
                    handler = BackgroundThread.getHandler();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is checked when the runnable runs, not when it is posted.
                        if (callback.listener != null) {
                            callback.listener.onAlarmHappen(elapsedRealtime);
                        }
                    }
                });
            }
        }
    }
    private void enableAlarm() {
        // Start it in 5 mins.
        final long INTERVAL = 5 * 60 * 1000;
        // The first alarm comes 5 minutes (300000 ms) from now and then repeats every 5 minutes.
        // ELAPSED_REALTIME does not wake the device.
        long triggerAtTime = SystemClock.elapsedRealtime() + INTERVAL;
        Intent intent = new Intent(mContext, PowerKeeperBackgroundService.class);
        intent.setAction("miui.intent.action.powerkeeper_alarm");
        // The component, action and request code 0 match the ones in disableAlarm, so both build
        // an equal PendingIntent and cancel finds this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
                    INTERVAL, pendingIntent);
    }

    private void disableAlarm() {
        Intent intent = new Intent(mContext, PowerKeeperBackgroundService.class);
        intent.setAction("miui.intent.action.powerkeeper_alarm");
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

}
