/*
 * Runs shell commands on a repeating alarm schedule, driven from a dumpsys command. dump parses
 * the arguments into a CommandInfo, stores it in one of ten slots of mCommandsArray and fires an
 * immediate exact alarm whose broadcast carries the slot number. The receiver runs the command,
 * counts the run, and either re-arms the alarm cycle seconds later or frees the slot. The receiver
 * is registered when a command is added to an empty list, and unregistered when the last slot
 * empties, at which point mCommandsArray goes back to null. Adding commands needs the debug
 * property or a debuggable development build, while --help and --info work without it.
 */
package com.miui.powerkeeper.logsystem.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

import java.io.PrintWriter;
import java.util.Arrays;

import miui.os.Build;

/**
 * 打印Shell命令的结果, 最多只支持10个计划的命令.
 * 可通过 debug.ls.shell.cmd 开启, 或在 ro.mi.development 且可调试的版本开启功能
 *
 * 打印当前的计划任务
 *dumpsys activity service com.miui.powerkeeper/.logsystem.LogSystemService -s --info
 *
 *  Usage:
 * dumpsys activity service com.miui.powerkeeper/.logsystem.LogSystemService -s -p <number> -d <number> [-f <path>] -c <command string>
 *   --help           输出命令帮助信息
 *   --info           打印当前计划执行的命令信息
 *   -p <number>      设置新命令执行间隔, 单位: 秒, 最小为5秒
 *   -d <number>      设置新命令持续执行的次数, 假如为3, 则计划任务会执行3次.
 *   -f <path>        设置输出结果存放的文件路径.
 *   -c <cmd>         需要执行的命令. 必须是最后的参数.
 *
 */
public class ShellCmdLogs {

    public static final String TAG = "LS-ShellCmdLogs";
    /**
     * Maps slot number to pending command; it is null whenever no command is scheduled, and dump
     * and the receiver use that as the signal to register or unregister the receiver.
     */
    private SparseArray<CommandInfo> mCommandsArray = null;
    private static final int MAX_CMD_INDEX = 10;
    /**
     * Slot where dump starts looking for a free slot; it is left on the slot just filled, so the
     * next search finds it taken and steps past it.
     */
    private int mCurrentIndex = 0;
    private Context mContext;
    /**
     * Lower bound, in seconds, applied to cycle in parseCommands; a smaller or missing -p value
     * becomes 5.
     */
    private static final int MIN_CMD_CYCLE = 5;
    /**
     * Read and written under synchronized(this) so that registering and unregistering each happen
     * once per cycle; Context.unregisterReceiver throws if the receiver is not registered.
     */
    private volatile boolean mIsRegisterd = false;

    ShellCmdLogs(Context context) {
        mContext = context;
    }

    /**
     * Handles one alarm for the slot named in the cmd_index extra; a broadcast without that extra,
     * or for a slot that has already been freed, is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("cmd_index", -1);
            Log.d(TAG, "onReceive index:" + index);
            if ((mCommandsArray != null) && (index != -1)) {
                CommandInfo cmd = mCommandsArray.get(index);
                if (cmd == null) {
                    return;
                }

                execCommand(cmd);

                // Example: with times 3, after the third run executed is 3, so the slot is removed
                // instead of the same intent being re-armed.
                cmd.executed++;
                if (cmd.executed < cmd.times) {
                    rescheduleCommand(cmd, intent);
                } else {
                    mCommandsArray.remove(index);
                    // Once the last slot is freed the array is dropped and the receiver
                    // unregistered, so the next command added in dump registers it again.
                    if (mCommandsArray.size() == 0) {
                        mCommandsArray = null;
                        unregisterReceiver();
                    }
                }
            }
        }
    };

    public void destroy() {
        unregisterReceiver();
    }

    /**
     * Output goes to the -f path when one was given, otherwise to shell_cmd_catch in the app cache
     * directory.
     */
    private void execCommand(CommandInfo cmd) {
        Log.d(TAG, "EXEC Command:" + cmd.cmd);

        if (LSUtils.isEmptyString(cmd.filePath)) {
            LSUtils.execCommand(cmd.cmd, mContext.getCacheDir().getPath()
                    + "/shell_cmd_catch", true);
        } else {
            LSUtils.execCommand(cmd.cmd, cmd.filePath, true);
        }
    }

    /**
     * Enabled when debug.ls.shell.cmd is true, or when ro.mi.development is true on a debuggable
     * build.
     */
    private boolean isFeatureSupported() {
        return SystemProperties.getBoolean("debug.ls.shell.cmd", false)
                || (SystemProperties.getBoolean("ro.mi.development", false) && Build.IS_DEBUGGABLE);
    }

    /**
     * Walks the flags until -c, then joins every later argument with a trailing space, e.g. -c
     * dumpsys battery gives "dumpsys battery ". A flag with no value returns the partly filled cmd
     * with its command string still null. Returns null when -d is missing or not positive, or when
     * a number does not parse; cycle is raised to MIN_CMD_CYCLE.
     */
    private CommandInfo parseCommands(String[] args) {
        CommandInfo cmd = new CommandInfo();
        String str = null;
        StringBuilder builder = new StringBuilder();
        try {
            int i;
            for (i = 0; i < args.length; i++) {
                if (args[i].equals("-p")) {
                    i++;
                    if (!(i < args.length)) {
                        return cmd;
                    }
                    cmd.cycle = Integer.valueOf(args[i]);
                }

                if (args[i].equals("-d")) {
                    i++;
                    if (!(i < args.length)) {
                        return cmd;
                    }
                    cmd.times = Integer.valueOf(args[i]);
                }

                if (args[i].equals("-f")) {
                    i++;
                    if (!(i < args.length)) {
                        return cmd;
                    }
                    cmd.filePath = args[i];
                }

                if (args[i].equals("-c")) {
                    i++;
                    break;
                }
            }
            if (cmd.times <= 0) {
                return null;
            }

            if (cmd.cycle < MIN_CMD_CYCLE) {
                cmd.cycle = MIN_CMD_CYCLE;
            }

            // If -c was never seen, i already equals args.length here and the command string is
            // left empty.
            for(; i < args.length; i++){
                builder.append(args[i]);
                builder.append(" ");
            }
            str = builder.toString();

        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        cmd.cmd = str;
        return cmd;
    }


    /**
     * The first argument is dropped before anything is parsed, so the options begin at args[1];
     * with fewer than two arguments only the help text is printed.
     */
    public void dump(PrintWriter writer, String[] args){
        if (args.length < 1) {
            printHelp(writer);
            return;
        }
        args = Arrays.copyOfRange(args, 1, args.length);
        if (args.length == 0) {
            printHelp(writer);
            return;
        }

        if (args[0].equals("--help")) {
            printHelp(writer);
            return;
        } else if (args[0].equals("--info")) {
            writer.println("Current command info.");
            if (mCommandsArray == null) {
                writer.println("  Cmd list is Null.");
            } else {
                writer.println("  Cmd list size=" + mCommandsArray.size());
                CommandInfo cmd;
                // All ten slots are printed in slot order, including empty ones.
                for(int i = 0; i < MAX_CMD_INDEX; i++) {
                    cmd = mCommandsArray.get(i);
                    if (cmd == null) {
                        writer.println("  index:" + i + "\t Cmd: null");
                    } else {
                        writer.println("  index:" + i + "\t Cycle:" + cmd.cycle + "\t Times:" + cmd.times
                                + "\t Executed:" + cmd.executed + "\t Cmd:" + cmd.cmd);
                    }

                }
            }

            return;
        }

        if (!isFeatureSupported()) {
            writer.println("Failed!! Feature is supported only in debug version.");
            return;
        }

        CommandInfo cmd = parseCommands(args);
        if ((cmd == null) || LSUtils.isEmptyString(cmd.cmd)) {
            writer.println("Add new cmds failed. Please check the params.");
            return;
        } else {
            writer.println("Add new cmds=" + cmd.cmd);
            writer.println("        cycle=" + cmd.cycle);
            writer.println("        times=" + cmd.times);
        }

        // First command since the list was empty: register the receiver before any alarm for it
        // can fire.
        if (mCommandsArray == null) {
            registerReceiver();
            mCommandsArray = new SparseArray<>();
        }

        // Probes at most ten slots round-robin from mCurrentIndex. Example: with mCurrentIndex 3
        // and slots 3 and 4 taken, the command is stored in slot 5.
        for (int i = 0; i < MAX_CMD_INDEX; i++) {
            CommandInfo tmp = mCommandsArray.get(mCurrentIndex);
            if (tmp == null) {
                mCommandsArray.append(mCurrentIndex, cmd);
                scheduleCommand(mCurrentIndex);
                return;
            }
            if (++mCurrentIndex >= MAX_CMD_INDEX) {
                mCurrentIndex = 0;
            }
        }
        writer.println("Add Cmd:" + cmd.cmd + " failed because the cmd list is full.");
    }

    private void printHelp(PrintWriter writer) {
        writer.println("dumpsys activity service com.miui.powerkeeper/.logsystem.LogSystemService -s -p <number> -d <number> [-f <path>] -c <command string>");
        writer.println("\t--help   \t打印Help信息");
        writer.println("\t--info   \t打印当前已激活的命令信息");
        writer.println("\t-p <num> \t新命令执行周期, 单位为秒, 最小为5秒");
        writer.println("\t-d <num> \t新命令持续执行次数");
        writer.println("\t-f <path>\tresult 存储文件路径, 如果未指定, 则采用默认存储路径: /data/user/0/com.miui.powerkeeper/cache/shell_cmd_catch");
        writer.println("\t-c <cmd> \t新添加的命令, 必须作为最后一个参数");
    }

    private void registerReceiver() {
        synchronized (this) {
            if (!mIsRegisterd) {
                mIsRegisterd = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("exec_command");
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    /**
     * Reuses the delivered intent with its slot number as request code, so the new alarm replaces
     * that slot's pending intent; it fires cycle seconds from now, e.g. cycle 5 gives 5000 ms.
     */
    private void rescheduleCommand(CommandInfo cmd, Intent intent) {
        Log.d(TAG, "SCHEDULE Command:" + cmd.cmd + " Index:" + intent.getIntExtra("cmd_index", -1));
        AlarmManager amm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(mContext,
                intent.getIntExtra("cmd_index", -1), intent, PendingIntent.FLAG_IMMUTABLE);
        amm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (cmd.cycle * 1000),  pi);
    }

    /**
     * Uses the slot number as request code so each slot has its own PendingIntent, and the first
     * run fires at once. The package is set on the intent so the broadcast reaches this app's
     * non-exported receiver.
     */
    private void scheduleCommand(int index) {
        CommandInfo cmd = mCommandsArray.get(index);
        Log.d(TAG, "SCHEDULE Command:" + cmd.cmd + " Index:" + index);
        AlarmManager amm = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("exec_command");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("cmd_index", index);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, index, intent,
                PendingIntent.FLAG_IMMUTABLE);
        amm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                pi );
    }

    private void unregisterReceiver() {
        synchronized (this) {
            if (mIsRegisterd) {
                mIsRegisterd = false;
                mContext.unregisterReceiver(mReceiver);
            }
        }
    }

    /**
     * One scheduled command: cycle seconds between runs, times total runs, executed runs so far
     * and an optional output path.
     */
    class CommandInfo {
        int cycle;
        String cmd;
        String filePath;
        int times;
        int executed = 0;
    }
}
