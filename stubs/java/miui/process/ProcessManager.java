// Stand-in for the vendor framework's miui.process.ProcessManager: the system's process and foreground service.
package miui.process;

import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what it is told: the listeners registered, the kills asked for, and the foreground and
 * process tables that the system (a test) fills in. Nothing here watches real processes, so the
 * tables stay empty until filled; a test delivers changes to the registered listeners itself.
 */
public class ProcessManager {
    /** The current foreground; getForegroundInfo hands out a copy. */
    public static ForegroundInfo sForegroundInfo = new ForegroundInfo();
    public static final List<RunningProcessInfo> sRunningProcesses = new ArrayList<>();
    public static final List<String> sLockedApplications = new ArrayList<>();
    public static final List<IForegroundInfoListener> sForegroundInfoListeners = new ArrayList<>();
    public static final List<IActivityChangeListener> sActivityChangeListeners = new ArrayList<>();
    public static final List<ProcessConfig> sKills = new ArrayList<>();

    public static synchronized ForegroundInfo getForegroundInfo() {
        return new ForegroundInfo(sForegroundInfo);
    }

    public static synchronized void registerForegroundInfoListener(IForegroundInfoListener listener) {
        if (listener != null && !sForegroundInfoListeners.contains(listener)) {
            sForegroundInfoListeners.add(listener);
        }
    }

    public static synchronized void unregisterForegroundInfoListener(IForegroundInfoListener listener) {
        sForegroundInfoListeners.remove(listener);
    }

    /** Null lists mean any package or activity; the stand-in keeps only the listener. */
    public static synchronized void registerActivityChangeListener(List<String> targetPackages,
            List<String> targetActivities, IActivityChangeListener listener) {
        if (listener != null && !sActivityChangeListeners.contains(listener)) {
            sActivityChangeListeners.add(listener);
        }
    }

    public static synchronized void unregisterActivityChanageListener(IActivityChangeListener listener) {
        sActivityChangeListeners.remove(listener);
    }

    public static synchronized boolean kill(ProcessConfig config) {
        sKills.add(config);
        return true;
    }

    public static synchronized boolean isLockedApplication(String packageName, int userId) {
        return sLockedApplications.contains(packageName);
    }

    public static synchronized RunningProcessInfo getRunningProcessInfoByPid(int pid) {
        for (RunningProcessInfo info : sRunningProcesses) {
            if (info.mPid == pid) {
                return info;
            }
        }
        return null;
    }

    public static synchronized RunningProcessInfo getRunningProcessInfoByProcessName(String processName)
            throws RemoteException {
        for (RunningProcessInfo info : sRunningProcesses) {
            if (processName != null && processName.equals(info.mProcessName)) {
                return info;
            }
        }
        return null;
    }

    public static synchronized List<RunningProcessInfo> getRunningProcessInfoByUid(int uid)
            throws RemoteException {
        List<RunningProcessInfo> result = new ArrayList<>();
        for (RunningProcessInfo info : sRunningProcesses) {
            if (info.mUid == uid) {
                result.add(info);
            }
        }
        return result;
    }

    public static synchronized List<RunningProcessInfo> getRunningProcessInfoByPackageName(String packageName)
            throws RemoteException {
        List<RunningProcessInfo> result = new ArrayList<>();
        for (RunningProcessInfo info : sRunningProcesses) {
            if (info.mPkgList != null) {
                for (String pkg : info.mPkgList) {
                    if (pkg.equals(packageName)) {
                        result.add(info);
                        break;
                    }
                }
            }
        }
        return result;
    }
}
