package com.miui.powerkeeper.event;

/**
 * Comma-separated event payload plus its tag id. Fields are addressed by zero-based index.
 */
public class EventLog {
    private final String mLog;
    private final int mTagId;

    public EventLog(String log, int tagId) {
        mLog = log;
        mTagId = tagId;
    }

    /**
     * Only plain digits are accepted, so "-5" or " 5" give null. Out-of-range numbers still throw
     * NumberFormatException. split drops trailing empty fields.
     */
    public Integer getInteger(int index) {
        String[] s = mLog.split(",");
        if (index >= s.length || s[index].isEmpty()) {
            return null;
        }
        for (int i = 0; i < s[index].length(); i++) {
            char c = s[index].charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        return Integer.valueOf(s[index]);
    }
    public Long getLong(int index) {
        String[] s = mLog.split(",");
        if (index >= s.length || s[index].isEmpty()) {
            return null;
        }
        for (int i = 0; i < s[index].length(); i++) {
            char c = s[index].charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        return Long.valueOf(s[index]);
    }

    /**
     * An empty field in the middle returns "". An index past the end returns null.
     */
    public String getString(int index) {
        String[] s = mLog.split(",");
        if (index >= s.length) {
            return null;
        }
        return s[index];
    }

    public int getTag() {
        return mTagId;
    }
}
