/*
 * Holds the column names, table name and content URI of the thermal info table, whose URI is the
 * table name appended to the PowerKeeperConfigure content URI.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class ThermalInfo {
    public static final class Columns {
        private Columns() {
        }
        public static final String ID = "_id";
        public static final String TYPE = "type";
        public static final String TIME = "time";
        public static final String INFO = "info";
        public static final String EXTRA = "extra";
    }
    public static final String TABLE = "ThermalInfo";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);
    private ThermalInfo() {
    }
}
