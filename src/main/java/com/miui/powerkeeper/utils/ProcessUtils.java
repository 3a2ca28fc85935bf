/*
 * Kills processes by handing a command array to OctVmNativeProxy. A list of names is joined with
 * '#' into one argument, while a single pid is turned into its decimal string. Each method returns
 * the proxy's result, or -1 when there is nothing valid to send.
 */
package com.miui.powerkeeper.utils;

import android.util.Slog;

import java.util.Arrays;

public class ProcessUtils {

    private static final String TAG = ProcessUtils.class.getSimpleName();
    private static final String KILL_PROCESSES_BY_NAMES = "kill_processes_by_names";
    private static final String KILL_CAMERA_PROCESSES_BY_NAMES = "kill_camera_processes_by_names";


    /**
     * Skips null and empty entries, so {"a", null, "", "b"} becomes "a#b". A null array, or one
     * with no usable entry, returns -1 without calling the proxy.
     */
    public static int killProcess(String[] pids) {
        if (pids == null) {
            return -1;
        }
        String processNames = null;
        for (int i = 0; i < pids.length; ++i) {
            if (pids[i] == null || pids[i].isEmpty()) {
                continue;
            }
            if (processNames == null) {
                processNames = pids[i];
            } else {
                processNames = processNames + "#" + pids[i];
            }
        }
        if (processNames != null) {
            Slog.w(TAG, "killProcess pids=" + processNames);
            return OctVmNativeProxy.sudebug_command_execute(new String[]{"sudebug", KILL_PROCESSES_BY_NAMES, processNames});
        } else {
            Slog.w(TAG, "killProcess failed " + Arrays.toString(pids));
        }
        return -1;
    }

    /**
     * Joins names by the same rule as killProcess(String[]), but sends them through the camera
     * command path under its own command name.
     */
    public static int killCameraProcess(String[] pids) {
        if (pids == null) {
            return -1;
        }
        String processNames = null;
        for (int i = 0; i < pids.length; ++i) {
            if (pids[i] == null || pids[i].isEmpty()) {
                continue;
            }
            if (processNames == null) {
                processNames = pids[i];
            } else {
                processNames = processNames + "#" + pids[i];
            }
        }
        if (processNames != null) {
            Slog.w(TAG, "killCameraProcess pids=" + processNames);
            return OctVmNativeProxy.sudebug_camera_command_execute(new String[]{"sudebug_camera", KILL_CAMERA_PROCESSES_BY_NAMES, processNames});
        } else {
            Slog.w(TAG, "killCameraProcess failed " + Arrays.toString(pids));
        }
        return -1;
    }

    /**
     * Sends only a positive pid; 0 or a negative pid is logged and returns -1.
     */
    public static int killProcess(int pid) {
        String pidString;
        int result = -1;
        if (pid > 0) {
            pidString = Integer.toString(pid);
        } else {
            pidString = null;
        }
        if (pidString == null) {
            Slog.w(TAG, "killProcess failed for pid=" + pid);
        } else {
            Slog.w(TAG, "killProcess pids=" + pidString);
            result = OctVmNativeProxy.sudebug_command_execute(new String[]{"sudebug", "kill_process_by_pid", pidString});
        }
        return result;
    }
}
