package timing;

import java.util.ArrayList;

/**
 * Uptime and realtime that advance only while the base runs. All times are in microseconds.
 * which 0 reads the total since init, 1 the time since the base last started running.
 */
public class TimeBase {
    private final ArrayList<VpnTimer> mObservers = new ArrayList<>();
    private boolean mRunning;
    private long mUptime;
    private long mRealtime;
    private long mUptimeStart;
    private long mRealtimeStart;
    private long mUnpluggedUptime;
    private long mUnpluggedRealtime;

    void add(VpnTimer timer) {
        mObservers.add(timer);
    }

    public void init(long uptime, long realtime) {
        mUptime = 0;
        mRealtime = 0;
        mUptimeStart = uptime;
        mRealtimeStart = realtime;
        mUnpluggedUptime = 0;
        mUnpluggedRealtime = 0;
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
        if (mRunning == running) {
            return false;
        }
        if (running) {
            mUptimeStart = uptime;
            mRealtimeStart = realtime;
            mRunning = true;
            mUnpluggedUptime = getUptime(uptime);
            mUnpluggedRealtime = getRealtime(realtime);
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onTimeStarted(mUnpluggedRealtime);
            }
        } else {
            mUptime += uptime - mUptimeStart;
            mRealtime += realtime - mRealtimeStart;
            mRunning = false;
        }
        return true;
    }

    public long computeUptime(long curTime, int which) {
        long time = getUptime(curTime);
        return which == 1 ? time - mUnpluggedUptime : time;
    }

    public long computeRealtime(long curTime, int which) {
        long time = getRealtime(curTime);
        return which == 1 ? time - mUnpluggedRealtime : time;
    }
}
