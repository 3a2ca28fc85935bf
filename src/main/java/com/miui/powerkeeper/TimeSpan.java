/*
 * Models a daily hour window [start, end) that may wrap past midnight. It answers whether a time
 * falls inside the window and when the next boundary hour comes, and it pushes in or out callbacks
 * to registered notifiers. Hours come from Calendar in the default time zone, so results follow
 * the local clock.
 */
package com.miui.powerkeeper;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeSpan {
    public static final boolean D = Log.isLoggable(TimeSpan.TAG, Log.DEBUG);

    public static final String TAG = "PowerKeeper.Time";

    private Pair timeSpan;

    private List<ITimeSpanNotifier> notifiers = new ArrayList<>();

    public static final int HOURS_OF_DAY = 24;

    public TimeSpan(int start, int end) {
        // [start, end)
        timeSpan = new Pair(start, end);
    }

    /**
     * Duplicates, judged by equals, are skipped, so a notifier gets at most one call per notify.
     */
    public void addNotifier(TimeSpan.ITimeSpanNotifier notifier) {
        if (!notifiers.contains(notifier))
            notifiers.add(notifier);
    }

    public void removeNotifier(TimeSpan.ITimeSpanNotifier notifier) {
        if (notifiers.contains(notifier))
            notifiers.remove(notifier);
    }
    
    /**
     * Only the hour is compared. For (23, 7), hour 2 matches the wrapping branch and hour 12
     * matches neither. When start equals end, the second branch accepts every hour.
     */
    private boolean isInTimeSpan(long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (D)
            Log.d(TAG, "hour: " + hour + ", first: " + timeSpan.first + ", second:" + timeSpan.second);
        if ((Integer) timeSpan.first < (Integer) timeSpan.second
            && hour >= (Integer) timeSpan.first
            && hour < (Integer) timeSpan.second) {
            if (D)
                Log.d(TAG, "in span");
            return true;
        }
        // span wraps past midnight
        if ((Integer) timeSpan.first >= (Integer) timeSpan.second
            && ((hour >= 0 && hour < (Integer) timeSpan.second)
            || hour >= (Integer) timeSpan.first)) {
            if (D)
                Log.d(TAG, "in span 2");
            return true;
        }
        return false;
    }

    public long getNextAlarmTime(long now) {
        if (D)
            Log.d(TAG, "getNextAlarmTime now is: " + now);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        boolean isInTimeSpan = isInTimeSpan(now);
        int addInterval;
        // Counts the hours until the end boundary when inside the window, or until the start when
        // outside, taken mod 24. Example for (23, 7): at 02:40, (7+24-2)%24=5 gives 07:00; at
        // 12:10, (23+24-12)%24=11 gives 23:00; at 23:30 the interval is 8.
        if (isInTimeSpan) {
            addInterval =
                    ((Integer) timeSpan.second + HOURS_OF_DAY - cal
                            .get(Calendar.HOUR_OF_DAY)) % HOURS_OF_DAY;
        } else {
            addInterval =
                    ((Integer) timeSpan.first + HOURS_OF_DAY - cal.get(Calendar.HOUR_OF_DAY))
                            % HOURS_OF_DAY;
        }
        if(D)
            Log.d(TAG, "current hour: " + cal.get(Calendar.HOUR_OF_DAY) + ", add interval: " + addInterval);
        cal.add(Calendar.HOUR_OF_DAY, addInterval); 
        // Minutes and seconds are zeroed, but milliseconds keep the value they had in now.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    public void notify(long now) {
        if(D)
            Log.d(TAG, "notify: " + now);
        // Notifiers get the current state on every call, not only when it changes. A notifier must
        // not add or remove notifiers from inside its callback, because the list is iterated
        // directly.
        if (isInTimeSpan(now)) {
            for (TimeSpan.ITimeSpanNotifier notifier : notifiers)
                notifier.inTimeSpan();
        } else {
            for (TimeSpan.ITimeSpanNotifier notifier : notifiers)
                notifier.outTimeSpan();
        }
    }

    /**
     * Builds a fresh 23-to-7 span with no notifiers, the same hours as the night window in
     * TimeScheduleManager.
     */
    public static boolean isCurrentNight() {
        long now = System.currentTimeMillis();
        TimeSpan  night = new TimeSpan(23, 7);
        return night.isInTimeSpan(now);
    }
    
    public interface ITimeSpanNotifier {
        public void inTimeSpan();

        public void outTimeSpan();
    }
}
