/*
 * Two package-private data holders for power findings. One records a running app's package, uid
 * and record code. The other is parsed from a block of log lines: parseUnit stores the raw lines,
 * then derives the uid, the matched keyword, the package and the record time in milliseconds.
 */
package com.miui.powerkeeper.ui.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Declares no members of its own. PowerCheckerLogUnit and
 * PowerCheckerRunningUnit are its nested classes.
 */
public class PowerCheckerUnit {
    /**
     * Filled by PowerCheckerRunningParser; type holds a PowerCheckerType record code.
     */
    static final class PowerCheckerRunningUnit
    {

        String pkg;

        boolean processed;

        int type;

        int uid;

        PowerCheckerRunningUnit()
        {
        }
    }

    static final class PowerCheckerLogUnit {

        private static final String UID_RIGHT = ")";

        private static final String UID_LEFT = " (uid = ";

        String keyword;

        String packageName;

        long rTime;

        String recordTime;

        String timeOnBattery;

        String pkg;

        boolean processed;

        List summary;

        String type;

        int uid;

        /**
         * The pattern uses hyphens in the time part, e.g. "2000-01-31 08-15-00". A parse failure
         * is swallowed, and the result is then the current time, because the Calendar starts at
         * now.
         */
        public static long getTimeFromDate(String str)
        {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpledateformat;
            try
            {
                simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                calendar.setTime(simpledateformat.parse(str));
            }
            catch (Exception exception) { }
            return calendar.getTimeInMillis();
        }

        // Lines: 0 keyword, 1 package with uid, 2 record time, 3 time on battery, summary from line 5 up to the last line
        public static PowerCheckerLogUnit parseUnit(ArrayList arraylist)
        {
            // Blocks shorter than seven lines, the MIN_UNIT_LINES_LENGTH value, give null.
            if(arraylist.size() < 7)
            {
                return null;
            } else
            {
                PowerCheckerLogUnit unit = new PowerCheckerLogUnit();
                unit.keyword = (String)arraylist.get(0);
                unit.packageName = (String)arraylist.get(1);
                unit.recordTime = (String)arraylist.get(2);
                unit.timeOnBattery = (String)arraylist.get(3);
                unit.summary = arraylist.subList(5, -1 + arraylist.size());
                unit.uid = unit.parseUid();
                unit.type = unit.parseType();
                unit.pkg = unit.parsePackage();
                unit.rTime = unit.parseTime();
                return unit;
            }
        }

        public void clear()
        {
            keyword = null;
            packageName = null;
            recordTime = null;
            timeOnBattery = null;
            summary.clear();
        }

        public long getRecordTime() {
            return rTime;
        }

        public int getUid() {
            return uid;
        }

        /**
         * Returns the third space-separated word, e.g. "x y pkg (uid = 10050)" gives "pkg".
         */
        public String parsePackage() {
            String words[] = packageName.split(" ");
            return words[2];
        }

        /**
         * Returns the first keyword, in array order, that appears anywhere inside the line, or ""
         * when none does.
         */
        public String parseType() {
            String types[] = PowerCheckerType.sRecordTypeStringMap;
            int length = types.length;
            for(int i = 0; i < length; i++)
            {
                String type = types[i];
                if(keyword.contains(type))
                    return type;
            }

            return "";
        }

        /**
         * The third and fourth space-separated words are taken as the date and the time.
         */
        public long parseTime()
        {
            String time[] = recordTime.split(" ");
            return getTimeFromDate(time[2] + " " + time[3]);
        }

        /**
         * Reads the digits between " (uid = " and the next ")", so "... (uid = 10050)" gives
         * 10050.
         */
        public int parseUid() {
            int start = packageName.indexOf(UID_LEFT);
            int end = packageName.indexOf(UID_RIGHT, start);
            return Integer.valueOf(Integer.parseInt(packageName.substring(start + UID_LEFT.length(), end))).intValue();
        }


        static final int MIN_UNIT_LINES_LENGTH = 7;

    }
}
