/*
 * Keeps one night window, 23:00 to 07:00, and tells registered notifiers whether the current time
 * falls inside it. Registering a notifier sends an immediate notification and arms an exact RTC
 * alarm for the next window boundary. When that alarm's broadcast reaches the receiver registered
 * in the constructor, notifyIfNecessary notifies again and arms the following boundary, so the
 * chain re-arms itself each time.
 */
package com.miui.powerkeeper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class TimeScheduleManager {
    // Debug logging is on when TAG is loggable at DEBUG level
    public static final boolean D = Log.isLoggable(TimeScheduleManager.TAG, Log.DEBUG);

    public static final String TAG = "PowerKeeper.Time";

    /**
     * The alarm's PendingIntent and the receiver's filter both use this action; changing one
     * without the other breaks the alarm chain.
     */
    public static final String TIME_SCHEDULE_ACTION =
            "miui.intent.action.powerkeeper_schedule";

    public static final int TIME_SCHEDULE_TYPE_NIGHT = 0x0;

    private TimeSpan mNight;

    private Context mContext;

    private AlarmManager mAlarmManager;

    public TimeScheduleManager(Context context) {
        Log.d(TAG, "TimeScheduleManager created");
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mNight = new TimeSpan(23, 7);
        mContext.registerReceiver(mReceiver, new IntentFilter(TIME_SCHEDULE_ACTION));
    }

    /**
     * Request code 0 with an identical intent yields the same PendingIntent on each call, so a new
     * alarm replaces any pending one instead of adding a second. RTC alarms do not wake the
     * device; the broadcast arrives when it next wakes.
     */
    private void setNextAlarm(long now) {
        if (D)
            Log.d(TAG, "setNextAlarm");
        Intent intentSchedule = new Intent(TIME_SCHEDULE_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                0, intentSchedule, 0);
        long nextAlarmTime = mNight.getNextAlarmTime(now);
        mAlarmManager.setExact(AlarmManager.RTC, nextAlarmTime, pendingIntent);
    }

    private void cancelAlarm() {
        if (D)
            Log.d(TAG, "cancelAlarm");
        Intent intentSchedule = new Intent(TIME_SCHEDULE_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                0, intentSchedule, 0);
        mAlarmManager.cancel(pendingIntent);
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (D)
                Log.d(TAG, "receive: " + action);
            if (TIME_SCHEDULE_ACTION.equals(action)) {
                notifyIfNecessary(System.currentTimeMillis());
            }
        }
    };

    /**
     * Notifies before re-arming, so each call sends every notifier its current in or out state.
     * Example: at 02:15 the notifiers get inTimeSpan and the next alarm is set for 07:00.
     */
    final void notifyIfNecessary(long now) {
        mNight.notify(now);
        setNextAlarm(now);
    }

    public void registerNotifier(int timeScheduleType, TimeSpan.ITimeSpanNotifier notifier) {
        switch (timeScheduleType) {
        // Every registered notifier is notified here, not only the new one. Other schedule types
        // are ignored.
        case TIME_SCHEDULE_TYPE_NIGHT:
            mNight.addNotifier(notifier);
            notifyIfNecessary(System.currentTimeMillis());
            break;
        }
    }

    public void unregisterNotifier(int timeScheduleType, TimeSpan.ITimeSpanNotifier notifier) {
        switch (timeScheduleType) {
        case TIME_SCHEDULE_TYPE_NIGHT:
            mNight.removeNotifier(notifier);
            break;
        }
    }
}
