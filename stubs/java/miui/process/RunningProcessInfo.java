// Stand-in for the vendor framework's miui.process.RunningProcessInfo: one running process as the system sees it.
package miui.process;

public class RunningProcessInfo {
    public int mPid;
    public int mUid;
    public String mProcessName;
    public String[] mPkgList;
    public int mProcState;
    public boolean mHasForegroundActivities;
    public boolean mHasForegroundServices;
    public boolean mLocationForeground;

    @Override
    public String toString() {
        return "RunningProcessInfo{pid=" + mPid + ", uid=" + mUid + ", processName=" + mProcessName + "}";
    }
}
