// Stand-in for the vendor framework's miui.process.ForegroundInfo: who is in the foreground now and before.
package miui.process;

public class ForegroundInfo {
    public String mForegroundPackageName;
    public int mForegroundUid = -1;
    public int mForegroundPid = -1;
    public String mLastForegroundPackageName;
    public int mLastForegroundUid = -1;
    public String mMultiWindowForegroundPackageName;
    /** Bit 0 set: the foreground app was cold started. */
    public int mFlags;

    public ForegroundInfo() {
    }

    public ForegroundInfo(ForegroundInfo other) {
        mForegroundPackageName = other.mForegroundPackageName;
        mForegroundUid = other.mForegroundUid;
        mForegroundPid = other.mForegroundPid;
        mLastForegroundPackageName = other.mLastForegroundPackageName;
        mLastForegroundUid = other.mLastForegroundUid;
        mMultiWindowForegroundPackageName = other.mMultiWindowForegroundPackageName;
        mFlags = other.mFlags;
    }

    @Override
    public String toString() {
        return "ForegroundInfo{mForegroundPackageName=" + mForegroundPackageName + ", mForegroundUid="
                + mForegroundUid + ", mForegroundPid=" + mForegroundPid + ", mLastForegroundPackageName="
                + mLastForegroundPackageName + ", mLastForegroundUid=" + mLastForegroundUid + ", mFlags=" + mFlags + "}";
    }
}
