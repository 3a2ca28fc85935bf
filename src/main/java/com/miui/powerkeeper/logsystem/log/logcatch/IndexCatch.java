/*
 * Static helpers for semicolon-separated lists of file indexes and for their preference keys, of
 * the form LogInterface_<eventId>.
 */
package com.miui.powerkeeper.logsystem.log.logcatch;

public class IndexCatch {
    private static final String SP_KEY_INDEX = "LogInterface";
    public static final String VALUE_DIVIDER = ";";

    private IndexCatch() {

    }

    /**
     * Removes one exact entry from a semicolon list. Wrapping both strings in dividers lets only
     * whole entries match, and pos then equals the entry's start in value. Example: value a;bb;c
     * with fileIndex bb gives pos 2 and the result a;c. A value no longer than fileIndex returns
     * an empty string; no match returns value unchanged.
     */
    public static String deleteFileIndex(String value, String fileIndex) {
        if (value.length() <= fileIndex.length()) {
            return "";
        }

        int pos = (VALUE_DIVIDER + value + VALUE_DIVIDER).indexOf(VALUE_DIVIDER + fileIndex + VALUE_DIVIDER);
        if (pos < 0) {
            return value;
        }
        if (pos == 0) {
            return value.substring(fileIndex.length() + 1); //1为分隔符的长度
        } else if (pos + fileIndex.length() < value.length()) {
            return value.substring(0, pos) + value.substring(pos + fileIndex.length() + 1);
        } else {
            // The trailing entry: the entry and its preceding divider are cut off the end.
            return value.substring(0, (value.length() - fileIndex.length() - 1));
        }
    }

    public static String getSPkey(int eventId) {
        return SP_KEY_INDEX + "_" + eventId;
    }
}
