/*
 * Collects abnormal-log entries in memory and writes them out as one report file. Callers build an
 * entry with append and insert, seal it into the list with add, and call commit to write the
 * report. The report holds the thermal dump contents, then the foreground packages, then each
 * scene's share of total time, then the entries. The foreground list and scene map live in the
 * shared PublicSpace instance and must be set there before commit. Commit empties them along with
 * the entry list.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.storage;

import android.os.Build;

import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.Tools;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cache {
    /**
     * Single instance, created lazily by getCache and shared by all callers.
     */
    private static volatile Cache mCache;

    private final String TAG = "LogCache";
    /**
     * add keeps storing while the count is at most this value; after that, calls return without
     * storing.
     */
    private final int LIST_MAX_CAPACITY = 500;
    private final LogPrinter mLog = LogPrinter.getLogPrinter();
    private final List<String> mLogList;
    private final PublicSpace mPublicSpace;
    /**
     * Entry under construction; add stores its text and replaces it with an empty builder.
     */
    private StringBuilder mLogBuilder = new StringBuilder();
    /**
     * Count of entries stored by add; saveLogFile resets it to zero together with mLogList.
     */
    private int mListSize;

    private Cache(){
        mPublicSpace = PublicSpace.getInstance();
        mLogList = new ArrayList<>();
        mListSize = 0;
    }

    private void addForegroundList(StringBuilder builder) {
        mLog.d(TAG, "add foreground list");
        builder.append("\n");
        builder.append("*************************LOG*************************");
        builder.append("\n");
        // Writes one package per line under the banner, in the list's order.
        mPublicSpace.getForegroundList().forEach(pkg -> {
            builder.append(pkg);
            builder.append("\n");
        });
        builder.append("\n");
    }

    private void addLogList(StringBuilder builder) {
        mLog.d(TAG, "add log list");
        mLogList.forEach(log->{
            builder.append(log);
            builder.append("\n");
        });
    }

    private void addSceneMap(StringBuilder builder) {
        mLog.d(TAG, "add scene map");
        // Each scene is written as an integer percentage of the summed durations, truncated:
        // durations 30 and 70 give 30% and 70%, and three equal durations give 33% each. A zero
        // total prints 0 for every scene and so avoids dividing by zero.
        long totalTime = mPublicSpace.getSceneMap().entrySet().stream().mapToLong(Map.Entry::getValue).sum();
        mPublicSpace.getSceneMap().entrySet().forEach(data -> {
            builder.append(data.getKey());
            builder.append(": ");
            builder.append(totalTime == 0 ? 0 : data.getValue() * 100 / totalTime);
            builder.append("%");
            builder.append("\n");
        });
        builder.append("\n");
    }

    @SuppressWarnings("all")
    private void createFile(StringBuilder builder) throws IOException {
        mLog.d(TAG, "create file: " + builder.length());
        // The name joins the product name, the OS release and a timestamp with no year, down to
        // the second, so two commits within one second get the same name.
        final String fileName = mPublicSpace.THERMAL_LOG_PATH + "/" +
                Build.PRODUCT + "_" +
                Build.VERSION.RELEASE + "_" +
                Tools.getTimestampFile();
        FileUtil.createFile(fileName);
        // The dump file is copied in before the built text is appended, so the report opens with
        // the dump contents.
        FileUtil.copyFile(mPublicSpace.THERMAL_DUMP_PATH, fileName);
        FileUtil.appendFileString(fileName, builder.toString());
    }

    public static Cache getCache() {
        if (mCache == null) {
            mCache = new Cache();
        }
        return mCache;
    }

    private void saveLogFile() {
        mLog.d(TAG, "save log file");
        final StringBuilder buffer = new StringBuilder();
        addForegroundList(buffer);
        addSceneMap(buffer);
        addLogList(buffer);

        // An IOException is only printed; the clearing below still runs, so the buffered data is
        // dropped even when writing fails.
        try {
            createFile(buffer);
        } catch(IOException e) {
            e.printStackTrace();
        }
        mLogList.clear();
        mListSize = 0;
        mPublicSpace.getForegroundList().clear();
        mPublicSpace.getSceneMap().clear();
    }

    public void add() {
        if (mListSize > LIST_MAX_CAPACITY) {
            return;
        }
        mLog.d(TAG, "add: " + mLogBuilder);
        mLogList.add(mLogBuilder.toString());
        mListSize++;
        mLogBuilder = new StringBuilder();
    }

    public void append(String msg) {
        // Every message gets its own trailing newline, so one entry can span several lines.
        mLogBuilder.append(msg + "\n");
    }

    /**
     * This is the only path that writes the file and resets the buffered state.
     */
    public void commit() {
        mLog.d(TAG, "commit");
        saveLogFile();
    }

    public void insert(String msg) {
        this.insert(msg, 0);
    }

    public void insert(String msg, int pos) {
        // pos must be between 0 and the current entry's length, otherwise StringBuilder throws
        // StringIndexOutOfBoundsException.
        mLogBuilder.insert(pos, msg);
    }
}
