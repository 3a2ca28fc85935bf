/*
 * Static helpers for the log system: date formatting, string checks, a device filter for config
 * lists, line-range reading from files or command output, and running commands through sh -c. File
 * and command text is read whole into a list of lines, and appendSection then cuts one
 * start-to-end range out of it. Errors are logged and turned into an empty string, null or false
 * rather than thrown.
 */
package com.miui.powerkeeper.logsystem.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * File, shell and format helpers of the log system.
 */
public class LSUtils {
    private static final String TAG = "LS-LSUtils";

    public static String getStringDate(long time) {
        // A new formatter for each call, since SimpleDateFormat holds mutable state and cannot be
        // shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return format.format(new Date(time));
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 0 for a string that is not a number.
     */
    public static long getLongValue(String str) {
        try {
            // Trimming first lets " 42\n" parse; null, blank, non-numeric or overflowing text all
            // give 0.
            return Long.parseLong(str.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The config's device list is "all" or ";"-separated device names.
     */
    public static boolean isDeviceSupport(String deviceList) {
        if (isEmptyString(deviceList)) {
            return false;
        }
        if (deviceList.trim().equalsIgnoreCase("all")) {
            return true;
        }
        for (String device : deviceList.split(";")) {
            // Names match exactly after trimming, and only "all" ignores case; for "a; b" a device
            // named b matches.
            if (device.trim().equals(Build.DEVICE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lines of the file from the first line holding start to the line before the next one holding
     * end. An empty start reads from the top, an empty end reads to the bottom.
     */
    public static String readFromFile(String path, String start, String end) {
        ArrayList<FileReadBoundary> list = new ArrayList<>();
        list.add(new FileReadBoundary(start, end));
        return readFromFile(path, list);
    }

    public static String readFromFile(String path, ArrayList<FileReadBoundary> boundaryList) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            // Each boundary scans the full line list on its own, so sections come out in list
            // order and may overlap.
            for (FileReadBoundary boundary : boundaryList) {
                appendSection(builder, lines, boundary.start, boundary.end);
            }
        } catch (IOException e) {
            // The builder is filled only after the whole file has been read, so any read error
            // returns an empty string.
            Log.e(TAG, "readFromFile " + path, e);
        }
        return builder.toString();
    }

    private static void appendSection(StringBuilder builder, ArrayList<String> lines, String start, String end) {
        // Example: lines A, S1, B, E1, C with start "S" and end "E" give "S1\nB\n": the start line
        // is kept, while the end line and everything after it are not. Only the first range is
        // taken, and the end is not tested on the start line itself.
        boolean in = isEmptyString(start);
        for (String line : lines) {
            if (!in) {
                if (line.contains(start)) {
                    in = true;
                } else {
                    continue;
                }
            } else if (!isEmptyString(end) && line.contains(end)) {
                break;
            }
            builder.append(line).append("\n");
        }
    }

    /**
     * Reads files whose size is not known beforehand, such as those under /proc.
     */
    public static String readFromDynamicFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readStream(in);
        } catch (IOException e) {
            // Null rather than an empty string on a read error; readSysNodeInfo turns both into
            // null.
            Log.e(TAG, "readFromDynamicFile " + path, e);
            return null;
        }
    }

    /**
     * Null for a missing or empty node.
     */
    public static String readSysNodeInfo(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        String info = readFromDynamicFile(path);
        // Trimming drops the newline readStream adds after the last line.
        return isEmptyString(info) ? null : info.trim();
    }

    /**
     * Runs the command through sh and writes its output into the file.
     */
    public static boolean execCommand(String cmd, String filePath, boolean append) {
        Process process = null;
        // The output file is opened, and emptied when append is false, before the command starts,
        // so a failed command still leaves it truncated.
        try (FileOutputStream out = new FileOutputStream(filePath, append)) {
            process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // stdout is drained before waitFor, because a child blocked on a full pipe would
                // never exit.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            process.waitFor();
            return true;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "execCommand " + cmd, e);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Output of the command from the line holding start to the line before the one holding end,
     * keeping at most maxLines lines (0: all).
     */
    public static String execShellCommandForResult(String cmd, int maxLines, String start, String end) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            ArrayList<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
            StringBuilder builder = new StringBuilder();
            appendSection(builder, lines, start, end);
            // With maxLines 2 and a three-line range, split gives three strings and the first two
            // are joined without a trailing newline; with 0 the range keeps its final newline.
            if (maxLines > 0) {
                String[] out = builder.toString().split("\n");
                return TextUtils.join("\n", java.util.Arrays.copyOf(out, Math.min(maxLines, out.length)));
            }
            return builder.toString();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "execShellCommandForResult " + cmd, e);
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String readStream(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        return builder.toString();
    }
}
