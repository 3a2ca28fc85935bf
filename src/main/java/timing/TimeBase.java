/*
 * Accumulates uptime and realtime only over the intervals while the base runs: setRunning(true)
 * marks the start points and setRunning(false) folds the elapsed interval into the totals. Callers
 * pass the current clock values into every call, and getUptime/getRealtime add any open interval
 * to the totals. readSummary and setRunning(true) record the baselines that
 * computeUptime/computeRealtime subtract, and starting also tells each observer, so it can take
 * its own baseline.
 */
package timing;

import java.util.ArrayList;

/**
 * Uptime and realtime that advance only while running. All times are in microseconds. Reads
 * are since init (which 0), since the last readSummary (STATS_CURRENT) or since the base last
 * started running (STATS_SINCE_UNPLUGGED).
 */
public class TimeBase {
    public static final int STATS_CURRENT = 1;
    public static final int STATS_SINCE_UNPLUGGED = 2;

    /**
     * Something counted against a time base: told when the base starts running, so that "since
     * unplugged" reads from that point.
     */
    public interface Observer {
        void onTimeStarted(long baseUptime, long baseRealtime);
    }

    private final ArrayList<Observer> mObservers = new ArrayList<>();
    private boolean mRunning;
    private long mUptime;
    private long mRealtime;
    private long mUptimeStart;
    private long mRealtimeStart;
    private long mPastUptime;
    private long mPastRealtime;
    private long mUnpluggedUptime;
    private long mUnpluggedRealtime;

    public void add(Observer observer) {
        mObservers.add(observer);
    }

    public void init(long uptime, long realtime) {
        mRealtime = 0;
        mUptime = 0;
        mPastUptime = 0;
        mPastRealtime = 0;
        mUptimeStart = uptime;
        mRealtimeStart = realtime;
        // With totals zeroed and the start set to now, both unplugged baselines come out as 0.
        mUnpluggedUptime = getUptime(uptime);
        mUnpluggedRealtime = getRealtime(realtime);
    }

    public void reset(long uptime, long realtime) {
        // A stopped base only clears the STATS_CURRENT baselines; a running one restarts its open
        // interval at the given time, leaving out the time since the old start, and sets the
        // unplugged baselines to the current totals.
        if (!mRunning) {
            mPastUptime = 0;
            mPastRealtime = 0;
        } else {
            mUptimeStart = uptime;
            mRealtimeStart = realtime;
            mUnpluggedUptime = getUptime(uptime);
            mUnpluggedRealtime = getRealtime(realtime);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public long getUptime(long curTime) {
        return mUptime + (mRunning ? curTime - mUptimeStart : 0);
    }

    public long getRealtime(long curTime) {
        return mRealtime + (mRunning ? curTime - mRealtimeStart : 0);
    }

    public boolean setRunning(boolean running, long uptime, long realtime) {
        // A repeated call returns false and changes nothing, so an interval is never opened or
        // closed twice.
        if (mRunning == running) {
            return false;
        }
        if (running) {
            mUptimeStart = uptime;
            mRealtimeStart = realtime;
            mRunning = true;
            // mRunning is already true here, but the start equals now, so the baselines equal the
            // closed totals; with totals of 5,000 us, a since-unplugged read at this moment gives
            // 0.
            mUnpluggedUptime = getUptime(uptime);
            mUnpluggedRealtime = getRealtime(realtime);
            // Observers are told in reverse order of add.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onTimeStarted(mUnpluggedUptime, mUnpluggedRealtime);
            }
        } else {
            // Example: started at 1,000 and stopped at 4,000, the total grows by 3,000.
            mUptime += uptime - mUptimeStart;
            mRealtime += realtime - mRealtimeStart;
            mRunning = false;
        }
        return true;
    }

    public void readSummary(long uptime, long realtime) {
        mPastUptime = getUptime(uptime);
        mPastRealtime = getRealtime(realtime);
    }

    public long computeUptime(long curTime, int which) {
        long time = getUptime(curTime);
        if (which == STATS_CURRENT) return time - mPastUptime;
        if (which == STATS_SINCE_UNPLUGGED) return time - mUnpluggedUptime;
        return time;
    }

    public long computeRealtime(long curTime, int which) {
        long time = getRealtime(curTime);
        if (which == STATS_CURRENT) return time - mPastRealtime;
        if (which == STATS_SINCE_UNPLUGGED) return time - mUnpluggedRealtime;
        return time;
    }
}
