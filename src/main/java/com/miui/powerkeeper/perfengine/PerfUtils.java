/*
 * Static helpers for the performance engine. They map process names to pids through
 * ActivityManager's running-process list, read the game-booster secure setting for the current
 * user, and run commands either through system properties or through ShellUtils.
 */
package com.miui.powerkeeper.perfengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Slog;

import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.ShellUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.os.Build;

public class PerfUtils {
    public static final String KEY_GAMEBOOSTER = "gb_boosting";
    private static final String TAG = "PeGameController_PerfUtils";

    private PerfUtils() {
    }

    /**
     * Returns the pid of the first running process whose name equals pn, as a decimal string such
     * as "1234". It returns null when the process list is unavailable or no name matches; pn must
     * be non-null because equals is called on it.
     */
    public static String getPerfPid(Context context, String pn) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List procList = am.getRunningAppProcesses();
        if (procList == null)
            return null;

        Iterator it = procList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo pi = (ActivityManager.RunningAppProcessInfo) it.next();
            if (pn.equals(pi.processName)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "RunningAppProcessInfo pid:" +
                            pi.pid + ", processName:" + pi.processName);
                }
                return pi.pid + "";
            }
        }
        return null;
    }

    /**
     * Collects the pids of every running process whose name is in list, in process-list order. It
     * returns null when the process list is unavailable but an empty list when nothing matches, so
     * callers must handle both.
     */
    public static ArrayList<String> getPerfPids(Context context, ArrayList<String> list) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List procList = am.getRunningAppProcesses();
        ArrayList<String> pids = new ArrayList<String>();
        if (procList == null)
            return null;

        Iterator it = procList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo pi = (ActivityManager.RunningAppProcessInfo) it.next();
            if (list.contains(pi.processName)) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "RunningAppProcessInfo pid:" +
                            pi.pid + ", processName:" + pi.processName);
                }
                pids.add(pi.pid + "");
            }
        }
        return pids;
    }

    public static boolean isGameBoosting(Context paramContext) {
        // True only when the setting holds exactly 1; a missing setting defaults to 0, and any
        // other value counts as not boosting.
        return 1 == Settings.Secure.getIntForUser(paramContext.getContentResolver(), KEY_GAMEBOOSTER, 0, UserHandle.USER_CURRENT);
    }

    public static void runRootCommand(String command) {
        // The command is not run here: it is stored, after a fixed prefix, in a system property,
        // and init is then asked through ctl.start to start the mcd_init service. The property is
        // set first so it is already in place when the start request is made.
        SystemProperties.set("mcd.extra.params", "sudebug sched " + command);
        SystemProperties.set("ctl.start", "mcd_init");
    }

    public static String runSysCommand(String command) {
        if (Build.IS_DEBUGGABLE) {
            Slog.d(TAG, "command is : " + command);
        }
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(command, false);
        // Any non-empty error output makes the result null even when there was also standard
        // output. Otherwise trimmed standard output is returned, and empty output also yields
        // null, so a null result does not tell failure from silence.
        if ((commandResult.errorMsg != null) && (!commandResult.errorMsg.equals(""))) {
            Slog.e(TAG, commandResult.errorMsg);
            return null;
        }
        if ((commandResult.successMsg != null) && (!commandResult.successMsg.equals(""))) {
            return commandResult.successMsg.trim();
        }
        return null;
    }
}
