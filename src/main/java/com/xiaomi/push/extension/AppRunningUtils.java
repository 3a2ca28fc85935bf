/*
 * Reads the running processes from ActivityManager and answers questions about them. It can report
 * which of a requested set of processes are alive and at what importance, list foreground
 * processes that host an activity, map a pid to a process name, and tell whether a package runs at
 * all or in the foreground. Every method starts from getProcessInfos, which turns any failure into
 * null, and callers read null as "nothing known".
 */
package com.xiaomi.push.extension;

import android.app.ActivityManager;
import android.content.Context;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.channel.commonutils.reflect.JavaCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppRunningUtils {

    /**
     * The source string holds comma-separated entries of the form "label~processName". Running
     * processes are matched by name, and the label is reported. For example,
     * "x~com.a:push,y~com.b" with only com.a:push running at importance 100 puts x with 100 under
     * "alive" and y under "notAlive". If nothing matches, only an empty "alive" is returned and
     * "notAlive" is left out.
     */
    public static Map<String, String> divideAppStatus(Context context, String source) {
        List<ActivityManager.RunningAppProcessInfo> infos = getProcessInfos(context);
        if (ToolUtils.isEmptyList(infos)) {
            return null;
        }

        // 将要查询的应用 解析过来放进map里面
        String[] pkgs = source.split(",");
        Map<String, String> tmp = new HashMap<String, String>();
        for (String pkg : pkgs) {
            // An entry without a "~" is skipped, and anything after a second "~" is ignored. If
            // two entries name the same process, the later label wins.
            String[] s = pkg.split("~");
            if (s.length < 2) {
                continue;
            }
            tmp.put(s[1], s[0]);
        }

        // StringMap is built with "~" and "," as separators, matching the format of the input
        // string.
        ToolUtils.StringMap alive = new ToolUtils.StringMap("~", ",");
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (tmp.containsKey(info.processName)) {
                alive.put(tmp.get(info.processName), Integer.toString(info.importance));
                // Removing the name means each requested process is reported once, even if several
                // running processes share that name. It also leaves tmp holding only the names
                // that are not running.
                tmp.remove(info.processName); // 移除运行中的(Ps.这里防止同进程名的行为)
            }
        }

        Map<String, String> result = new HashMap<String, String>();
        if (alive.toString().length() > 0) {
            result.put("alive", alive.toString());

            // 把不在运行的应用也要带过去
            if (tmp.size() > 0) {
                ToolUtils.StringMap notAlive = new ToolUtils.StringMap("", ",");
                for (String key : tmp.keySet()) {
                    notAlive.put(tmp.get(key), "");
                }
                result.put("notAlive", notAlive.toString());
            }
        } else {
            result.put("alive", "");
        }

        return result;
    }

    /**
     * 获取正在前台显示的进程
     * <p/>
     * 前台进程： 用户当前正在使用的进程
     * 可见进程： 在屏幕上可见，但不在前台，例如，进程启动对话框
     * 服务进程： 服务进程是没有任何可见界面，但还在后台运行的进程，但是一直在执行我们想要的操作。
     * 后台进程： 处于后台并且用户不可见的进程。通常会有很多后台进程在运行，系统会维持一个 LRU 列表来保持这些进程活动。
     * 空进程： 不包含任何活动应用组件的进程。
     */
    public static List<ActivityManager.RunningAppProcessInfo> getForegroundProcess(Context context) {
        if (context == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> list = getProcessInfos(context);
        if (list == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (ActivityManager.RunningAppProcessInfo process : list) {
            // The value 100 is IMPORTANCE_FOREGROUND. The hidden fields processState and flags are
            // read by reflection, and a process is skipped if either field cannot be read.
            if (process.importance == 100) {
                Integer pField = (Integer) JavaCalls.getField(process, "processState");
                Integer fField = (Integer) JavaCalls.getField(process, "flags");

                if (pField != null && fField != null) {
                    int processState = pField.intValue();
                    int flags = fField.intValue();

                    // 判断是否为前台进程：processState 为 2 (前台重要进程)，且 flags 第 2 位表示进程中有 Activity
                    if (processState == 2 && (flags & 4) != 0) {
                        result.add(process);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Any Throwable from the system call is logged and null is returned instead.
     */
    private static List<ActivityManager.RunningAppProcessInfo> getProcessInfos(Context context) {
        ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = null;
        try {
            infos = mAm.getRunningAppProcesses();
        } catch (Throwable ex) {
            MyLog.w("get infos error: " + ex);
        }
        return infos;
    }

    /**
     * Returns the name of the first process with a matching pid, or null if none matches.
     */
    public static String getProcessNameByPid(Context context, int pid) {
        if (context == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> list = getProcessInfos(context);
        if (list == null) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static boolean isAppRunning(Context context, String pkg) {
        List<ActivityManager.RunningAppProcessInfo> infos = getProcessInfos(context);
        if (infos == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
            // pkgList names every package loaded in the process, so a package that runs inside
            // another app's process also counts.
            if (Arrays.asList(appProcess.pkgList).contains(pkg)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断某应用程序是否在前台运行
     *
     * @param context     上下文
     * @param packageName 包名
     * @return true表示在前台运行，否则false
     */
    public static boolean isApplicationForeground(Context context, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> infos = getProcessInfos(context);
        if (infos == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo info : infos) {
            // Only processes at foreground importance are checked, and pkgList is searched as in
            // isAppRunning.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (Arrays.asList(info.pkgList).contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

}
