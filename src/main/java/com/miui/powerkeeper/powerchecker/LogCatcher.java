package com.miui.powerkeeper.powerchecker;

import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collects the system log lines that an app asked for (its log tags, set through
 * IPowerChecker.setUidLogTags) when a power record for that app is written. Records ask for a
 * request per uid during a check; after the check startLogging runs logcat once per pending
 * request, and the record prints the captured lines into the record file.
 */
public class LogCatcher {
    private static final String TAG = "LogCatcher";
    private static final int MAX_LOG_LENGTH = 64 * 1024;

    private static LogCatcher sInstance;

    private final SparseArray<LoggingRequest> mPendingRequests = new SparseArray<>();

    public static class LoggingRequest {
        final int mUid;
        boolean mLogcatRun;
        final StringBuilder mLogBuffer = new StringBuilder();

        LoggingRequest(int uid) {
            mUid = uid;
        }
    }

    public static synchronized LogCatcher getInstance() {
        if (sInstance == null) {
            sInstance = new LogCatcher();
        }
        return sInstance;
    }

    public synchronized LoggingRequest getLoggingRequest(int uid) {
        LoggingRequest request = mPendingRequests.get(uid);
        if (request == null) {
            request = new LoggingRequest(uid);
            mPendingRequests.put(uid, request);
        }
        return request;
    }

    public synchronized boolean hasLoggingRequestPending() {
        return mPendingRequests.size() > 0;
    }

    /**
     * Runs logcat for each pending request whose uid has log tags in uidLogTags (uid to List of
     * tags). Requests of uids without tags are left without a log.
     */
    public synchronized void startLogging(HashMap uidLogTags) {
        for (int i = 0; i < mPendingRequests.size(); i++) {
            LoggingRequest request = mPendingRequests.valueAt(i);
            List tags = uidLogTags == null ? null : (List) uidLogTags.get(request.mUid);
            if (tags == null || tags.isEmpty()) {
                continue;
            }
            List<String> command = new ArrayList<>();
            command.add("logcat");
            command.add("-d");
            command.add("-s");
            for (Object tag : tags) {
                command.add(tag + ":V");
            }
            request.mLogBuffer.setLength(0);
            Process process = null;
            try {
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (request.mLogBuffer.length() + line.length() < MAX_LOG_LENGTH) {
                        request.mLogBuffer.append(line).append('\n');
                    }
                }
                reader.close();
                request.mLogcatRun = true;
            } catch (IOException e) {
                Log.e(TAG, "startLogging uid " + request.mUid, e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
    }

    public synchronized void clearLoggingRequest() {
        mPendingRequests.clear();
    }
}
