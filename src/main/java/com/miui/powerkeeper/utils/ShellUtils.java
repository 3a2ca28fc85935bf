/*
 * Runs one command line in a child shell, plain or superuser, and returns its exit code with
 * everything it wrote to stdout and stderr. execCommand writes the command and an exit line to the
 * shell's stdin, then closes it. It reads both output pipes at the same time on two threads, then
 * waits for the exit code. An I/O failure or an interrupt before the exit code is read leaves the
 * code at -1 and adds the exception message to the error text.
 */
package com.miui.powerkeeper.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command through sh (or su) and collects its exit code, stdout and stderr.
 */
public class ShellUtils {
    private static final String TAG = "ShellUtils";
    private static final String COMMAND_SH = "sh";
    private static final String COMMAND_SU = "su";
    private static final String COMMAND_EXIT = "exit\n";
    private static final String COMMAND_LINE_END = "\n";

    private ShellUtils() {
    }

    /**
     * The command is written as raw bytes in the platform default charset, so "ls /data" reaches
     * the shell's stdin as "ls /data\nexit\n".
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        int result = -1;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
            // Closing this stream at the end of the block closes the shell's stdin, so the shell
            // sees end of input after the exit line.
            try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
                os.write(command.getBytes());
                os.writeBytes(COMMAND_LINE_END);
                os.writeBytes(COMMAND_EXIT);
                os.flush();
            }
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                // stderr is read on its own thread while this thread reads stdout, so a child that
                // fills one pipe is not left blocked while nothing reads it.
                Thread errReader = new Thread(() -> {
                    try {
                        String errLine;
                        while ((errLine = err.readLine()) != null) {
                            errorMsg.append(errLine).append('\n');
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "execCommand " + command, e);
                    }
                });
                errReader.start();
                String line;
                while ((line = out.readLine()) != null) {
                    successMsg.append(line).append('\n');
                }
                // join ensures the stderr text is complete and visible here before the result is
                // built.
                errReader.join();
            }
            result = process.waitFor();
        } catch (IOException e) {
            Log.e(TAG, "execCommand " + command, e);
            errorMsg.append(e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see that the wait was interrupted.
            Thread.currentThread().interrupt();
            errorMsg.append(e.getMessage());
        } finally {
            // destroy runs on every path, including after a failure that left the shell running.
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg.toString(), errorMsg.toString());
    }

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
