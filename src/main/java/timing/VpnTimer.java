package timing;

import java.util.ArrayList;

/**
 * A stopwatch in the time of its base: it counts while started and while the base runs.
 * startRunning/stopRunning take elapsed realtime in ms; getTotalTime and reset take it in us.
 * which 0 reads the total since the last reset, 1 the part since the base last started running.
 */
public class VpnTimer implements TimeBase.Observer {
    private final TimerConstants mClock;
    private final TimeBase mTimeBase;
    private final int mType;
    private int mNesting;
    private int mCount;
    private long mTotalTime;
    private long mUpdateTime;
    private long mUnpluggedTime;
    private int mUnpluggedCount;

    public VpnTimer(TimerConstants clock, Object uid, int type, ArrayList<VpnTimer> timerPool,
            TimeBase timeBase) {
        mClock = clock;
        mType = type;
        mTimeBase = timeBase;
        timeBase.add(this);
    }

    public void onTimeStarted(long baseUptime, long baseRealtime) {
        mUnpluggedTime = computeRunTime(baseRealtime);
        mUnpluggedCount = mCount;
    }

    private long computeRunTime(long curBaseRealtime) {
        return mTotalTime + (mNesting > 0 ? curBaseRealtime - mUpdateTime : 0);
    }

    public void startRunning(long elapsedRealtimeMs) {
        if (mNesting++ == 0) {
            mUpdateTime = mTimeBase.getRealtime(elapsedRealtimeMs * 1000);
            if (mTimeBase.isRunning()) {
                mCount++;
            }
        }
    }

    public void stopRunning(long elapsedRealtimeMs) {
        if (mNesting == 0) {
            return;
        }
        if (--mNesting == 0) {
            mTotalTime += mTimeBase.getRealtime(elapsedRealtimeMs * 1000) - mUpdateTime;
        }
    }

    public boolean isRunning() {
        return mNesting > 0;
    }

    public long getTotalTime(long elapsedRealtimeUs, int which) {
        long time = computeRunTime(mTimeBase.getRealtime(elapsedRealtimeUs));
        return which == 1 ? time - mUnpluggedTime : time;
    }

    public int getCount(int which) {
        return which == 1 ? mCount - mUnpluggedCount : mCount;
    }

    /**
     * Clears the totals; a running timer keeps running from elapsedRealtimeUs. Returns true when
     * it is not running.
     */
    public boolean reset(boolean detachIfReset, long elapsedRealtimeUs) {
        mTotalTime = mUnpluggedTime = 0;
        mCount = mUnpluggedCount = 0;
        if (mNesting > 0) {
            mUpdateTime = mTimeBase.getRealtime(elapsedRealtimeUs);
        }
        return mNesting == 0;
    }
}
