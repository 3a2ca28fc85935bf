/*
 * Keeps one event-log record as a comma-separated payload string plus its numeric tag, and reads
 * values from it by position. The byte-array constructor parses the record through
 * PowerAnalyzeEventLog and joins its data into that string, and each getter re-splits the string
 * on every call.
 */
package com.miui.powerkeeper.event;

import com.miui.powerkeeper.ui.model.PowerAnalyzeEventLog;

public class EventLog {
    private final String mLog;
    private final int mTagId;

    public EventLog(String log, int tagId) {
        mLog = log;
        mTagId = tagId;
    }

    /**
     * A binary event-log record as the native reader hands it over: the payload values are joined
     * with commas in order, so index i addresses the i-th value.
     */
    public EventLog(byte[] event) {
        this(new PowerAnalyzeEventLog(event));
    }

    private EventLog(PowerAnalyzeEventLog record) {
        this(joinPayload(record.getData()), record.getTag());
    }

    /**
     * An array payload becomes its elements joined by commas, with null elements left as empty
     * slots; any other value becomes its toString(), and null becomes an empty string.
     */
    private static String joinPayload(Object data) {
        if (!(data instanceof Object[])) {
            return data == null ? "" : data.toString();
        }
        StringBuilder sb = new StringBuilder();
        Object[] values = (Object[]) data;
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null past the end, for an empty slot or for anything but plain digits, so "-5" also
     * gives null; a digit string beyond int range makes Integer.valueOf throw
     * NumberFormatException.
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
     * split drops trailing empty strings, so for "a,b,," index 2 is already past the end and
     * returns null.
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
